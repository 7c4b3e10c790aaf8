/*
 * Looks up the system WifiManager once, through the application context, and hands that same
 * instance to every caller of getmWifiManager.
 */
package com.solmeno.id3.sdk.utils.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Holds the system WifiManager for the Wifi helpers.
 */
public class WifiMng {

    private final WifiManager mWifiManager;

    public WifiMng(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getmWifiManager() {
        return mWifiManager;
    }
}
