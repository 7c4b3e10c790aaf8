/*
 * Runs an Android app's local-network UDP exchange with devices. It provisions a device with Wi-Fi
 * credentials, either by AP configuration or by a Wi-Fi change, optionally after a broadcast
 * search, and it sends encrypted control, status, scene and clock messages. Public entry points
 * build a JSON request, call open() for a fresh broadcast socket, start the single receive() loop
 * and send. The receive loop parses replies by msgType and records the device mac and type in
 * shared fields. One-second Handler runnables count down timerOut and resend the stored sendBuffer
 * every third tick; once a mac is known they poll the cloud through checkDeviceBindingResult and
 * requestDeviceInfo until the device is online. Results reach the SDKListener, most of them posted
 * through uiHandler, and stopTimer() resets all session state and closes the socket.
 */
package com.solmeno.id3.sdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.LanApRequest;
import com.solmeno.id3.sdk.data.LanApResponse;
import com.solmeno.id3.sdk.data.LanData;
import com.solmeno.id3.sdk.data.LanDeviceExecute;
import com.solmeno.id3.sdk.data.LanSceneExecute;
import com.solmeno.id3.sdk.data.LanSearchRequest;
import com.solmeno.id3.sdk.data.LanTimeCheck;
import com.solmeno.id3.sdk.data.LanWIFISetRequest;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.utils.AESUtils;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.solmeno.id3.sdk.utils.wifi.Wifi;
import com.solmeno.id3.sdk.utils.wifi.WifiMng;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Callers share the eagerly created mqManager instance, and one provisioning session at a time
 * lives in the fields below; the deviceApNet and deviceWifiSet entry points check timerOut to
 * refuse a second session.
 */
class UdpManager {

    /**
     * The limited broadcast address; search requests and every encrypted data-port message go here
     * so any device on the subnet can answer.
     */
    private static final String HOST255 = "255.255.255.255";
    /**
     * Fixed device-side host used as the default target for configuration requests; a HELLO_ACK
     * can replace apNetHost with the real sender address.
     */
    private static final String HOSTAP = "10.10.2.1";

    /**
     * Port for search, AP config and Wi-Fi set messages, which are sent as plain JSON.
     */
    private static final int AP_PORT = 32000;
    /**
     * Port for control, status, scene and time messages; the receive loop treats any reply coming
     * from this port as AES-encrypted.
     */
    private static final int DATA_PORT = 32100;

    /**
     * Session budget in one-second ticks: each timer run decrements timerOut, so a session that
     * nothing finishes earlier fails after about 120 seconds.
     */
    private static final int TIMEOUT = 120;

    /**
     * Runs the blocking receive loop and every send off the calling thread; being a cached pool,
     * it supplies threads as they are needed.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Created at class load; its constructor builds handler, which therefore binds to the Looper
     * of the thread that loads the class.
     */
    private static UdpManager mqManager = new UdpManager();
    private Handler handler;
    private Handler uiHandler;
    /**
     * Current socket; only open() and close() change it, both under monitor, so the receive loop
     * and senders can tell whether the socket they hold is still current.
     */
    private DatagramSocket datagramSocket;
    /**
     * Guards datagramSocket: open, close, each send and the receive loop's socket lookup all
     * synchronize on it.
     */
    private Object monitor = new Object();
    /**
     * The pending device-info request; it is disposed before a new one is made and in stopTimer,
     * so at most one cloud poll is outstanding.
     */
    private ApiObservable apiObservable;
    /**
     * Counts the polls skipped in requestDeviceInfo for the one device type that may report online
     * with empty data; reset to 0 on success.
     */
    private int receiveData;

    /**
     * -1 before any session, 0 after stopTimer, positive while a session runs; the deviceApNet and
     * deviceWifiSet entry points treat a positive value as busy. Volatile because the receive
     * thread reads it on socket errors.
     */
    private volatile int timerOut = -1;
    /**
     * True while a receive loop should run; receive() uses it to avoid starting a second loop and
     * close() clears it to end the loop.
     */
    private boolean isWaitReceive = false;
    private SDKListener sdkListener;

    /**
     * True for AP configuration, false for Wi-Fi update; it decides which listener callback the
     * search timer and the socket-error path report to.
     */
    private boolean apConfig;
    /**
     * Set by a HELLO_ACK on the receive thread and read by deviceSearchTask on the handler thread.
     */
    private volatile boolean deviceFound;
    /**
     * Resends made in the current session; after more than 20 the timers fail the session. It is
     * not reset between the search and config phases, so both share one limit.
     */
    private int countReSend;
    /**
     * Device identity learned from acks; a non-null mac and deviceType is what moves the config
     * timers from resending to cloud polling.
     */
    private volatile String mac;
    private volatile String deviceType;
    private Context context;
    /**
     * Target for config resends; each entry point sets it to HOSTAP, and a HELLO_ACK overwrites it
     * with the sender address.
     */
    private String apNetHost;
    /**
     * Sequence number for data-port requests, pre-incremented so the first request carries 1.
     */
    private long sn = 0;
    /**
     * Network the device was told to join; checkDeviceBindingResult compares the phone's network
     * against it and reconnects to it, and does nothing while it is null.
     */
    private LanApRequest.Wifi deviceConnWifi;
    /**
     * Requests are kept here so deviceSearchTask can send the right one once the search finds a
     * device.
     */
    private LanApRequest lanApRequest;
    private LanWIFISetRequest lanWIFISetRequest;
    /**
     * Last datagram sent; the timers resend it every third tick. Each send overwrites it, so it
     * holds the search request during a search and the config request afterwards.
     */
    private byte[] sendBuffer;

    /**
     * The handler built here drives all three timer runnables; uiHandler exists only after init.
     */
    public UdpManager() {
        deviceFound = false;
        receiveData = 0;
        handler = new Handler();
    }

    /**
     * Called on each tick once the device's mac and type are known; it makes sure the phone can
     * reach the cloud and then asks for the device's status. With Wi-Fi connected, API level 29
     * and above polls at once, while lower levels poll only when the phone is on deviceConnWifi's
     * SSID. Otherwise the phone scans for and joins that SSID, so the poll happens on a later
     * tick. Without Wi-Fi a connection test runs first, and the poll follows only if it returns
     * true. Nothing happens if init was not called or no target network is known.
     */
    private void checkDeviceBindingResult(final boolean isApNet) {
        if (context == null || deviceConnWifi == null) {
            return;
        }

        // Reads a system setting, defaulting to 10, and hands it unchanged to connectToNewNetwork
        // below.
        int k = Settings.Secure.getInt(context.getContentResolver(), "wifi_num_open_networks_kept", 10);
        final WifiMng mWifiMng = new WifiMng(context);
        if (Wifi.getWifiConnected(context)) {
            // From API level 29 the SSID comparison is skipped, and the poll runs whatever network
            // the phone is on.
            if (Build.VERSION.SDK_INT >= 29) {
                requestDeviceInfo(isApNet);
            } else {
                final String ssid = Wifi.getCurrentWifiSSID(context);
                if (deviceConnWifi.ssid.equals(ssid)) {
                    requestDeviceInfo(isApNet);
                } else {
                    // Copied into a final local so the anonymous scan callback can capture it.
                    final int m = k;
                    // Phone is on another network: reconnect to the router the device was configured for
                    Wifi.scanningForSpecificSSID(context, mWifiMng.getmWifiManager(), deviceConnWifi.ssid, true, new Wifi.SsidScanResult() {
                        @Override
                        public void onScanResult(ScanResult result) {
                            // With a null result nothing is joined; the timer calls this method
                            // again on the next tick, which starts another scan.
                            if (result != null) {
                                String cap = Wifi.ConfigSec.getScanResultSecurity(result);
                                WifiConfiguration config = Wifi.getWifiConfiguration(mWifiMng.getmWifiManager(), result, cap);
                                boolean connect = false;
                                // With no saved configuration, an open network is joined without a
                                // password and any other with the password sent to the device; a
                                // saved configuration is reused as it is.
                                if (null == config) {
                                    if (Wifi.ConfigSec.isOpenNetwork(cap)) {
                                        connect = Wifi.connectToNewNetwork(context, mWifiMng.getmWifiManager(), result, null, m);
                                    } else {
                                        connect = Wifi.connectToNewNetwork(context, mWifiMng.getmWifiManager(), result, deviceConnWifi.password, m);
                                    }
                                } else {
                                    connect = Wifi.connectToConfiguredNetwork(context, mWifiMng.getmWifiManager(), config, false);
                                }
                                Logger.d("连接家庭路由器%s成功与否:%b", deviceConnWifi.ssid, connect);
                            }
                        }
                    });
                }
            }
        } else {
            // An error from the connection test is ignored; the next tick tests again.
            Api.getInstance().connectionTest()
                    .success(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean result) {
                            if (result) {
                                requestDeviceInfo(isApNet);
                            }
                        }
                    })
                    .error(new Consumer<ApiException>() {
                        @Override
                        public void accept(ApiException e) {
                        }
                    }).subscribe();
        }
    }


    /**
     * Clears isWaitReceive first so the receive loop's while condition fails. Closing the socket
     * also wakes a blocked receive, whose IOException path then finds the socket no longer current
     * and returns quietly. Once the socket is null, repeated calls do nothing.
     */
    private void close() {
        isWaitReceive = false;
        try {
            synchronized (monitor) {
                if (datagramSocket != null) {
                    datagramSocket.close();
                    datagramSocket = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the single shared instance, so state set through one caller persists for all others.
     */
    public static UdpManager getInstance() {
        return mqManager;
    }

    /**
     * Always starts from a new socket. The previous socket is closed first, so a running receive
     * loop ends and any session traffic moves to the new socket. Synchronized so that two entry
     * points cannot interleave their close and create steps.
     */
    synchronized private void open() {
        try {
            close();
            synchronized (monitor) {
                if (datagramSocket == null) {
                    // Binds to the Wi-Fi interface address on an ephemeral port when one is known;
                    // otherwise the system picks the address.
                    InetAddress i = Wifi.getWifiIpAddress(context);
                    if (i != null) {
                        datagramSocket = new DatagramSocket(0, i);
                        Logger.d("udp opened ,binded local addtess is " + i.getHostAddress());
                    } else {
                        datagramSocket = new DatagramSocket();
                    }
                    // Needed for sends to HOST255; reuse-address is set on the already bound
                    // socket.
                    datagramSocket.setBroadcast(true);
                    datagramSocket.setReuseAddress(true);
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at most one loop: the checks make a call a no-op while a loop runs or before open()
     * has succeeded. The loop reads one datagram at a time and dispatches it by msgType until the
     * socket closes, a CONFIG_ACK arrives or a data reply is handled.
     */
    private void receive() {
        if (datagramSocket == null || isWaitReceive) {
            return;
        }
        isWaitReceive = true;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    // The buffer is reused for every datagram and holds 1024 bytes, so a longer
                    // datagram is cut to that size; getLength gives the size of the latest one.
                    byte data[] = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    while (isWaitReceive) {
                        // The socket is fetched under the lock but received on outside it, so
                        // close() and the senders are never held up by a waiting receive.
                        synchronized (monitor) {
                            if (datagramSocket == null || datagramSocket.isClosed()) {
                                return;
                            }
                            socket = datagramSocket;
                        }
                        socket.receive(packet);
                        if (packet.getData() == null) {
                            continue;
                        }
                        // This plain decoding serves AP-port replies; data-port replies are
                        // decoded again below from the decrypted bytes.
                        String txt = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                        // Packets from the data port are encrypted with the current user's key
                        if (DATA_PORT == packet.getPort()) {
                            User user = DataManager.getInstance().getCurUser();
                            String userCode = user == null ? "" : user.getUserCode();
                            // Copies exactly getLength bytes so the cipher sees only this
                            // datagram, not leftovers in the shared buffer.
                            txt = new String(AESUtils.decryptAES(Arrays.copyOf(packet.getData(), packet.getLength()), AESUtils.getKey(userCode)), "UTF-8");
                        }
                        Logger.i("receive address:" + packet.getAddress() + ",port:" + packet.getPort() + ",content:" + txt);

                        // Parsed once into LanData just to read msgType; each branch parses the
                        // text again into its own type, and text that does not parse is skipped.
                        LanData lanBase = JSONUtils.fromJson(txt, LanData.class);
                        if (lanBase == null) {
                            continue;
                        }
                        // Answer to a CONFIG_REQ. Ret 1 stores the lowercased mac and the type,
                        // which the AP timer notices on its next tick; -1, any other value or a
                        // missing device reports failure with its own code and ends the session.
                        if ("CONFIG_ACK".equals(lanBase.msgType)) {
                            LanApResponse ack = JSONUtils.fromJson(txt, LanApResponse.class);
                            if (ack == null || ack.device == null) {
                                Logger.e("CONFIG_ACK response device is null");
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sdkListener != null) {
                                            sdkListener.didDeviceApConfigResult(false, ApiException.error("20009", null), null, null);
                                        }
                                    }
                                });
                                stopTimer();
                            } else if (ack.ret == 1) {
                                // Lowercased here, but not in the WIFI_ACK or HELLO_ACK branches.
                                mac = ack.device.mac.toLowerCase();
                                deviceType = ack.device.type;
                            } else if (ack.ret == -1) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sdkListener != null) {
                                            sdkListener.didDeviceApConfigResult(false, ApiException.error("30110", null), null, null);
                                        }
                                    }
                                });
                                stopTimer();
                            } else {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sdkListener != null) {
                                            sdkListener.didDeviceApConfigResult(false, ApiException.error("30101", null), null, null);
                                        }
                                    }
                                });
                                stopTimer();
                            }
                            // The config acknowledgement ends this receive loop
                            return;
                        } else if ("DEVICE_CONTROL_ACK".equals(lanBase.msgType) || "DEVICE_DATA_ACK".equals(lanBase.msgType)) {
                            final LanDeviceExecute commandAck = JSONUtils.fromJson(txt, LanDeviceExecute.class);
                            if (commandAck != null && commandAck.deviceData != null) {
                                Device dbDevice = DataManager.getInstance().getDevice(commandAck.deviceMac);
                                if (dbDevice != null) {
                                    String dataStr = dbDevice.getDeviceData();
                                    Type mapType = new TypeToken<LinkedHashMap<String, Object>>() {
                                    }.getType();
                                    // Merge example: stored {"a":1,"b":2} plus ack {"b":3,"c":4}
                                    // gives {"a":1,"b":3,"c":4}. putAll overwrites shared keys and
                                    // keeps the rest, and a missing or unparseable stored value
                                    // starts from an empty map.
                                    LinkedHashMap<String, Object> dbMap = JSONUtils.fromJson(dataStr, mapType);
                                    if (dbMap == null) {
                                        dbMap = new LinkedHashMap<>();
                                    }
                                    dbMap.putAll(commandAck.deviceData);
                                    dbDevice.setDeviceData(JSONUtils.toJson(dbMap));
                                    DataManager.getInstance().saveDevice(dbDevice);
                                }

                                // The listener call is posted to uiHandler, so it runs after the
                                // database update above.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<Cmd.DataCmd<Object>> dataArray = new ArrayList<>();
                                        for (Map.Entry<String, Object> entry : commandAck.deviceData.entrySet()) {
                                            String key = entry.getKey();
                                            Cmd.DataCmd<Object> cmd = Cmd.Factory.createCmd(key, entry.getValue());
                                            dataArray.add(cmd);
                                        }
                                        if (sdkListener != null) {
                                            // DEVICE_DATA_ACK, the answer to deviceDataRequest,
                                            // goes to didDeviceStatusReceive; DEVICE_CONTROL_ACK,
                                            // the answer to deviceExecute, goes to
                                            // didDeviceDataReceive.
                                            if ("DEVICE_DATA_ACK".equals(lanBase.msgType)) {
                                                sdkListener.didDeviceStatusReceive(commandAck.deviceMac, commandAck.deviceType, dataArray);
                                            } else {
                                                sdkListener.didDeviceDataReceive(commandAck.deviceMac, commandAck.deviceType, dataArray);
                                            }
                                        }
                                    }
                                });
                            }
                            // One reply per request: closing clears isWaitReceive and the socket,
                            // so the loop stops after this datagram.
                            close();
                        } else if ("WIFI_ACK".equals(lanBase.msgType)) {
                            LanApResponse response = JSONUtils.fromJson(txt, LanApResponse.class);
                            if (response != null) {
                                if (response.ret == 1) {
                                    isWifiAck = true;
                                    if (response.device != null) {
                                        mac = response.device.mac;
                                        deviceType = response.device.type;
                                    }
                                } else if (response.ret == -1) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sdkListener != null) {
                                                sdkListener.didDeviceWifiSetResult(false, ApiException.error("30110", null), null, null);
                                            }
                                        }
                                    });
                                    stopTimer();
                                } else {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sdkListener != null) {
                                                sdkListener.didDeviceWifiSetResult(false, ApiException.error("30113", null), null, null);
                                            }
                                        }
                                    });
                                    stopTimer();
                                }
                            }
                        } else if ("HELLO_ACK".equals(lanBase.msgType)) {
                            LanApResponse response = JSONUtils.fromJson(txt, LanApResponse.class);
                            deviceFound = true;
                            if (response.device != null) {
                                // Strips the slash from InetAddress.toString so the sender's
                                // address can serve as apNetHost, making later resends go straight
                                // to the device that answered.
                                apNetHost = packet.getAddress().toString().replace("/", "");
                                mac = response.device.mac;
                                deviceType = response.device.type;
                            }
                        }
                    }
                } catch (final IOException e) {
                    synchronized (monitor) {
                        if (socket != datagramSocket) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // Only a socket error during a running session is reported, to the AP or Wi-Fi
                    // callback according to apConfig; the session is stopped either way.
                    if (timerOut > 0) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (sdkListener != null) {
                                    if (apConfig) {
                                        sdkListener.didDeviceApConfigResult(false, ApiException.error("30101", null), null, null);
                                    } else {
                                        sdkListener.didDeviceWifiSetResult(false, ApiException.error("30101", null), null, null);
                                    }
                                }
                            }
                        });
                    }
                    stopTimer();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Polls the cloud only when timerOut is divisible by 3, about one request every 3 seconds with
     * the one-second timer. For AP config an online device ends the session with success. For a
     * Wi-Fi update the device must be online and report the SSID from deviceConnWifi. An offline
     * device or any error leaves the session running for the next poll.
     */
    private void requestDeviceInfo(final boolean isApNet) {
        if ((timerOut % 3 == 0)) {
            Logger.d("Request Device Info");
            if (apiObservable != null) {
                apiObservable.dispose();
            }
            apiObservable = Api.getInstance().getDeviceInfo(ID3Sdk.getInstance().getAccessToken(), mac, deviceType)
                    .success(new Consumer<Device>() {
                        @Override
                        public void accept(final Device device) {
                            if (isApNet) {
                                if (device.isOnline()) {
                                    // Example: three polls that see this type online with "{}"
                                    // data raise receiveData 0→1→2→3 and each return; the fourth
                                    // such poll, about 9 seconds later, reports success anyway.
                                    if (device.getDeviceType().equals("22000002") && device.getDeviceData().equals("{}") && receiveData < 3) {
                                        receiveData++;
                                        return;
                                    }
                                    // Called directly here, not through uiHandler, so it runs on
                                    // whatever thread the Api delivers success on.
                                    if (sdkListener != null) {
                                        sdkListener.didDeviceApConfigResult(true, null, mac, deviceType);
                                    }
                                    receiveData = 0;
                                    // Besides ending the timers, this resets timerOut to 0 and
                                    // closes the socket, so a new session can start.
                                    stopTimer();
                                }
                            } else {
                                if (device.isOnline() && deviceConnWifi.ssid.equals(device.getSsid())) {
                                    if (sdkListener != null) {
                                        sdkListener.didDeviceWifiSetResult(true, null, mac, deviceType);
                                    }
                                    stopTimer();
                                }
                            }

                            // Runs after every successful response, online or not: if the MQ
                            // connection is down, any reconnect cycle is stopped and a connect
                            // starts at once.
                            MQManager mqManager = MQManager.getInstance();
                            if (mqManager.isDisConnect()) {
                                Logger.i("wifi config/update success. Immediately do mq connecting ...");

                                if (mqManager.isReconnecting()) {
                                    mqManager.stopReconnectCycle();
                                }
                                mqManager.connect();
                            }
                        }
                    })
                    .error(new Consumer<ApiException>() {
                        @Override
                        public void accept(ApiException e) {
                            Logger.e("udp", "getDeviceInfo error:" + e.getMessage());
                        }
                    }).subscribe();
        }
    }

    /**
     * Hands the datagram to the executor and returns at once; failures are only printed. The send
     * holds monitor, so close() cannot null the socket between the check and the send, and the log
     * masks the content.
     */
    private void send(final String host, int port, final byte[] data) {
        if (datagramSocket == null || data == null) {
            return;
        }
        // Stored before sending so the timers resend exactly this payload; every other send method
        // overwrites it the same way.
        sendBuffer = data;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (monitor) {
                        if (datagramSocket != null) {
                            // A non-null SDKConfig.LAN_HOST replaces host for every send,
                            // including broadcasts and timer resends.
                            InetAddress inetAddress = InetAddress.getByName(SDKConfig.LAN_HOST != null ? SDKConfig.LAN_HOST : host);
                            DatagramPacket packet = new DatagramPacket(data, data.length, inetAddress, port);
                            datagramSocket.send(packet);
                            Logger.i("send address:" + host + ",port: " + port + ",content: *****");
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like the three-argument send but logs the SSID passed through
     * Utils.encryptionStringFrom; used for requests that carry Wi-Fi credentials.
     */
    private void send(final String host, final int port, final byte[] data, final String wifiName) {
        if (datagramSocket == null || data == null) {
            return;
        }
        sendBuffer = data;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (monitor) {
                        if (datagramSocket != null) {
                            InetAddress inetAddress = InetAddress.getByName(SDKConfig.LAN_HOST != null ? SDKConfig.LAN_HOST : host);
                            DatagramPacket packet = new DatagramPacket(data, data.length, inetAddress, port);
                            datagramSocket.send(packet);
                            Logger.i("send address:" + host + ",port: " + port + ",wifi-ssid: "
                                    + com.solmeno.id3.sdk.utils.Utils.encryptionStringFrom(wifiName, 4));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * For messages whose reply is not read: the socket is closed in finally whether the send
     * succeeded or not, and the callers do not start receive().
     */
    private void sendThenClose(final String host, final int port, final byte data[]) {
        if (datagramSocket == null || data == null) {
            return;
        }
        sendBuffer = data;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (monitor) {
                        if (datagramSocket != null) {
                            InetAddress inetAddress = InetAddress.getByName(SDKConfig.LAN_HOST != null ? SDKConfig.LAN_HOST : host);
                            DatagramPacket packet = new DatagramPacket(data, data.length, inetAddress, port);
                            datagramSocket.send(packet);
                            Logger.i("send address:" + host + ",port:" + port + ", content:" + new String(data));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    close();
                }
            }
        });
    }

    /**
     * Lets a caller supply mac and type directly, which the AP timer then treats like a successful
     * CONFIG_ACK on its next tick.
     */
    public void setAPNetDeviceInfo(String mac, String deviceType) {
        this.mac = mac;
        this.deviceType = deviceType;
    }

    /**
     * Sends the config request to apNetHost, which is HOSTAP or, after a HELLO_ACK, the searching
     * device's address. Identity is cleared so only a fresh CONFIG_ACK advances the timer, and
     * timerOut is left alone, so search time counts against the same budget.
     */
    private void startDeviceApConfigTask(final LanApRequest request) {
        if (request == null) {
            return;
        }
        send(apNetHost, AP_PORT, JSONUtils.toJson(request).getBytes(), request.WIFI.ssid);
        mac = null;
        deviceType = null;
        startTimer();
    }

    /**
     * Broadcasts the search request and starts deviceSearchTask; deviceFound and the identity
     * fields are cleared so only a HELLO_ACK from this search counts.
     */
    private void startDeviceSearchTask() {
        LanSearchRequest lanSearchRequest = new LanSearchRequest();
        send(HOST255, AP_PORT, JSONUtils.toJson(lanSearchRequest).getBytes());
        mac = null;
        deviceType = null;
        deviceFound = false;
        starDeviceSearchTimer();
    }


    /**
     * Starts the Wi-Fi update phase: it sends WIFI_SET on AP_PORT, clears identity so only a
     * WIFI_ACK sets it again, and starts wifiUpdateRunnable.
     */
    private void startDeviceWifiSetTask(final LanWIFISetRequest request) {
        if (request == null) {
            return;
        }
        send(HOSTAP, AP_PORT, JSONUtils.toJson(request).getBytes(), request.WIFI.ssid);
        mac = null;
        deviceType = null;
        startWifiUpdateTimer();
    }

    /**
     * Each timer first fires one second after it is started and then reschedules itself every
     * second.
     */
    private void startTimer() {
        handler.postDelayed(runnable, 1000);
    }

    private void starDeviceSearchTimer() {
        handler.postDelayed(deviceSearchTask, 1000);
    }

    private void startWifiUpdateTimer() {
        handler.postDelayed(wifiUpdateRunnable, 1000);
    }

    /**
     * Ends any session. It removes all three timers and sets timerOut to 0 so the busy checks
     * allow a new session. It also clears the resend count, identity, sendBuffer and isWifiAck,
     * cancels the pending cloud poll and closes the socket, which ends the receive loop. Called on
     * every success and failure path, and public so callers can cancel.
     */
    public void stopTimer() {
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(wifiUpdateRunnable);
        handler.removeCallbacks(deviceSearchTask);
        timerOut = 0;
        countReSend = 0;
        mac = null;
        deviceType = null;
        sendBuffer = null;
        isWifiAck = false;

        if (apiObservable != null) {
            apiObservable.dispose();
        }
        close();
    }
    /**
     * Set only by a WIFI_ACK with ret 1 and cleared by stopTimer; wifiUpdateRunnable will not poll
     * the cloud without it.
     */
    private volatile boolean isWifiAck;
    /**
     * AP config tick. From TIMEOUT 120, the ticks decrement to 119, 118, 117. With no mac yet it
     * resends at 117, 114 and so on until countReSend reaches 21 at 57, and the tick at 56 fails
     * with the resend-limit error, well before the 120-second timeout. Once mac and type are
     * known, each tick calls checkDeviceBindingResult instead of resending.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            timerOut--;
            if (timerOut <= 0) {
                Logger.w("AP Config Timeout!");

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sdkListener.didDeviceApConfigResult(false, ApiException.error("30103", null), null, null);
                    }
                });

                stopTimer();
            } else {
                if (mac != null && deviceType != null) {
                    Logger.d("wifi config result:mac = %s,deviceType = %s", mac, deviceType);
                    checkDeviceBindingResult(true);
                } else if ((timerOut % 3 == 0) && countReSend <= 20) {
                    countReSend++;
                    send(apNetHost, AP_PORT, sendBuffer);
                } else if (countReSend > 20) {
                    Logger.w("AP Config reSend until max!");
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sdkListener != null) {
                                sdkListener.didDeviceApConfigResult(false, ApiException.error("30103", null), null, null);
                            }
                        }
                    });
                    stopTimer();
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Wi-Fi update tick, with the same schedule and resend limit as the AP timer; it polls only
     * once isWifiAck, mac and type are all set, and reports through didDeviceWifiSetResult.
     */
    private Runnable wifiUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            timerOut--;
            if (timerOut <= 0) {
                Logger.w("Wifi update Timeout!");

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sdkListener.didDeviceWifiSetResult(false, ApiException.error("30112", null), null, null);
                    }
                });

                stopTimer();
            } else {
                if (isWifiAck && mac != null && deviceType != null) {
                    Logger.d("wifi config result:mac = %s,deviceType = %s", mac, deviceType);
                    checkDeviceBindingResult(false);
                } else if ((timerOut % 3 == 0) && countReSend <= 20) {
                    countReSend++;
                    send(apNetHost, AP_PORT, sendBuffer);
                } else if (countReSend > 20) {
                    Logger.w("WiFi Set reSend until max!");
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sdkListener != null) {
                                sdkListener.didDeviceWifiSetResult(false, ApiException.error("30103", null), null, null);
                            }
                        }
                    });
                    stopTimer();
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Search tick: it resends the broadcast every third tick until a HELLO_ACK sets deviceFound
     * and mac. Then it stops itself and starts the config or Wi-Fi phase chosen by apConfig, using
     * the request the entry point stored. timerOut and countReSend carry over, so search and
     * config share the 120-tick budget and the resend limit.
     */
    private Runnable deviceSearchTask = new Runnable() {
        @Override
        public void run() {
            timerOut--;
            if (timerOut <= 0) {
                Logger.w(apConfig ? "AP Config Timeout!" : "Wifi update Timeout!");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apConfig) {
                            sdkListener.didDeviceApConfigResult(false, ApiException.error("30103", null), null, null);
                        } else {
                            sdkListener.didDeviceWifiSetResult(false, ApiException.error("30112", null), null, null);
                        }
                    }
                });
                stopTimer();
            } else if (deviceFound && mac != null) {
                stopDeviceSearchTask();
                if (apConfig) {
                    startDeviceApConfigTask(lanApRequest);
                    Logger.i("Device fond ,Start ap device config ");
                } else {
                    startDeviceWifiSetTask(lanWIFISetRequest);
                    Logger.i("Device fond ,Start  device wifi update ");
                }
            } else {
                if ((timerOut % 3 == 0) && countReSend <= 20) {
                    countReSend++;
                    // sendBuffer still holds the search request here unless another send has run
                    // since.
                    send(HOST255, AP_PORT, sendBuffer);
                } else if (countReSend > 20) {
                    Logger.w("Device search  timeout! totally send %d search package", countReSend);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sdkListener != null) {
                                if (apConfig) {
                                    sdkListener.didDeviceApConfigResult(false, ApiException.error("30103", null), null, null);
                                } else {
                                    sdkListener.didDeviceWifiSetResult(false, ApiException.error("30103", null), null, null);
                                }
                            }
                        }
                    });
                    stopTimer();
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Cancels only the search timer and the identity fields; the socket, the receive loop and
     * timerOut stay for the next phase.
     */
    public void stopDeviceSearchTask() {
        handler.removeCallbacks(deviceSearchTask);
        mac = null;
        deviceType = null;
    }

    /**
     * Must run before any session: it supplies the context for Wi-Fi lookups and creates uiHandler
     * on the calling thread's Looper, which all posted listener calls use.
     */
    public void init(Context context) {
        this.context = context;
        uiHandler = new Handler();
    }

    /**
     * Starts an AP configuration. It refuses with an error callback while a session runs, then
     * builds a CONFIG_REQ with the user token, a 16-character key, the target Wi-Fi, device type,
     * time zone and device domain. It then opens a socket, starts receiving, and either searches
     * by broadcast first or sends straight to HOSTAP, depending on firstDeviceSearch.
     */
    public void deviceApNet(String userToken, String ssid, String password, String deviceType, boolean firstDeviceSearch) {
        if (timerOut > 0) {
            if (sdkListener != null) {
                sdkListener.didDeviceApConfigResult(false, ApiException.error("30102", null), null, null);
            }
            return;
        }
        apConfig = true;
        apNetHost = HOSTAP;
        timerOut = TIMEOUT;
        LanApRequest lanApRequest = new LanApRequest();
        lanApRequest.msgType = "CONFIG_REQ";
        lanApRequest.userAccessToken = userToken;
        if (!TextUtils.isEmpty(SDKConfig.DEVICE_KEY)) {
            lanApRequest.KEY = SDKConfig.DEVICE_KEY;
        } else {
            // Without SDKConfig.DEVICE_KEY the key is the token's first 16 characters; a token
            // shorter than 16 makes substring throw StringIndexOutOfBoundsException.
            lanApRequest.KEY = userToken.substring(0, 16);
        }
        LanApRequest.Wifi wifi = new LanApRequest.Wifi();
        wifi.ssid = ssid;
        wifi.password = password;
        // Stored so checkDeviceBindingResult can later move the phone onto the same network and,
        // for Wi-Fi updates, match the SSID the cloud reports.
        deviceConnWifi = wifi;
        lanApRequest.WIFI = wifi;
        lanApRequest.deviceType = deviceType;
        lanApRequest.timeZone = com.solmeno.id3.sdk.utils.Utils.getCurrentTimeZone();
        lanApRequest.domainName = SDKConfig.DOMAIN_DEVICE;
        this.lanApRequest = lanApRequest;
        // Order matters: open() creates the socket that receive() and the sends check, so calling
        // receive() first would do nothing.
        open();
        receive();
        if (firstDeviceSearch) {
            startDeviceSearchTask();
        } else {
            startDeviceApConfigTask(lanApRequest);
        }
    }

    /**
     * Same flow as the five-argument deviceApNet, with netMode added to the request.
     */
    public void deviceApNet(String userToken, String ssid, String password, String deviceType, boolean firstDeviceSearch, int netMode) {
        if (timerOut > 0) {
            if (sdkListener != null) {
                sdkListener.didDeviceApConfigResult(false, ApiException.error("30102", null), null, null);
            }
            return;
        }
        apConfig = true;
        apNetHost = HOSTAP;
        timerOut = TIMEOUT;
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
        deviceConnWifi = wifi;
        lanApRequest.WIFI = wifi;
        lanApRequest.deviceType = deviceType;
        lanApRequest.timeZone = com.solmeno.id3.sdk.utils.Utils.getCurrentTimeZone();
        lanApRequest.domainName = SDKConfig.DOMAIN_DEVICE;
        lanApRequest.netMode = netMode;
        this.lanApRequest = lanApRequest;
        open();
        receive();
        if (firstDeviceSearch) {
            startDeviceSearchTask();
        } else {
            startDeviceApConfigTask(lanApRequest);
        }
    }

    /**
     * Variant whose request also carries a ClientMsg with type and bothwayKey; the flow is
     * otherwise the same.
     */
    public void deviceApNet(String userToken, String ssid, String password, String deviceType, int type,
            String[] bothwayKey, boolean firstDeviceSearch) {
        if (timerOut > 0) {
            if (sdkListener != null) {
                sdkListener.didDeviceApConfigResult(false, ApiException.error("30102", null), null, null);
            }
            return;
        }
        apConfig = true;
        apNetHost = HOSTAP;
        timerOut = TIMEOUT;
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
        deviceConnWifi = wifi;
        lanApRequest.WIFI = wifi;
        LanApRequest.ClientMsg clientMsg = new LanApRequest.ClientMsg();
        clientMsg.type = type;
        clientMsg.bothwayKey = bothwayKey;
        lanApRequest.clientMsg = clientMsg;
        lanApRequest.deviceType = deviceType;
        lanApRequest.timeZone = com.solmeno.id3.sdk.utils.Utils.getCurrentTimeZone();
        lanApRequest.domainName = SDKConfig.DOMAIN_DEVICE;
        this.lanApRequest = lanApRequest;
        open();
        receive();
        if (firstDeviceSearch) {
            startDeviceSearchTask();
        } else {
            startDeviceApConfigTask(lanApRequest);
        }
    }

    /**
     * Sends a "Join" request straight to HOSTAP and starts the AP timer, with no busy check, no
     * search and no change to deviceConnWifi. timerOut is reset to TIMEOUT even if a session is
     * running, and ssid feeds only the masked log.
     */
    public void deviceApSendJoinInLan(String userToken, String ssid, String deviceType, int type) {
        apConfig = true;
        apNetHost = HOSTAP;
        timerOut = TIMEOUT;
        LanApRequest lanApRequest = new LanApRequest();
        lanApRequest.msgType = "Join";
        lanApRequest.userAccessToken = userToken;
        if (!TextUtils.isEmpty(SDKConfig.DEVICE_KEY)) {
            lanApRequest.KEY = SDKConfig.DEVICE_KEY;
        } else {
            lanApRequest.KEY = userToken.substring(0, 16);
        }
        LanApRequest.ClientMsg clientMsg = new LanApRequest.ClientMsg();
        clientMsg.type = type;
        lanApRequest.clientMsg = clientMsg;
        lanApRequest.deviceType = deviceType;
        lanApRequest.timeZone = com.solmeno.id3.sdk.utils.Utils.getCurrentTimeZone();
        lanApRequest.domainName = SDKConfig.DOMAIN_DEVICE;
        this.lanApRequest = lanApRequest;
        open();
        receive();
        send(apNetHost, AP_PORT, JSONUtils.toJson(this.lanApRequest).getBytes(), ssid);
        startTimer();
    }

    /**
     * Builds the same request as the ClientMsg deviceApNet but with msgType "Config". It skips the
     * busy check and the search, always sends directly and starts the AP timer.
     */
    public void deviceApSendWifiInLan(String userToken, String ssid, String password, String deviceType, int type,
            String[] bothwayKey, boolean firstDeviceSearch) {
        apConfig = true;
        apNetHost = HOSTAP;
        timerOut = TIMEOUT;
        LanApRequest lanApRequest = new LanApRequest();
        lanApRequest.msgType = "Config";
        lanApRequest.userAccessToken = userToken;
        if (!TextUtils.isEmpty(SDKConfig.DEVICE_KEY)) {
            lanApRequest.KEY = SDKConfig.DEVICE_KEY;
        } else {
            lanApRequest.KEY = userToken.substring(0, 16);
        }
        LanApRequest.Wifi wifi = new LanApRequest.Wifi();
        wifi.ssid = ssid;
        wifi.password = password;
        deviceConnWifi = wifi;
        lanApRequest.WIFI = wifi;
        LanApRequest.ClientMsg clientMsg = new LanApRequest.ClientMsg();
        clientMsg.type = type;
        clientMsg.bothwayKey = bothwayKey;
        lanApRequest.clientMsg = clientMsg;
        lanApRequest.deviceType = deviceType;
        lanApRequest.timeZone = com.solmeno.id3.sdk.utils.Utils.getCurrentTimeZone();
        lanApRequest.domainName = SDKConfig.DOMAIN_DEVICE;
        this.lanApRequest = lanApRequest;
        open();
        receive();
        send(apNetHost, AP_PORT, JSONUtils.toJson(this.lanApRequest).getBytes(), this.lanApRequest.WIFI.ssid);
        startTimer();
    }

    /**
     * Starts a Wi-Fi update on a device. It uses the same checks and flow as deviceApNet, but with
     * apConfig false, a WIFI_SET request, the Wi-Fi timer and its own busy error.
     */
    public void deviceWifiSet(String ssid, String password, String userCode, String type, boolean firstDeviceSearch) {
        if (timerOut > 0) {
            if (sdkListener != null) {
                sdkListener.didDeviceWifiSetResult(false, ApiException.error("30111", null), null, null);
            }
            return;
        }
        apConfig = false;
        apNetHost = HOSTAP;
        timerOut = TIMEOUT;
        LanWIFISetRequest lanWIFISetRequest = new LanWIFISetRequest();
        lanWIFISetRequest.msgType = "WIFI_SET";
        LanApRequest.Wifi wifi = new LanApRequest.Wifi();
        wifi.ssid = ssid;
        wifi.password = password;
        deviceConnWifi = wifi;
        lanWIFISetRequest.WIFI = wifi;
        lanWIFISetRequest.deviceType = type;
        this.lanWIFISetRequest = lanWIFISetRequest;
        open();
        receive();
        if (firstDeviceSearch) {
            startDeviceSearchTask();
        } else {
            startDeviceWifiSetTask(lanWIFISetRequest);
        }
    }

    /**
     * Listener for all results; it is a plain field, so replacing it mid-session sends later
     * callbacks to the new listener.
     */
    public void setSDKListener(SDKListener sdkListener) {
        this.sdkListener = sdkListener;
    }

    /**
     * Asks a device for its current data. The JSON is AES-encrypted with a key from userCode and
     * broadcast on DATA_PORT, and the receive loop merges and reports the DEVICE_DATA_ACK. No
     * timer runs, so an unanswered request reports nothing, and open() replaces any socket an
     * ongoing session was using.
     */
    public void deviceDataRequest(String userCode, String mac, String type) {
        LanDeviceExecute requestData = new LanDeviceExecute();
        requestData.msgType = "DEVICE_DATA_REQ";
        requestData.sn = ++sn;
        requestData.deviceMac = mac;
        requestData.deviceType = type;
        open();
        receive();

        String json = JSONUtils.toJson(requestData);
        byte buffer[] = json.getBytes();
        buffer = AESUtils.encryptAES(buffer, AESUtils.getKey(userCode));
        send(HOST255, DATA_PORT, buffer);
    }

    /**
     * Builds the command map in list order: a repeated name keeps its last value, and null cmds
     * send an empty map. It is then sent like deviceDataRequest and answered by
     * DEVICE_CONTROL_ACK.
     */
    public void deviceExecute(String userCode, String mac, String type, ArrayList<Cmd.DataCmd> cmds) {
        Map<String, Object> map = new LinkedHashMap();
        if (cmds != null) {
            for (Cmd.DataCmd cmd : cmds) {
                map.put(cmd.getName(), cmd.getData());
            }
        }
        LanDeviceExecute lanCommand = new LanDeviceExecute();
        lanCommand.msgType = "DEVICE_CONTROL_REQ";
        lanCommand.sn = ++sn;
        lanCommand.deviceData = map;
        lanCommand.deviceMac = mac;
        lanCommand.deviceType = type;
        open();
        receive();
        String json = JSONUtils.toJson(lanCommand);
        byte buffer[] = json.getBytes();
        buffer = AESUtils.encryptAES(buffer, AESUtils.getKey(userCode));
        send(HOST255, DATA_PORT, buffer);
    }

    /**
     * Broadcasts an encrypted "Config" message on DATA_PORT; any reply goes through the same
     * receive loop.
     */
    public void deviceSendConfigInLan(String userCode, String mac, String type) {
        LanDeviceExecute lanConfig = new LanDeviceExecute();
        lanConfig.msgType = "Config";
        lanConfig.deviceMac = mac;
        lanConfig.deviceType = type;
        open();
        receive();
        String json = JSONUtils.toJson(lanConfig);
        byte buffer[] = json.getBytes();
        buffer = AESUtils.encryptAES(buffer, AESUtils.getKey(userCode));
        send(HOST255, DATA_PORT, buffer);
    }

    /**
     * Broadcasts an encrypted "HELLO" on DATA_PORT; a HELLO_ACK reply sets deviceFound and may
     * replace apNetHost.
     */
    public void deviceSendHelloInLan(String userCode, String mac, String type) {
        LanDeviceExecute lanHello = new LanDeviceExecute();
        lanHello.msgType = "HELLO";
        lanHello.deviceMac = mac;
        lanHello.deviceType = type;
        open();
        receive();
        String json = JSONUtils.toJson(lanHello);
        byte buffer[] = json.getBytes();
        buffer = AESUtils.encryptAES(buffer, AESUtils.getKey(userCode));
        send(HOST255, DATA_PORT, buffer);
    }

    /**
     * No receive loop is started, and sendThenClose closes the socket after sending, so any reply
     * goes unread.
     */
    public void sceneExecute(String userCode, String sceneId) {
        LanSceneExecute lanSceneExecute = new LanSceneExecute();
        lanSceneExecute.msgType = "SCENE_REQ";
        lanSceneExecute.sn = ++sn;
        lanSceneExecute.sceneCode = sceneId;
        open();
        String json = JSONUtils.toJson(lanSceneExecute);
        byte buffer[] = json.getBytes();
        buffer = AESUtils.encryptAES(buffer, AESUtils.getKey(userCode));
        sendThenClose(HOST255, DATA_PORT, buffer);
    }

    /**
     * Sends the phone's local time in the default locale's rendering of the fixed pattern, with no
     * reply read, the same way as sceneExecute.
     */
    public void timeCheck(String userCode) {
        LanTimeCheck lanTimeCheck = new LanTimeCheck();
        lanTimeCheck.msgType = "CHECK_TIME";
        lanTimeCheck.sn = ++sn;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        lanTimeCheck.time = simpleDateFormat.format(new Date());
        open();
        String json = JSONUtils.toJson(lanTimeCheck);
        byte buffer[] = json.getBytes();
        buffer = AESUtils.encryptAES(buffer, AESUtils.getKey(userCode));
        sendThenClose(HOST255, DATA_PORT, buffer);
    }

    /**
     * ClientMsg variant of deviceWifiSet, carrying type and bothwayKey; the flow is otherwise the
     * same.
     */
    public void deviceWifiSet(String ssid, String password, String userCode, String deviceType, int type,
            String[] bothwayKey, boolean firstDeviceSearch) {
        if (timerOut > 0) {
            if (sdkListener != null) {
                sdkListener.didDeviceWifiSetResult(false, ApiException.error("30111", null), null, null);
            }
            return;
        }
        apConfig = false;
        apNetHost = HOSTAP;
        timerOut = TIMEOUT;
        LanWIFISetRequest lanWIFISetRequest = new LanWIFISetRequest();
        lanWIFISetRequest.msgType = "WIFI_SET";
        LanApRequest.Wifi wifi = new LanApRequest.Wifi();
        wifi.ssid = ssid;
        wifi.password = password;
        deviceConnWifi = wifi;
        lanWIFISetRequest.WIFI = wifi;
        LanApRequest.ClientMsg clientMsg = new LanApRequest.ClientMsg();
        clientMsg.type = type;
        clientMsg.bothwayKey = bothwayKey;
        lanWIFISetRequest.clientMsg = clientMsg;
        lanWIFISetRequest.deviceType = deviceType;
        this.lanWIFISetRequest = lanWIFISetRequest;
        open();
        receive();
        if (firstDeviceSearch) {
            startDeviceSearchTask();
        } else {
            startDeviceWifiSetTask(lanWIFISetRequest);
        }
    }

}
