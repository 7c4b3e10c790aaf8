package pl.solrora.ysh2.scene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Target of the alarm that SetStopperActivity.setAlarm would set. Nothing in the app calls
 * setAlarm (scene auto-stop runs through SceneStopperWorker), so the alarm only gets logged here.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmReceiver", "alarm received");
    }
}
