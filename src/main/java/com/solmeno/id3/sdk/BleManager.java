package com.solmeno.id3.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.LanApRequest;
import com.solmeno.id3.sdk.data.LanApResponse;
import com.solmeno.id3.sdk.data.LanData;
import com.solmeno.id3.sdk.data.LanWIFISetRequest;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.orhanobut.logger.Logger;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Provisions a hub over Bluetooth LE: scans, connects over GATT, and sends the same CONFIG_REQ /
 * WIFI_SET JSON that UdpManager sends to the hub's access point, through one characteristic of
 * the hub's service. The request is written in chunks of 20 bytes and ends with '\n'; the hub
 * answers (CONFIG_ACK / WIFI_ACK) by notifications on the same characteristic, also ending with
 * '\n'. After a positive ack the cloud is polled until the hub is online, as UdpManager does.
 */
public class BleManager {

    /**
     * The hub is matched by this service and characteristic after discovery; a hub lacking either
     * is disconnected.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /** Standard Client Characteristic Configuration descriptor, written to enable notifications. */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Bytes per characteristic write: a 45-byte JSON plus its '\n' goes out as writes of 20, 20
     * and 6 bytes.
     */
    private static final int CHUNK_SIZE = 20;
    /**
     * Seconds a run may last: timerTask ticks once per second and fails the run when the count
     * reaches zero.
     */
    private static final int TIMEOUT = 120;

    /**
     * Holds the single eagerly built instance; the outer constructor is private, so getInstance is
     * the only way to get one.
     */
    public static final class Companion {
        private static final BleManager INSTANCE = new BleManager();

        private Companion() {
        }

        public static BleManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * GATT callbacks arrive off the main thread and are reposted here, and the countdown ticks run
     * on this handler too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by init; scanDevice and connect use it, so init must be called first.
     */
    private Context context;
    private SDKListener sdkListener;

    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Notification bytes not yet ended by '\n'; closeGatt empties it.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Request bytes still being written and the index of the next chunk to send; pending is null
     * when no request is being written.
     */
    private byte[] pending;
    private int pendingOffset;

    /**
     * Seconds left in the current run; a value above zero means a run is active, which start
     * checks and which handleMessage and the poll result require.
     */
    private int timerOut = 0;
    /**
     * true for CONFIG_REQ runs and false for WIFI_SET; it selects which ack is accepted, which
     * timeout code is used and which listener method gets the result.
     */
    private boolean apConfig;
    /**
     * Set only by a successful WIFI_ACK; Wi-Fi runs poll the cloud only after it is set.
     */
    private boolean isWifiAck;
    /**
     * The hub identity from the ack is the key for the cloud lookup, and polling waits until both
     * mac and deviceType are set.
     */
    private String mac;
    private String deviceType;
    /**
     * The SSID that was sent; a Wi-Fi run succeeds only when the cloud reports this same SSID for
     * the hub.
     */
    private String wifiSsid;
    /**
     * The cloud request in flight; it is disposed before a new poll and by resetTimer.
     */
    private ApiObservable apiObservable;

    private BleManager() {
    }

    public void init(Context context) {
        this.context = context;
    }

    public void setSDKListener(SDKListener sdkListener) {
        this.sdkListener = sdkListener;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        // Each result goes to the listener unfiltered, so picking the hub out is left to the app.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (sdkListener != null) {
                sdkListener.didBluetoothDeviceDataReceive(result);
            }
        }

        // A failed scan is only logged; the listener is not told.
        @Override
        public void onScanFailed(int errorCode) {
            Logger.w("BLE scan failed: %d", errorCode);
        }
    };

    /**
     * Looks up the LE scanner on each call; when Bluetooth is off or absent the scanner is null
     * and the call only logs.
     */
    public void scanDevice() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Logger.w("BLE scanner not available");
            return;
        }
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            // Cleared so that a second stopScan does nothing.
            scanner = null;
        }
    }

    /**
     * Stops scanning and drops any earlier connection first, so at most one GATT client is held;
     * autoConnect false asks for a direct connection.
     */
    public void connect(BluetoothDevice device) {
        stopScan();
        closeGatt();
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Besides the connection, this clears the characteristic, any half-sent request and any
     * partial received line, so a new connection starts with empty buffers.
     */
    private void closeGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        characteristic = null;
        pending = null;
        received.reset();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Callbacks from a connection that closeGatt has already dropped or replaced
                    // are ignored.
                    if (g != gatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Logger.i("BLE connected, discovering services");
                        // The link is reported usable only after discovery and the notification
                        // setup in onServicesDiscovered.
                        g.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Logger.i("BLE disconnected");
                        // This drops the connection and buffers but not a running countdown, which
                        // goes on until it times out or stopTimer is called.
                        closeGatt();
                        if (sdkListener != null) {
                            sdkListener.didBleConnectionStateChanged(false);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    // A failed discovery is handled the same way as a missing service.
                    BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERVICE_UUID) : null;
                    BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
                    if (c == null) {
                        Logger.w("BLE hub service/characteristic not found");
                        closeGatt();
                        if (sdkListener != null) {
                            sdkListener.didBleConnectionStateChanged(false);
                        }
                        return;
                    }
                    characteristic = c;
                    // Turns on local delivery of notifications; the CCCD write below asks the hub
                    // to send them.
                    g.setCharacteristicNotification(c, true);
                    BluetoothGattDescriptor cccd = c.getDescriptor(CCCD_UUID);
                    // Without a CCCD the link is reported ready at once; otherwise readiness waits
                    // for onDescriptorWrite.
                    if (cccd == null) {
                        if (sdkListener != null) {
                            sdkListener.didBleConnectionStateChanged(true);
                        }
                        return;
                    }
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(cccd);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && sdkListener != null) {
                        // The link counts as ready only if the CCCD write succeeded.
                        sdkListener.didBleConnectionStateChanged(status == BluetoothGatt.GATT_SUCCESS);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each completed write triggers the next chunk, so chunks never overlap; after
                    // the last chunk, writeNextChunk clears pending.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        writeNextChunk();
                    } else if (pending != null) {
                        pending = null;
                        fail("30101");
                    }
                }
            });
        }

        // Newer Android versions pass the value here; older ones call the two-argument form below,
        // which reads the value from the characteristic. Both feed the same reassembly.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            onDataReceived(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onDataReceived(c.getValue());
        }
    };

    /**
     * Splits the stream on '\n'. Bytes before a newline are joined with any carried over from
     * earlier notifications, decoded as UTF-8 and handled, and bytes after it stay in received.
     * For example, notifications {"a":1 and }\n{"b yield one message {"a":1} and leave {"b
     * buffered; decoding only at the newline keeps a character split across notifications whole.
     */
    private void onDataReceived(final byte[] value) {
        if (value == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (byte b : value) {
                    if (b == '\n') {
                        String txt = new String(received.toByteArray(), StandardCharsets.UTF_8);
                        received.reset();
                        handleMessage(txt);
                    } else {
                        received.write(b);
                    }
                }
            }
        });
    }

    /**
     * Messages are ignored unless they parse and a run is active; the same text is parsed twice,
     * first for msgType and then as an ack.
     */
    private void handleMessage(String txt) {
        Logger.i("BLE receive: " + txt);
        LanData lanBase = JSONUtils.fromJson(txt, LanData.class);
        if (lanBase == null || timerOut <= 0) {
            return;
        }
        LanApResponse ack = JSONUtils.fromJson(txt, LanApResponse.class);
        // A CONFIG_ACK counts only in a CONFIG_REQ run. ret 1 stores the lowercased mac and the
        // type for polling, -1 fails the run with 30110 and any other value with 30101; an ack
        // without a device fails it with 20009.
        if ("CONFIG_ACK".equals(lanBase.msgType) && apConfig) {
            if (ack == null || ack.device == null) {
                Logger.e("CONFIG_ACK response device is null");
                fail("20009");
            } else if (ack.ret == 1) {
                mac = ack.device.mac.toLowerCase();
                deviceType = ack.device.type;
            } else {
                fail(ack.ret == -1 ? "30110" : "30101");
            }
        } else if ("WIFI_ACK".equals(lanBase.msgType) && !apConfig && ack != null) {
            if (ack.ret == 1) {
                isWifiAck = true;
                if (ack.device != null) {
                    mac = ack.device.mac;
                    deviceType = ack.device.type;
                }
            } else {
                fail(ack.ret == -1 ? "30110" : "30113");
            }
        }
    }

    /** Sends the JSON of a request, chunked, ending with '\n'. */
    private boolean send(Object request) {
        // Returns false when no connection is ready, which start turns into a 30101 failure.
        if (gatt == null || characteristic == null) {
            return false;
        }
        byte[] json = JSONUtils.toJson(request).getBytes(StandardCharsets.UTF_8);
        // The buffer is one byte longer than the JSON, to hold the '\n' terminator that ends the
        // message.
        pending = Arrays.copyOf(json, json.length + 1);
        pending[json.length] = '\n';
        pendingOffset = 0;
        Logger.i("BLE send, wifi-ssid: " + com.solmeno.id3.sdk.utils.Utils.encryptionStringFrom(wifiSsid, 4));
        // Only the first chunk is written here; the rest follow from onCharacteristicWrite.
        writeNextChunk();
        return true;
    }

    private void writeNextChunk() {
        if (pending == null || gatt == null || characteristic == null) {
            return;
        }
        // All bytes are sent, so pending is cleared and a later write failure is not charged to
        // this request.
        if (pendingOffset >= pending.length) {
            pending = null;
            return;
        }
        int end = Math.min(pendingOffset + CHUNK_SIZE, pending.length);
        characteristic.setValue(Arrays.copyOfRange(pending, pendingOffset, end));
        pendingOffset = end;
        // writeCharacteristic returns false when the stack refuses the write, for example while
        // another GATT operation is in progress, and that ends the run with 30101.
        if (!gatt.writeCharacteristic(characteristic)) {
            pending = null;
            fail("30101");
        }
    }

    /**
     * Builds the CONFIG_REQ body shared by both AP calls. KEY is SDKConfig.DEVICE_KEY when set,
     * otherwise the first 16 characters of userToken, so the token must then have at least 16
     * characters or substring throws.
     */
    private LanApRequest newApRequest(String userToken, String ssid, String password, String deviceType, int netMode) {
        LanApRequest lanApRequest = new LanApRequest();
        lanApRequest.msgType = "CONFIG_REQ";
        lanApRequest.userAccessToken = userToken;
        if (!TextUtils.isEmpty(SDKConfig.DEVICE_KEY)) {
            lanApRequest.KEY = SDKConfig.DEVICE_KEY;
        } else {
            lanApRequest.KEY = userToken.substring(0, 16);
        }
        LanApRequest.Wifi wifi = new LanApRequest.Wifi();
        wifi.ssid = ssid;
        wifi.password = password;
        lanApRequest.WIFI = wifi;
        lanApRequest.deviceType = deviceType;
        lanApRequest.timeZone = com.solmeno.id3.sdk.utils.Utils.getCurrentTimeZone();
        lanApRequest.domainName = SDKConfig.DOMAIN_DEVICE;
        lanApRequest.netMode = netMode;
        return lanApRequest;
    }

    /** netMode: 1 Wi-Fi, 2 Ethernet (as AddBlutoothHubActivity passes it). */
    public void deviceApNetByBlue(String userToken, String ssid, String password, String deviceType, int netMode) {
        start(true, ssid, newApRequest(userToken, ssid, password, deviceType, netMode));
    }

    public void deviceApNetCodeByBlue(String userToken, String ssid, String password, String deviceType, int netMode,
                                      int type, String[] bothwayKey) {
        // Builds the same request as deviceApNetByBlue and adds a clientMsg carrying type and
        // bothwayKey.
        LanApRequest lanApRequest = newApRequest(userToken, ssid, password, deviceType, netMode);
        LanApRequest.ClientMsg clientMsg = new LanApRequest.ClientMsg();
        clientMsg.type = type;
        clientMsg.bothwayKey = bothwayKey;
        lanApRequest.clientMsg = clientMsg;
        start(true, ssid, lanApRequest);
    }

    /** Same arguments as UdpManager.deviceWifiSet: the third (user code) is not sent, the fourth is the device type. */
    public void deviceWifiSetByBlue(String ssid, String password, String key, String sno) {
        LanWIFISetRequest lanWIFISetRequest = new LanWIFISetRequest();
        lanWIFISetRequest.msgType = "WIFI_SET";
        LanApRequest.Wifi wifi = new LanApRequest.Wifi();
        wifi.ssid = ssid;
        wifi.password = password;
        lanWIFISetRequest.WIFI = wifi;
        lanWIFISetRequest.deviceType = sno;
        start(false, ssid, lanWIFISetRequest);
    }

    private void start(boolean isApConfig, String ssid, Object request) {
        // A run already active is refused with 30102 or 30111 through report rather than fail, so
        // the active run's timer and fields stay untouched.
        if (timerOut > 0) {
            report(isApConfig, isApConfig ? "30102" : "30111");
            return;
        }
        apConfig = isApConfig;
        wifiSsid = ssid;
        mac = null;
        deviceType = null;
        isWifiAck = false;
        // timerOut is set before sending, so a send failure goes through fail, which resets it
        // again; the first tick is scheduled only after a successful send.
        timerOut = TIMEOUT;
        if (!send(request)) {
            fail("30101");
            return;
        }
        handler.postDelayed(timerTask, 1000);
    }

    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 120, the first tick gives 119, and polls fall on counts divisible by 3
            // (117, 114, and so on), about every 3 s. Polling waits until mac and type are known
            // and, for Wi-Fi runs, the ack has arrived. Reaching 0 fails the run with 30103 or
            // 30112.
            timerOut--;
            if (timerOut <= 0) {
                Logger.w(apConfig ? "BLE AP Config Timeout!" : "BLE Wifi update Timeout!");
                fail(apConfig ? "30103" : "30112");
                return;
            }
            if (mac != null && deviceType != null && (apConfig || isWifiAck) && timerOut % 3 == 0) {
                requestDeviceInfo();
            }
            handler.postDelayed(this, 1000);
        }
    };

    private void requestDeviceInfo() {
        // Disposes any earlier request, so one poll is in flight at a time.
        if (apiObservable != null) {
            apiObservable.dispose();
        }
        // mac and type are copied into finals because resetTimer nulls the fields, possibly before
        // the reply arrives.
        final String devMac = mac;
        final String devType = deviceType;
        apiObservable = Api.getInstance().getDeviceInfo(ID3Sdk.getInstance().getAccessToken(), devMac, devType)
                .success(new Consumer<Device>() {
                    @Override
                    public void accept(Device device) {
                        // Replies that come after the run ended, and replies for an offline hub,
                        // are ignored; a later tick polls again.
                        if (timerOut <= 0 || !device.isOnline()) {
                            return;
                        }
                        // An AP run succeeds once the hub is online. A Wi-Fi run also needs the
                        // cloud to report the new SSID, so a hub that is still online on its old
                        // network does not count.
                        if (apConfig) {
                            resetTimer();
                            if (sdkListener != null) {
                                sdkListener.didDeviceApConfigResult(true, null, devMac, devType);
                            }
                        } else if (wifiSsid != null && wifiSsid.equals(device.getSsid())) {
                            resetTimer();
                            if (sdkListener != null) {
                                sdkListener.didDeviceWifiSetResult(true, null, devMac, devType);
                            }
                        }
                    }
                })
                .error(new Consumer<ApiException>() {
                    // Errors are only logged; later ticks keep polling.
                    @Override
                    public void accept(ApiException e) {
                        Logger.e("BLE getDeviceInfo error:" + e.getMessage());
                    }
                }).subscribe();
    }

    private void fail(String code) {
        // Stops the run, then reports the code to the listener method matching the run's mode.
        boolean isApConfig = apConfig;
        resetTimer();
        report(isApConfig, code);
    }

    /**
     * A failure carries only an ApiException built from the code, with null mac and type.
     */
    private void report(boolean isApConfig, String code) {
        if (sdkListener == null) {
            return;
        }
        if (isApConfig) {
            sdkListener.didDeviceApConfigResult(false, ApiException.error(code, null), null, null);
        } else {
            sdkListener.didDeviceWifiSetResult(false, ApiException.error(code, null), null, null);
        }
    }

    /**
     * Ends a run: it stops the ticks, zeroes timerOut so late acks and poll results are ignored,
     * and drops the ack data and the cloud request. The GATT connection stays open for another
     * run.
     */
    private void resetTimer() {
        handler.removeCallbacks(timerTask);
        timerOut = 0;
        mac = null;
        deviceType = null;
        isWifiAck = false;
        if (apiObservable != null) {
            apiObservable.dispose();
            apiObservable = null;
        }
    }

    /** Stops a running configuration and drops the GATT connection (the app calls it when its screen closes). */
    public void stopTimer() {
        resetTimer();
        closeGatt();
    }
}
