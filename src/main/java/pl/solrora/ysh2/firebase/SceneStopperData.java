/*
 * Holds a seconds count for a scene stopper, printed as "seconds: N".
 */
package pl.solrora.ysh2.firebase;

import androidx.annotation.NonNull;

public class SceneStopperData {
    private Integer seconds;

    @NonNull
    @Override
    public String toString() {
        return "seconds: " + seconds;
    }

    private SceneStopperData() { }

    public SceneStopperData(Integer seconds) {
        this.seconds = seconds;
    }

    public Integer getSeconds() {
        return seconds;
    }
}
