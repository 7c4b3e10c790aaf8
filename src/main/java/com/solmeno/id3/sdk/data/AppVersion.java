/*
 * Carries the two version strings the cloud returns, as a plain Serializable bean with getters and
 * setters.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * Latest app or firmware version known to the cloud.
 */
public class AppVersion implements Serializable {
    /**
     * Kept fixed so that serialized copies stay readable after the class changes.
     */
    private static final long serialVersionUID = 2954104371882716631L;

    private String lastVersion;//最新版本号
    private String versionCode;//版本编号，升级时回传

    public String getLastVersion() {
        return lastVersion;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }
}
