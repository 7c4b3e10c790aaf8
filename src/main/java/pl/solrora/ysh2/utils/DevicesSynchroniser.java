/*
 * Tracks each device's reply to an info request or a motor command, keyed by MAC. Each request
 * records an expected position and posts a delayed timeout message for that MAC.
 * onDeviceInfoReceived cancels the timeout and settles the state as ONLINE, or as WARNING with a
 * notification when a command missed its target. A timeout settles it as OFFLINE and tells the
 * listener. Results go into the shared DeviceStateHolder; setContext must run before a warning can
 * be posted, and the listener must be a BaseActivity for batch requests to be sent.
 */
package pl.solrora.ysh2.utils;

import static pl.solrora.ysh2.utils.DeviceStateHolder.DeviceState.OFFLINE;
import static pl.solrora.ysh2.utils.DeviceStateHolder.DeviceState.ONLINE;
import static pl.solrora.ysh2.utils.DeviceStateHolder.DeviceState.RESPONDING;
import static pl.solrora.ysh2.utils.DeviceStateHolder.DeviceState.UNKNOWN;
import static pl.solrora.ysh2.utils.DeviceStateHolder.DeviceState.WARNING;
import static pl.solrora.ysh2.utils.DeviceStateHolder.DeviceState.WORKING;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.solmeno.id3.sdk.data.Device;

import java.util.ArrayList;
import java.util.HashMap;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.device.DeviceLastCommand;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.utils.DeviceStateHolder.DeviceState;

public class DevicesSynchroniser {

    public static final String SYNC_WARNING_CHANNEL_ID = "DEVICE_SYNC_CHANNEL";
    private static final int SYNC_MSG = 1;
    private static final int REQUEST_TIME_OFFSET = 2*1000; // request device info every 2 seconds
    private static final int NF_REQUEST_TIME_OFFSET = 3*60*1000; // check NF devices info every 3 min
    /**
     * Reply timeouts in seconds, multiplied by 1000 in startSync: info checks wait 15 s, or 35 s
     * for radio adapters and 35EV devices; motor commands wait 60 s, or 95 s for those types.
     */
    private static final int DEFAULT_DEVICE_RESPONSE_TIME = 15;
    private static final int DEFAULT_DEVICE_NSF_RESPONSE_TIME = 35;
    private static final int DEFAULT_DEVICE_COMMAND_RESPONSE_TIME = 60;
    private static final int DEFAULT_DEVICE_NSF_COMMAND_RESPONSE_TIME = 95;

    private static DevicesSynchroniserListener listener;
    private static DeviceStateHolder deviceStateHolder = DeviceStateHolder.getInstance();

    private static final DevicesSynchroniser ourInstance = new DevicesSynchroniser();

    public static DevicesSynchroniser getInstance() {
        return ourInstance;
    }

    private Context mContext;
    private View syncLayout;
    /**
     * MAC to expected motor percent for devices awaiting a reply, -1 for a plain check; a
     * non-empty map means a sync is still in progress.
     */
    private HashMap<String, Integer> devicesExpectedPosition = new HashMap<>();
    /**
     * Last reported motor percent per MAC, used by setDeviceWorking to skip commands that would
     * not move the device.
     */
    private HashMap<String, Integer> devicesLastPosition = new HashMap<>();
    private HashMap<String, Integer> devicesReqestsCount = new HashMap<>();
    /**
     * When the last info request was scheduled, used to space out later timeouts by
     * REQUEST_TIME_OFFSET.
     */
    private long lastRequestTime = 0;
    /**
     * Per-MAC time of the last info request, for the three-minute throttle in shouldAskNFDevice.
     */
    private HashMap<String, Long> lastRequestTimeForDevice = new HashMap<>();
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    private HandlerOfString devicesSyncHandler = new HandlerOfString(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A delayed SYNC_MSG carries the MAC as obj and only fires if no reply removed it, so
            // the device is settled as OFFLINE.
            if (msg.what == SYNC_MSG){
                String deviceMac = (String) msg.obj;
                Log.d("id_ui", this + " : handler timout (" + deviceMac + ") : devicesExpectedPosition" + devicesExpectedPosition.toString());
                syncDevice(deviceMac, OFFLINE);
                if(listener != null)
                    listener.onDeviceSyncTimeOut(deviceMac);
            }
        }
    };

    private DevicesSynchroniser(){
    }

    /**
     * Must run before onDeviceInfoReceived can post a warning, since the notification manager and
     * builder are created here.
     */
    public void setContext(Context context){
        mContext = context;
        notificationManager = Helpers.createNotificationManager(
                context,
                SYNC_WARNING_CHANNEL_ID,
                context.getString(R.string.device_unexpected_position_notification_channel_name)
        );
        notificationBuilder = Helpers.createNotificationBuilder(context, SYNC_WARNING_CHANNEL_ID);
    }

    public void setListener(DevicesSynchroniserListener listener){
        // The listener is also cast to BaseActivity in askForDevicesInfo, so it has to be one.
        this.listener = listener;
    }

    /**
     * Cancels every pending timeout and clears the shared state holder, which leaves each device
     * with a null state rather than UNKNOWN.
     */
    public void reset(){
        devicesSyncHandler.removeAllMessages(SYNC_MSG);
        devicesExpectedPosition.clear();
        devicesLastPosition.clear();
        deviceStateHolder.clear();
        lastRequestTime = 0;
        lastRequestTimeForDevice.clear();
        syncLayout = null;
    }

    public void setSyncView(View syncLayout){
        this.syncLayout = syncLayout;
    }

    /**
     * Forced check of one device: it is skipped only if it is already RESPONDING or WORKING.
     */
    public void askForDeviceInfo(Device device){
        ArrayList<Device> devices = new ArrayList<>();
        devices.add(device);
        askForDevicesInfo(devices, true);
    }

    public void askForDevicesInfo(ArrayList<Device> devices){
        askForDevicesInfo(devices, false);
    }

    /**
     * Only radio adapters and 35EV devices qualify, at most once per three minutes: if a device
     * was asked at time t, this returns false up to t+180000 ms and true after that. It only reads
     * the timestamp; askForDevicesInfo records it.
     */
    public boolean shouldAskNFDevice(Device d){
        long currentTime = System.currentTimeMillis();
        String deviceMac = d.getMac();

        if (deviceStateHolder.isDeviceDeleted(deviceMac))
            return false;

        if (!GeneralDeviceType.isRadioAdapter(d) && !GeneralDeviceType.is35EV(d))
            return false;

        if(lastRequestTimeForDevice.containsKey(deviceMac)
            && (currentTime - lastRequestTimeForDevice.get(deviceMac) <= NF_REQUEST_TIME_OFFSET)){
            return false;
        }

        Log.d("id_ui", this + " : shouldAskNFDevice  "+ d + " : lastRequestTimeForDevice" + lastRequestTimeForDevice.toString());
        return true;
    }

    public void askForDevicesInfo(ArrayList<Device> devices, boolean forceCheck) {
        // Demo mode forwards the whole list with no filtering, state changes or timeouts, and LAN
        // mode sends nothing at all.
        if(AdapterSDK.getInstance().isDemoMode()){
            AdapterSDK.getInstance().batchInfoRequest(devices);
            return;
        }

        if(AdapterSDK.getInstance().isLan())
            return;

        ArrayList<Device> filteredDevices = new ArrayList<>();
        int i = 0;
        long previousRequestTime = lastRequestTime;
        for(Device d : devices){
            String deviceMac = d.getMac();

            // Unless the check is forced, a device the SDK reports offline is settled as OFFLINE
            // at once and the listener is told, without sending a request.
            if(!forceCheck && ! d.isOnline()){
                syncDevice(deviceMac, OFFLINE);
                if(listener != null)
                    listener.onDeviceSyncTimeOut(deviceMac);
                continue;
            }

            // Forced: ask unless a reply or a command is already pending. Not forced: ask only
            // when the state is exactly UNKNOWN (a null state does not count) or when
            // shouldAskNFDevice allows it.
            boolean shouldAsk = forceCheck
                    ? !isDeviceResponding(deviceMac) && !isDeviceWorking(deviceMac)
                    : deviceStateHolder.getDeviceState(deviceMac) == UNKNOWN
                    || shouldAskNFDevice(d);

            if(shouldAsk) {
                long currentTime = System.currentTimeMillis();
                // Timeouts are staggered. The base is what remains of REQUEST_TIME_OFFSET since
                // the request before this batch, and each further device adds 2000 ms: a previous
                // request 500 ms ago gives 1500, 3500 and 5500 ms for three devices, on top of the
                // reply time, and a gap over 2000 ms gives 0. The request itself goes out once for
                // the whole batch.
                long requestTimeOffset =
                        (previousRequestTime + REQUEST_TIME_OFFSET) > currentTime
                                ? REQUEST_TIME_OFFSET - (currentTime - previousRequestTime)
                                : 0;
                lastRequestTime = currentTime;
                lastRequestTimeForDevice.put(deviceMac, currentTime);
                startSync(-1, d, requestTimeOffset + i * REQUEST_TIME_OFFSET);
                filteredDevices.add(d);
                deviceStateHolder.setDeviceState(deviceMac, RESPONDING);
                i++;
            }
        }

        // The batch request is sent only when a listener is set, because the listener holds the
        // subscription as a BaseActivity; errors are shown through Helpers.displayError.
        if(!filteredDevices.isEmpty() && listener != null)
            ((BaseActivity) listener).addObservable(AdapterSDK.getInstance().batchInfoRequest(filteredDevices)
                    .success(res -> {
                    })
                    .error(e -> {
                        Helpers.displayError(mContext, e);
                    })
            );
    }

    /**
     * Marks the device as awaiting a reply and starts an info-check timeout, replacing any pending
     * timeout for the MAC.
     */
    public void setDeviceResponding(Device d){
        deviceStateHolder.setDeviceState(d.getMac(), RESPONDING);
        startSync(-1, d, DEFAULT_DEVICE_RESPONSE_TIME);
    }

    private boolean isDeviceResponding(String deviceMac){
        if(deviceStateHolder.getDeviceState(deviceMac) == null)
            return false;

        return deviceStateHolder.getDeviceState(deviceMac) == RESPONDING;
    }

    public boolean isDeviceWorking(String deviceMac){
        if(deviceStateHolder.getDeviceState(deviceMac) == null)
            return false;

        return deviceStateHolder.getDeviceState(deviceMac) == WORKING;
    }

    /**
     * Default tolerance of 4 percent, exclusive at both ends: expected 50 matches 47 to 53, but
     * not 46 or 54.
     */
    private static boolean isAtPosition(int expected, int real){
        return isAtPosition(expected, real, 4);
    }

    public void setDeviceWorking(Device d, int expectedMotorPosition){
        if(AdapterSDK.getInstance().isLan())
            return;

        if(Helpers.isHubUsb(AdapterSDK.getInstance().getDeviceHost(d)))
            Log.d("DD1554TEST", d.getDeviceAlias());

        if(Helpers.isDeviceWifi(d))
            return;

        String deviceMac = d.getMac();
        // An unknown last position counts as in position; with a last position inside the
        // tolerance (48 for target 50) and state ONLINE, the command is not tracked.
        boolean deviceIsInPosition =
                devicesLastPosition.get(deviceMac) == null
                || isAtPosition(expectedMotorPosition, devicesLastPosition.get(deviceMac));
        if(deviceIsInPosition && deviceStateHolder.getDeviceState(deviceMac) == ONLINE)
            return;

        // Otherwise the command is recorded, the device is marked WORKING and a command timeout
        // starts at once.
        DeviceLastCommand.getInstance().onCommandRequested(deviceMac, expectedMotorPosition);
        deviceStateHolder.setDeviceState(deviceMac, WORKING);
        startSync(expectedMotorPosition, d, 0);
    }

    public void setLastPosition(String deviceMac, int lastMotorPosition){
        devicesLastPosition.put(deviceMac, lastMotorPosition);
    }

    private void startSync(int expectedPosition, Device d, long timeOffset){
        if((expectedPosition < -1 || expectedPosition > 100) || !Helpers.isDeviceBidirectional(d)) //skip starting sync for one-way devices or invalid position
            return;

        // -1 means a plain info check with no expected position
        boolean isCheck = expectedPosition == -1;
        String deviceMac = d.getMac();

        // Recording the expectation marks the device as syncing until syncDevice removes it.
        devicesExpectedPosition.put(deviceMac, expectedPosition);
        Log.d("id_ui", this + " : startSync((" + deviceMac + ") : devicesExpectedPosition" + devicesExpectedPosition.toString());

        int responseTime;
        if(isCheck){
            responseTime = GeneralDeviceType.isRadioAdapter(d) || GeneralDeviceType.is35EV(d)
                ? DEFAULT_DEVICE_NSF_RESPONSE_TIME
                : DEFAULT_DEVICE_RESPONSE_TIME;
        } else {
            responseTime= GeneralDeviceType.isRadioAdapter(d) || GeneralDeviceType.is35EV(d)
                ? DEFAULT_DEVICE_NSF_COMMAND_RESPONSE_TIME
                : DEFAULT_DEVICE_COMMAND_RESPONSE_TIME;
        }
        // A command to a radio adapter with offset 0 times out after 95000 ms; a check on another
        // device with offset 3500 times out after 18500 ms.
        timeOffset += responseTime * 1000; //offset in ms
        // Only one timeout per MAC is kept pending, so a new sync restarts the timer.
        devicesSyncHandler.removeMessages(SYNC_MSG, deviceMac);
        devicesSyncHandler.sendMessageDelayed(SYNC_MSG, deviceMac, timeOffset);
        showSyncView();
    }

    private void showSyncView(){
    }

    /**
     * Called once no device is left awaiting a reply.
     */
    private void hideSyncView(){
        if(syncLayout != null)
            syncLayout.setVisibility(View.GONE);
    }

    /**
     * Symmetric in its two positions, so the argument order callers use does not change the
     * result.
     */
    private static boolean isAtPosition (int expectedPosition, int actualPosition, int delta){
        return expectedPosition + delta > actualPosition && expectedPosition - delta < actualPosition;
    }

    public void onDeviceInfoReceived(Device d){
        String deviceMac = d.getMac();
        // The timeout is cancelled first, so a reply that arrives after an OFFLINE timeout still
        // brings the device back to ONLINE below.
        devicesSyncHandler.removeMessages(SYNC_MSG, deviceMac);
        int actualPosition = Helpers.getDeviceMotorPercent(d);
        devicesLastPosition.put(deviceMac, actualPosition);

        // No pending expectation, as for an unsolicited report or a late one after a timeout: the
        // device is ONLINE and its position is reported to DeviceLastCommand.
        if(devicesExpectedPosition.get(deviceMac) == null){
            syncDevice(deviceMac, ONLINE);
            DeviceLastCommand.getInstance().onCommandReported(d.getMac(), actualPosition);
            return;
        }

        int expectedPosition = devicesExpectedPosition.get(deviceMac);

        if(expectedPosition == -1) {
            syncDevice(deviceMac, ONLINE);
        } else if(deviceStateHolder.getDeviceState(deviceMac) == WORKING){
            // Devices with tilt control get a 15 percent tolerance (expected 50 accepts 36 to 64);
            // all others get 4.
            if ((GeneralDeviceType.hasTiltPercentageControl(d)
                    && isAtPosition(actualPosition, expectedPosition, 15))
                    || isAtPosition(actualPosition, expectedPosition))
                syncDevice(deviceMac, ONLINE);
            else {
                // The notification id is d.hashCode(); posting with an id that is already shown
                // replaces that notification.
                notificationBuilder.setContentTitle(mContext.getString(R.string.warning_device_unexpected_position, d.getDeviceAlias()))
                        .setContentText(mContext.getString(R.string.warning_device_unexpected_position_details, d.getDeviceAlias(), expectedPosition, actualPosition))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getString(R.string.warning_device_unexpected_position_details, d.getDeviceAlias(), expectedPosition, actualPosition)));
                notificationManager.notify(d.hashCode(), notificationBuilder.build());
                syncDevice(deviceMac, WARNING);
            }
        } else syncDevice(deviceMac, ONLINE);
    }

    /**
     * Settles a device: drops its expectation, stores the final state, and hides the sync view
     * once no device is left waiting.
     */
    private void syncDevice(String deviceMac, DeviceState state){
        Log.d("id_ui", this + " : syncDevice(" + deviceMac + ") : devicesExpectedPosition" + devicesExpectedPosition.toString());
        devicesExpectedPosition.remove(deviceMac);
        deviceStateHolder.setDeviceState(deviceMac, state);
        if(devicesExpectedPosition.isEmpty()) {
            hideSyncView();
        }
    }

    /**
     * Called when a device times out, or when a non-forced request finds it offline.
     */
    public interface DevicesSynchroniserListener {
        void onDeviceSyncTimeOut(String mac);
    }
}
