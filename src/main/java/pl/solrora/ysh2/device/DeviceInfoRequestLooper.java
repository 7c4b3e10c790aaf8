/*
 * Follows motor movements toward a target percentage, one per device MAC, by requesting device
 * info through DevicesSynchroniser every 5000 ms until the reported position comes within 4 of the
 * target. start records the target and schedules the first request. update is fed fresh device
 * data and then stops tracking, schedules another request, or, after too many repeats, posts a
 * notification and marks the device WARNING. update and stop also set a per-MAC flag that
 * shouldUpdateView consumes, and setContext has to run before a warning can be posted, since it
 * creates the notification manager and builder.
 */
package pl.solrora.ysh2.device;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solmeno.id3.sdk.data.Device;

import java.util.HashMap;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.Helpers;

public class DeviceInfoRequestLooper {

    private static final int MSG_WHAT = 20190124;
    private static final int REPEAT_DELAY = 20000; //20000 ms
    private static final int WORK_MODE_REPEAT_DELAY = 5000;
    private static final DeviceInfoRequestLooper ourInstance = new DeviceInfoRequestLooper();
    /**
     * Target percent for each MAC currently being tracked; a key here means a movement is in
     * progress.
     */
    private static HashMap<String, Integer> destinationPercent = new HashMap<>();
    private static HashMap<String, Integer> repeatCount = new HashMap<>();
    /**
     * Per-MAC flag read and reset by shouldUpdateView; true when the last update needed no further
     * poll.
     */
    private static HashMap<String, Boolean> isUpdated = new HashMap<>();
    private static DeviceStateHolder dsh = DeviceStateHolder.getInstance();
    private static Handler repeatHandler = new Handler();
    /**
     * One Handler per tracked MAC, so stop cancels only that device's pending request.
     */
    private static HashMap<String, Handler> loopHandler = new HashMap<>();
    private static int delay = REPEAT_DELAY;
    private static Context mContext;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    public static DeviceInfoRequestLooper getInstance() {
        return ourInstance;
    }

    private DeviceInfoRequestLooper() {
    }

    public void setContext(Context context) {
        DeviceInfoRequestLooper.mContext = context;
        notificationManager = Helpers.createNotificationManager(mContext, "DEVICE_SYNC_CHANNEL",
                mContext.getString(R.string.device_unexpected_position_notification_channel_name));
        notificationBuilder = Helpers.createNotificationBuilder(mContext, "DEVICE_SYNC_CHANNEL");
    }

    public void start(Device device, int toPercent) {

        // Being already within the margin of the target means no movement: any earlier tracking
        // for the device ends and nothing is scheduled.
        if (isAtPosition(toPercent, Helpers.getDeviceMotorPercent(device))) { // checkif is moving at all
            if (destinationPercent.containsKey(device.getMac())) {
                stop(device.getMac());
            }
            return;
        }

        String mac = device.getMac();
        DeviceStateHolder.getInstance().setDeviceState(mac, DeviceStateHolder.DeviceState.UNKNOWN);

        // A new command replaces an earlier one for the same device, cancelling its pending
        // request and resetting the counter.
        if (destinationPercent.containsKey(mac)) {
            stop(mac);
        }
        destinationPercent.put(mac, toPercent);

        Handler loopHandler = new Handler();

        DeviceInfoRequestLooper.loopHandler.put(mac, loopHandler);
        repeatCount.put(mac, 0);
        Log.d("id_ui", "DeviceInfoRequestLooper - start: " + mac + " / destinationPercent: " + destinationPercent.toString());
        loopHandler.postDelayed(() -> DevicesSynchroniser.getInstance().askForDeviceInfo(device), WORK_MODE_REPEAT_DELAY);

    }

    public void update(Device device) {
        String mac = device.getMac();
        boolean updated = true;

        if (destinationPercent.containsKey(mac)) {
            Integer currentPercent = Helpers.getDeviceMotorPercent(device);
            Integer destination = destinationPercent.get(mac);

            Log.d("id_ui", "DeviceInfoRequestLooper - update: " + mac + " / currentPercent: " + currentPercent + " / repeatCount: " + repeatCount.get(mac) + " / destinationPercent: " + destination);
            // A target of -1 also ends tracking at once.
            if (destination == -1 || isAtPosition(destination, currentPercent)) {
                stop(mac);
            } else {
                // The counter starts at 0 and rises with each re-request, so after eleven
                // re-requests the twelfth result still off target stops tracking and warns.
                if (repeatCount.get(mac) > 10) {
                    // enough repeating
                    stop(mac);
                    // notification
                    notificationBuilder
                            .setContentTitle(mContext.getString(R.string.warning_device_unexpected_position, device.getDeviceAlias()))
                            .setContentText(mContext.getString(R.string.warning_device_unexpected_position_details, device.getDeviceAlias(), destination, currentPercent))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getString(R.string.warning_device_unexpected_position_details, device.getDeviceAlias(), destination, currentPercent)));

                    // The device's hashCode serves as notification ID, so warnings with the same
                    // hash code replace one another.
                    notificationManager.notify(device.hashCode(), notificationBuilder.build());

                    dsh.setDeviceState(mac, DeviceStateHolder.DeviceState.WARNING);
                } else {
                    if (loopHandler.containsKey(mac)) {
                        Log.d("id_ui", "DeviceInfoRequestLooper - repeat: " + mac);
                        loopHandler.get(mac).postDelayed(() -> DevicesSynchroniser.getInstance().askForDeviceInfo(device), WORK_MODE_REPEAT_DELAY);
                        repeatCount.put(mac, repeatCount.get(mac) + 1);
                    } else {
                        Log.e("id_ui", "DeviceInfoRequestLooper - ERROR! loopHandler dla " + device + " nie istnieje!");
                    }
                    // A repeat leaves the flag false, so DeviceActivity skips redrawing for this
                    // reading.
                    updated = false;
                }
            }
        }
        isUpdated.put(mac, updated);
    }

    private void stop(String mac) {
        Log.d("id_ui", "DeviceInfoRequestLooper - stop: " + mac);
        loopHandler.get(mac).removeCallbacksAndMessages(null);
        loopHandler.remove(mac);
        destinationPercent.remove(mac);
        repeatCount.put(mac, 0);
        isUpdated.put(mac, true);
    }

    /**
     * Returns true once per completed result and then false until update or stop sets the flag
     * again; MACs never seen always return true.
     */
    public boolean shouldUpdateView(Device device) {
        String mac = device.getMac();
        if (isUpdated.containsKey(mac)) {
            if (isUpdated.get(device.getMac())) {
                isUpdated.put(mac, false);
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private boolean isAtPosition(int toPercent, int currentPercent) {
        int margin = 4;
        // The bounds are exclusive: with target 50 and margin 4, 47 counts as arrived (54 > 47 and
        // 46 < 47) but 46 does not.
        return toPercent + margin > currentPercent && toPercent - margin < currentPercent;
    }
}
