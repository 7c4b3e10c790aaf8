/*
 * Records the commands reported for each device, keyed by MAC, while tracking is switched on. It
 * keeps a newest-first history of at most 100 entries per device and raises a high-priority
 * notification with a short vibration for each accepted report. One shared instance is reached
 * through getInstance, and setContext must run before a report is processed, because alertUser
 * uses the context, manager and builder it creates. onCommandRequested stamps the last command
 * this app sent to each device. onCommandReported drops a report while that stamp is MOVING_TO_FAV
 * and under 60 seconds old.
 */
package pl.solrora.ysh2.device;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.solmeno.id3.sdk.data.Device;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.utils.Helpers;

public class DeviceLastCommand {
    /**
     * Sentinel passed to onCommandRequested; reports arriving within 60 seconds of it produce no
     * history entry and no alert.
     */
    public static final int MOVING_TO_FAV = -10;
    private static final DeviceLastCommand ourInstance = new DeviceLastCommand();
    /**
     * Per-MAC history, newest first and capped at 100; each pair holds the reported value and the
     * wall-clock milliseconds when it was recorded.
     */
    private static HashMap<String, ArrayList<Pair<Integer,Long>>> deviceCommandList = new HashMap<>();
    /**
     * A MAC's index here becomes its notification id and PendingIntent request code, so each
     * device has its own notification that repeat alerts replace.
     */
    private static ArrayList<String> deviceList = new ArrayList<>();
    /**
     * Only the latest requested command per MAC is kept, with its request time, for the
     * suppression check in onCommandReported.
     */
    private static HashMap<String, Pair<Integer,Long>> deviceLastCommandTime;
    private static boolean isOn = false;
    private static final String OUC_WARNING_CHANNEL_ID = "DEVICE_LAST_COMMAND_CHANNEL";
    /**
     * Keeps notification ids away from small values; the third device seen (index 2) gets id 1002.
     */
    private static final int NOTIFICATION_ID_MODIFIER = 1000;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Context mContext;

    private DeviceCommandHistoryListener listener;

    interface DeviceCommandHistoryListener {
        void onHistoryChange(String mac);
    }

    public static DeviceLastCommand getInstance() {
        return ourInstance;
    }

    public void setListener(DeviceCommandHistoryListener listener) {
        this.listener = listener;
    }

    private DeviceLastCommand() {
        deviceLastCommandTime = new HashMap<>();
    }

    public void setContext(Context context) {
        mContext = context;
        // Manager and builder share one channel id, and alertUser reuses this single builder for
        // every alert.
        notificationManager = Helpers.createNotificationManager(context, OUC_WARNING_CHANNEL_ID, "Device moved warning");
        notificationBuilder = Helpers.createNotificationBuilder(context, OUC_WARNING_CHANNEL_ID);
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public boolean isOn() {
        return isOn;
    }

    public void onCommandRequested(String mac, int command) {
        // While off nothing is stamped, so an older request stamp stays in place.
        if(!isOn) {
            return;
        }
        long time = System.currentTimeMillis();
        deviceLastCommandTime.put(mac, new Pair<>(command, time));
    }

    public void onCommandReported(String mac, int command) {
        if(!isOn) {
            return;
        }

        Pair<Integer, Long> prevCommand = deviceLastCommandTime.get(mac);
        // Example: MOVING_TO_FAV requested at 0 ms; a report at 59999 ms is dropped, while one at
        // 60000 ms passes because the test is strictly less-than.
        if(prevCommand != null && prevCommand.first == MOVING_TO_FAV && System.currentTimeMillis() < prevCommand.second + 60 * 1000) {
            return;
        }
        // History is updated before alertUser so the notification's five-line summary already
        // includes this report.
        updateHistory(mac, command);
        getHistory(mac);
        alertUser(mac, command);
    }

    private void updateHistory(String mac, int command) {
        if(deviceCommandList.get(mac) == null) {
            deviceCommandList.put(mac, new ArrayList<>());
        }
        // Inserting at index 0 keeps the list newest first; the 101st entry pushes index 100, the
        // oldest, out, so the size stays at 100.
        deviceCommandList.get(mac).add(0, Pair.create(command, System.currentTimeMillis()));
        if(deviceCommandList.get(mac).size() > 100) {
            deviceCommandList.get(mac).remove(100);
        }
        if(listener != null) {
            listener.onHistoryChange(mac);
        }
    }

    public void clearHistory(String mac) {
        // Empties the list but keeps the map key, and does not call the listener.
        if(deviceCommandList.get(mac) != null) {
            deviceCommandList.get(mac).clear();
        }
    }

    String getHistory(String mac) {
        return getHistory(mac, 100);
    }

    /**
     * Returns null when the SDK knows no device with this MAC, and "" when it has no history;
     * otherwise up to count lines of "time - value%", newest first, e.g. count 5 with 8 entries
     * gives 5 lines.
     */
    public String getHistory(String mac, int count) {
        if(AdapterSDK.getInstance().getDevice(mac) == null) {
            return null;
        }
        String history = "";
        ArrayList<Pair<Integer, Long>> deviceHistory = deviceCommandList.get(mac);
        if(deviceHistory == null) {
            return "";
        }
        int i = 0;
        for(Pair<Integer, Long> command : deviceHistory) {
            i++;
            // i is raised before the check, so exactly count entries are emitted; a count of 0 or
            // less yields "".
            if(i > count) {
                break;
            }
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Timestamp(command.second));
            history += date + " - " + command.first + "%\n";
        }
        return history;
    }

    private void alertUser(String mac, int command) {
        Device mDevice = AdapterSDK.getInstance().getDevice(mac);
        // Ids follow first-seen order, and this list only grows, so a device keeps its id for the
        // life of the process.
        int id = deviceList.indexOf(mac);
        if(id == -1) {
            deviceList.add(mac);
            id = deviceList.indexOf(mac);
        }
        Intent intent = new Intent(mContext, DeviceCommandHistoryActivity.class);
        intent.putExtra("device", mDevice);
        // The per-device request code keeps devices' PendingIntents apart, and FLAG_UPDATE_CURRENT
        // refreshes the device extra on an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id + NOTIFICATION_ID_MODIFIER, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The shared builder is overwritten on each call; title and text carry the device alias,
        // the reported value and its newest five history lines.
        notificationBuilder.setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(mContext.getString(R.string.warning_device_moved_by_other_user, mDevice.getDeviceAlias()))
                .setContentText(mContext.getString(R.string.warning_device_moved_by_other_user_details, mDevice.getDeviceAlias(), command, getHistory(mac, 5)))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mContext.getString(R.string.warning_device_moved_by_other_user_details, mDevice.getDeviceAlias(), command, getHistory(mac, 5))));
        notificationManager.notify(id + NOTIFICATION_ID_MODIFIER, notificationBuilder.build());

        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(300);
    }
}
