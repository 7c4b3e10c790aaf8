/*
 * Maintains a single MQTT connection to the broker named in SDKConfig and turns incoming JSON
 * messages into device-cache updates and SDKListener callbacks. init must run first to build the
 * client and its callback; connect then logs in with the current user's access token. After a loss
 * the caller did not request, a Timer-driven loop retries with a doubling delay until a connect
 * succeeds or stopReconnectCycle runs. Each payload is parsed into an MqMessage and dispatched by
 * message type in handlerMessage, which saves changed Device records through DataManager's async
 * operation. Pair acknowledgements start a second Timer that polls the device-info API for the new
 * child until it answers or a timeout runs out.
 */
package com.solmeno.id3.sdk;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.solmeno.id3.R;
import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.mqttmsg.MqDeviceActionAckMessage;
import com.solmeno.id3.sdk.data.mqttmsg.MqDeviceBindMessage;
import com.solmeno.id3.sdk.data.mqttmsg.MqDeviceInfoMessage;
import com.solmeno.id3.sdk.data.mqttmsg.MqDevicePairMessage;
import com.solmeno.id3.sdk.data.mqttmsg.MqDeviceProgressMessage;
import com.solmeno.id3.sdk.data.mqttmsg.MqMessage;
import com.solmeno.id3.sdk.data.mqttmsg.MqMsgMessage;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.utils.CertificateUtils;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

class MQManager {


    /**
     * Eagerly created process-wide instance returned by getInstance; the connection and polling
     * state below live on it, so every caller shares one client.
     */
    private static MQManager mqManager = new MQManager();

    /**
     * Set by init and used later to load the SSL key material from raw resources, so connect with
     * SSL enabled depends on init having run.
     */
    private Application application;
    /**
     * Passed to MqttConnectOptions, which takes keep-alive and connection timeout in seconds.
     */
    private static final int MQ_KEEP_ALIVE = 50;
    private static final int MQ_CONN_TIMEOUT = 10;
    /**
     * Created once in init; a null value makes connect return at once and makes both isConnected
     * and isDisConnect report false.
     */
    private MqttAndroidClient mqttAndroidClient;
    /**
     * Rebuilt on each connect and reused by attemptReconnect, which only refreshes the user name
     * before retrying.
     */
    private MqttConnectOptions mqttConnectOptions;
    /**
     * Set by disConnect and cleared after a successful connect; while set, a lost connection is
     * neither reported to the listener nor retried.
     */
    private boolean isPurposiveDisconnect = false;

    /**
     * True from the moment a connect call is issued until its listener fires, so connect does not
     * start a second attempt in between.
     */
    private boolean isConnecting = false;
    private boolean isReconnecting = false;
    /**
     * Reconnect backoff in milliseconds; static so it carries across cycles until
     * stopReconnectCycle puts it back to 1000.
     */
    private static int reconnectDelay = 1000;
    /**
     * Non-null only while a reconnect cycle is active; rescheduleReconnectCycle uses this to
     * decide between scheduling on it and starting a new cycle.
     */
    private Timer reconnectTimer;

    private SDKListener sdkListener;

    public MQManager() {}

    /**
     * One-shot task scheduled on reconnectTimer; each failed attempt schedules a fresh instance
     * rather than repeating this one.
     */
    public class ReconnectTask extends TimerTask {
        @Override
        public void run() {
            attemptReconnect();
        }

        private ReconnectTask() {}
    }

    /**
     * Runs on the reconnect Timer thread, so it takes clientLock to keep out of connect and the
     * cycle start and stop methods.
     */
    private void attemptReconnect() {
        if (mqttAndroidClient != null && mqttConnectOptions != null &&
                !mqttAndroidClient.isConnected()) {
            // The not-connected test is done before the lock as a cheap filter and repeated inside
            // it.
            synchronized (clientLock) {
                try {
                    // If the client became connected between the outer check and taking the lock,
                    // it is disconnected so the connect below starts from a known state.
                    if (mqttAndroidClient.isConnected()) {
                        mqttAndroidClient.disconnect();
                    }
                    // Marks the attempt as running so a connect call made meanwhile returns
                    // without issuing its own.
                    isConnecting = true;
                    // Refreshes the user name from the current access token, since the token may
                    // have changed since the options were built.
                    if (DataManager.getInstance().getCurUser() != null) {
                        mqttConnectOptions.setUserName(DataManager.getInstance().getCurUser().getAccessToken());
                    }
                    mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Logger.i("Mqtt reconnect success ");
                            DataManager.getInstance().setLan(false);
                            // Subscribes and sets buffering here because connectComplete
                            // subscribes only for automatic reconnects, and automatic reconnect is
                            // turned off.
                            setDisconnectedBufferOptions();
                            // Cancelling the cycle also resets the delay to 1000 ms, so a later
                            // loss starts backing off from one second again.
                            stopReconnectCycle();
                            subscribeToTopic();
                            isConnecting = false;
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken,
                                              Throwable e) {
                            Logger.e(e, "Failed to reconnect to : " + asyncActionToken.getClient().getServerURI());
                            // Doubles the delay while it is under 128000 ms: 1000, 2000, 4000, up
                            // to 64000 then 128000, after which it stays at 128000.
                            if (reconnectDelay < 128000) {
                                reconnectDelay *= 2;
                            }
                            isConnecting = false;
                            // Schedules the next try on the same timer; this keeps the cycle alive
                            // without going through startReconnectCycle, which would do nothing
                            // while isReconnecting is true.
                            rescheduleReconnectCycle(reconnectDelay);
                        }
                    });
                } catch (Exception e) {
                    // A synchronous failure of connect retries with the current delay, without
                    // doubling it.
                    Logger.e("Exception while attemptReconnect");
                    e.printStackTrace();
                    isConnecting = false;
                    rescheduleReconnectCycle(reconnectDelay);
                }
            }
        }
    }

    /**
     * Static monitor guarding the client, the connect options, the reconnect timer and the
     * reconnect flags across the caller's thread, Paho callbacks and the Timer thread.
     */
    private static Object clientLock = new Object();

    /**
     * Starts an explicit connection; a failure that is not caused by the app being in the
     * background or by a requested disconnect hands over to the reconnect cycle.
     */
    public void connect() {
        synchronized (clientLock) {
            try {
                // Returns if init has not built a client yet or the client is already connected;
                // an exception from isConnected is only printed and the method goes on.
                if (mqttAndroidClient == null || mqttAndroidClient.isConnected()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An attempt already in flight or a running reconnect cycle owns the connection, so
            // this call does nothing.
            if (isConnecting || isReconnecting) {
                return;
            }
            mqttConnectOptions = new MqttConnectOptions();
            // Paho's own reconnect is off because this class runs its own backoff through
            // ReconnectTask.
            mqttConnectOptions.setAutomaticReconnect(false);
            // With clean session off the broker keeps this client id's session state between
            // connections.
            mqttConnectOptions.setCleanSession(false);
            mqttConnectOptions.setKeepAliveInterval(MQ_KEEP_ALIVE);
            mqttConnectOptions.setConnectionTimeout(MQ_CONN_TIMEOUT);
            // If building the socket factory throws, the error is only printed and the connect
            // below still goes ahead.
            if (SDKConfig.MQ_SSL_ENABLE) {
                try {
                    mqttConnectOptions.setSocketFactory(getSSLSocketFactory(application));
                } catch (MqttSecurityException e) {
                    e.printStackTrace();
                }
            }
            try {
                Logger.i("Start connect:options:" + mqttConnectOptions.toString());
                // The broker login uses the current user's access token as the MQTT user name;
                // with no user no name is set.
                if (DataManager.getInstance().getCurUser() != null) {
                    mqttConnectOptions.setUserName(DataManager.getInstance().getCurUser().getAccessToken());
                }
                // Cleared in both listener branches so a later connect is allowed once this
                // attempt ends.
                isConnecting = true;
                mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        DataManager.getInstance().setLan(false);
                        setDisconnectedBufferOptions();
                        subscribeToTopic();
                        // A successful explicit connect clears the requested-disconnect state so
                        // later losses are retried again.
                        isPurposiveDisconnect = false;
                        isConnecting = false;
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken,
                                          Throwable e) {
                        String cause = "Failed to connect to : " + asyncActionToken.getClient().getServerURI();
                        isConnecting = false;
                        Logger.e(e, cause);
                        // A failed explicit connect is retried only while the app is in the
                        // foreground and no disconnect was requested.
                        if (!LifecycleHandler.isAppInBackground() && !isPurposiveDisconnect) {
                            startReconnectCycle();
                        }
                    }
                });
            } catch (Exception e) {
                Logger.i("Exception while start connect");
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests an async disconnect and, whether or not the client was connected, stops any
     * reconnect cycle and clears the connecting flag.
     */
    public void disConnect() {
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                mqttAndroidClient.disconnect(null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Logger.i("Disconnect success");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken,
                                          Throwable e) {
                        Logger.i("Disconnect failure");
                    }
                });
                // Set right after the disconnect request so that connectionLost, which Paho may
                // call as the link drops, neither reports the loss nor reconnects.
                isPurposiveDisconnect = true;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        // Runs even when the client was not connected, so calling this also cancels a pending
        // backoff retry.
        stopReconnectCycle();

        isConnecting = false;
    }

    public static MQManager getInstance() {
        return mqManager;
    }

    /**
     * Builds the client and its callback on the first call only; later calls just replace the
     * stored Application.
     */
    public void init(Application application) {
        this.application = application;
        if (mqttAndroidClient == null) {
            // The client id is derived from ANDROID_ID plus the package name, so it stays the same
            // across launches for one app on one device.
            String androidId = Settings.Secure.getString(application.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                androidId = androidId + application.getPackageName();
            }
            UUID clientUUID;
            try {
                // nameUUIDFromBytes gives the same UUID for the same bytes, which keeps the id
                // stable; with no ANDROID_ID, or if the charset is refused, a random UUID is used
                // and the id changes each process.
                clientUUID = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes("utf8"))
                        : UUID.randomUUID();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                clientUUID = UUID.randomUUID();
            }
            // Removes the dashes and uppercases, so a UUID of 36 characters in the 8-4-4-4-12 form
            // becomes 32 uppercase hex digits; the result is stored in SDKConfig for use
            // elsewhere.
            SDKConfig.clientId = clientUUID.toString().replaceAll("-", "").toUpperCase();
            String serverUri = String.format(Locale.getDefault(), SDKConfig.MQ_SSL_ENABLE ? "ssl://%s" : "tcp://%s",
                            SDKConfig.MQ_SSL_ENABLE ? SDKConfig.MQ_URI_SSL : SDKConfig.MQ_URI);

            mqttAndroidClient = new MqttAndroidClient(application.getApplicationContext(), serverUri, SDKConfig.clientId);

            // The callback reports connection changes to the listener and feeds each arrived
            // message into handlerMessage.
            mqttAndroidClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // Any broker contact clears the LAN flag in DataManager; connect, reconnect
                    // and message arrival all do the same.
                    DataManager.getInstance().setLan(false);

                    // Paho passes reconnect as true only for its own automatic reconnects;
                    // explicit connects subscribe in their own success listeners instead.
                    if (reconnect) {
                        Logger.i("Reconnected to : " + serverURI);
                        subscribeToTopic();
                    } else {
                        Logger.i("Connected to : " + serverURI);
                    }

                    // The listener is told the connection is up, and the reconnect cycle is
                    // stopped, on every successful connect.
                    if (sdkListener != null) {
                        sdkListener.didMqConnectionStateChanged(true);
                    }

                    stopReconnectCycle();
                }

                @Override
                public void connectionLost(Throwable adapter) {
                    Logger.e(adapter != null ? "The Connection was lost.,cause:" + adapter.getMessage()
                            : "The Connection was lost.");
                    // A requested disconnect is not reported as a state change.
                    if (sdkListener != null && !isPurposiveDisconnect) {
                        sdkListener.didMqConnectionStateChanged(false);
                    }
                    // Retries only in the foreground and only for losses nobody requested;
                    // otherwise a warning is logged and the connection stays down until connect is
                    // called again.
                    if (!LifecycleHandler.isAppInBackground() && !isPurposiveDisconnect) {
                        startReconnectCycle();
                    } else {
                        Logger.w(" App logout or Its in  background status");
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    DataManager.getInstance().setLan(false);
                    // The payload bytes are decoded with the platform default charset before JSON
                    // parsing.
                    String msg = new String(message.getPayload());
                    MqMessage mqMessage = JSONUtils.fromJson(msg, MqMessage.class);
                    Logger.json(com.solmeno.id3.sdk.utils.Utils.removeMqMsg(msg));
                    // A payload that does not parse into an MqMessage is logged and dropped.
                    if (mqMessage != null) {
                        handlerMessage(mqMessage);
                    } else {
                        Logger.e("Message json to object:null");
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            });
            Logger.i("MQManager init end.clientId: " + SDKConfig.clientId);
        }
    }

    public void setSdkListener(SDKListener sdkListener) {
        this.sdkListener = sdkListener;
    }

    /**
     * Any exception from the client is printed and reported as not connected.
     */
    public boolean isConnected() {
        try {
            return mqttAndroidClient != null && mqttAndroidClient.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Not simply the opposite of isConnected: before init, or when the client throws, both methods
     * return false.
     */
    public boolean isDisConnect() {
        try {
            return mqttAndroidClient != null && !mqttAndroidClient.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True from startReconnectCycle until stopReconnectCycle, including the waits between
     * attempts.
     */
    public boolean isReconnecting() {
        return isReconnecting;
    }

    /**
     * Builds a mutually authenticated SSL factory: a BKS keystore supplies the client key and a
     * BKS truststore supplies the accepted server certificates, both opened with one password.
     */
    private SSLSocketFactory getSSLSocketFactory(final Context applicationContext) throws MqttSecurityException {
        InputStream truststore = null;
        InputStream keystore = null;
        try {
            // Server certificates from CertificateUtils take priority; only when it returns null
            // is the choice made by the configured SSL host.
            final byte[] cas = CertificateUtils.getServerTrustedCertificate();
            final String password;
            // In this branch the truststore is read from the returned bytes while the client key
            // still comes from the bundled resource.
            if (cas != null) {
                password = "CERT_KEYSTORE_PASSWORD";
                truststore = new ByteArrayInputStream(cas);
                keystore = applicationContext.getResources().openRawResource(R.raw.client);
            } else if (SDKConfig.MQ_URI_SSL.equals("mq-eu.example:3443")) {
                password = "EU_KEYSTORE_PASSWORD";
                truststore = applicationContext.getResources().openRawResource(R.raw.publickey_eu_shade);
                keystore = applicationContext.getResources().openRawResource(R.raw.clientkey_eu_shade);
            } else {
                password = "KEYSTORE_PASSWORD";
                truststore = applicationContext.getResources().openRawResource(R.raw.publickey);
                keystore = applicationContext.getResources().openRawResource(R.raw.clientkey);
            }

            // Both key and trust stores are read as BKS, so each raw resource must be in that
            // format.
            final KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(keystore, password.toCharArray());

            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(keyStore, password.toCharArray());

            final KeyStore trustStore = KeyStore.getInstance("BKS");
            trustStore.load(truststore, password.toCharArray());

            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(trustStore);

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // the server is always verified against the bundled trust store
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

            return sslContext.getSocketFactory();
        } catch (final KeyStoreException | CertificateException | NoSuchAlgorithmException
                | UnrecoverableKeyException | KeyManagementException
                | NoSuchProviderException | IOException ex) {
            // All checked failures while loading stores or building the context are wrapped as
            // MqttSecurityException; connect catches it and prints it.
            throw new MqttSecurityException(ex);
        } finally {
            // Both streams are closed whatever happens, including when a resource was never opened
            // and the variable is still null.
            closeQuietly(truststore);
            closeQuietly(keystore);
        }
    }

    /**
     * Null-tolerant close whose IOException is printed instead of thrown, so a finally block can
     * close both streams.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on this instance, so messages are handled one at a time; a message that arrives
     * with no listener set is dropped without updating any cached device.
     */
    private synchronized void handlerMessage(MqMessage message) {
        // Returning here also skips the device saves below, so cached state changes only while a
        // listener is registered.
        if (sdkListener == null) {
            Logger.e("handler message:SDKListener is null");
            return;
        }
        // Unknown message types fall through every branch and are ignored.
        if ("P006".equals(message.getMsgType())) {//设备上线
            LinkedHashMap<String, String> deviceStateMap = JSONUtils.fromJson(message.getContent(),
                    new TypeToken<LinkedHashMap<String, String>>() {
                    }.getType());
            // Defaults to empty strings so the listener still gets non-null values when the
            // content is not a valid map, though the map may itself lack either key.
            String mac="";
            String deviceType="";
            if (deviceStateMap!=null){
                mac= deviceStateMap.get("mac");
            }
            if (deviceStateMap!=null){
                deviceType=deviceStateMap.get("deviceType");
            }

            // Only a device already in DataManager's cache gets its online flag updated and saved;
            // the listener is notified whether or not it was found.
            Device device= DataManager.getInstance().getDevice(mac);
            if (device!=null){
                device.setDeviceOnline(1);
                DataManager.getInstance().asyncOperate(device, new Function<Device, Object>() {
                    @Override
                    public Object apply(Device device) {
                        DataManager.getInstance().saveDevice(device);
                        return Boolean.TRUE;
                    }
                });
            }

            // Called on the message thread right after queuing the async save, so the listener may
            // run before the save completes.
            sdkListener.didDeviceOnline(mac, deviceType);
        } else if ("P007".equals(message.getMsgType())) {//设备下线
            // Same flow as the online case, with the flag set to 0.
            LinkedHashMap<String, String> deviceStateMap = JSONUtils.fromJson(message.getContent(),
                    new TypeToken<LinkedHashMap<String, String>>() {
                    }.getType());
            String mac="";
            String deviceType="";
            if (deviceStateMap!=null){
                mac= deviceStateMap.get("mac");
            }
            if (deviceStateMap!=null){
                deviceType=deviceStateMap.get("deviceType");
            }

            Device device= DataManager.getInstance().getDevice(mac);
            if (device!=null){
                device.setDeviceOnline(0);
                DataManager.getInstance().asyncOperate(device, new Function<Device, Object>() {
                    @Override
                    public Object apply(Device device) {
                        DataManager.getInstance().saveDevice(device);
                        return Boolean.TRUE;
                    }
                });
            }

            sdkListener.didDeviceOffline(mac, deviceType);
        } else if ("P013".equals(message.getMsgType())) {//设备数据状态上报
            // Values are parsed as Object so nested arrays and numbers keep their Gson types for
            // the merge below.
            LinkedHashMap<String, Object> deviceDataMap = JSONUtils.fromJson(message.getContent(),
                    new TypeToken<LinkedHashMap<String, Object>>() {
                    }.getType());
            String mac = null;
            String deviceType = null;
            ArrayList<Cmd.DataCmd<Object>> dataCmds = new ArrayList<>();
            if (deviceDataMap != null) {
                // Both keys are dereferenced directly, so the content must carry mac and
                // deviceType.
                mac = deviceDataMap.get("mac").toString();
                deviceType = deviceDataMap.get("deviceType").toString();
                if (!TextUtils.isEmpty(mac)) {
                    Device device = DataManager.getInstance().getDevice(mac);
                    if (device != null) {
                        // The device's stored data JSON is the base that new values are merged
                        // into; a null parse starts from an empty map.
                        LinkedHashMap<String, Object> deviceSavedDataMap = JSONUtils.fromJson(device.getDeviceData(),
                                new TypeToken<LinkedHashMap<String, Object>>() {
                                }.getType());
                        if (deviceSavedDataMap == null) {
                            deviceSavedDataMap = new LinkedHashMap<>();
                        }
                        Set<Map.Entry<String, Object>> entrys = deviceDataMap.entrySet();
                        for (Map.Entry<String, Object> entry : entrys) {
                            // Fields marked by DataManager as mutable arrays for this model are
                            // merged by their primary key instead of replaced.
                            if (DataManager.getInstance().isMutableJsonArrayType(device.getModelCode(), entry.getKey())) {
                                dealWithMutableJsonArrayData(deviceSavedDataMap,
                                        entry.getKey(), entry.getValue(), DataManager.getInstance().getMutableJsonArrayPrimaryKey(
                                                device.getModelCode(), entry.getKey()));
                                // The command carries the merged list from the cache, not the
                                // partial list that arrived.
                                dataCmds.add(Cmd.Factory.createCmd(entry.getKey(), deviceSavedDataMap.get(entry.getKey())));
                            } else {
                                deviceSavedDataMap.put(entry.getKey(), entry.getValue());
                                dataCmds.add(Cmd.Factory.createCmd(entry.getKey(), entry.getValue()));
                            }
                        }
                        // The merged map is written back as JSON onto the cached Device before the
                        // async save.
                        device.setDeviceData(JSONUtils.toJson(deviceSavedDataMap));

                        DataManager.getInstance().asyncOperate(device, new Function<Device, Object>() {
                            @Override
                            public Object apply(Device device) {
                                DataManager.getInstance().saveDevice(device);
                                return Boolean.TRUE;
                            }
                        });

                    }
                }
            }

            // Called for every such message; with unparsable content mac and deviceType are null,
            // and for an uncached device the command list is empty.
            sdkListener.didDeviceDataReceive(mac, deviceType, dataCmds);
        } else if ("P009".equals(message.getMsgType())) { //设备操作应答消息
            // Acknowledgements are split by action type: 205 and 105 for child removal, 204 and
            // 104 for pairing, 109 for firmware version; other action types are ignored.
            MqDeviceActionAckMessage deviceActionAckMessage = JSONUtils.fromJson(message.getContent(), MqDeviceActionAckMessage.class);
            if (deviceActionAckMessage == null) {
                return;
            }
            if ("205".equals(deviceActionAckMessage.getActionType()) ||
                    "105".equals(deviceActionAckMessage.getActionType())) {
                // Removal succeeds only when actionResult is 1; the child from the acknowledgement
                // is deleted from local storage asynchronously.
                if (deviceActionAckMessage.getActionResult() == 1) {
                    Device childDevice = deviceActionAckMessage.getChildDevice();
                    if (childDevice != null) {
                        DataManager.getInstance().asyncOperate(childDevice, new Function<Device, Object>() {
                            @Override
                            public Object apply(Device device) {
                                DataManager.getInstance().deleteChildDevice(device.getMac(), device.getDeviceType());
                                return Boolean.TRUE;
                            }
                        });
                    }
                    sdkListener.didChildDeviceDelete(true, null, childDevice == null ? "" :
                            childDevice.getMac(), childDevice == null ? "" : childDevice.getDeviceType());
                } else {
                    int errorCode = deviceActionAckMessage.getErrorCode();
                    // Pads the device error code to a five-character API code: 5 gives 10005 and
                    // 12 gives 10012.
                    String apiCode = "1000" + errorCode;
                    if (errorCode > 9) {
                        apiCode = "100" + errorCode;
                    }
                    sdkListener.didChildDeviceDelete(false, ApiException.error(apiCode, null), null, null);
                }
            } else if ("204".equals(deviceActionAckMessage.getActionType()) ||
                    "104".equals(deviceActionAckMessage.getActionType())) {
                // Pairing keys off the error code instead of actionResult; codes 0 and 2 both
                // count as accepted and move on to fetching the child's info.
                if (deviceActionAckMessage.getErrorCode() == 0 || deviceActionAckMessage.getErrorCode() == 2) {
                    final Device childDevice = deviceActionAckMessage.getChildDevice();
                    if (childDevice != null) {
                        Logger.i("Receive slave device[%s] pair response mq message", childDevice.getMac());
                        // Success is not reported yet; it is reported once the polling loop gets
                        // the child's info from the API, or failure once the timeout is reached.
                        startDeviceInfoPolling(childDevice, deviceActionAckMessage);
                    } else {
                        // An accepted pairing without a child device in the acknowledgement is
                        // reported as failure with API code 20009.
                        sdkListener.didDevicePair(false, ApiException.error("20009", null),
                                deviceActionAckMessage.getMac(), deviceActionAckMessage.getDeviceType(), null);
                    }
                } else {
                    int errorCode = deviceActionAckMessage.getErrorCode();
                    String apiCode = "1000" + errorCode;
                    if (errorCode > 9) {
                        apiCode = "100" + errorCode;
                    }
                    sdkListener.didDevicePair(false, ApiException.error(apiCode, null), deviceActionAckMessage.getMac(),
                            deviceActionAckMessage.getDeviceType(), null);
                }
            } else if ("109".equals(deviceActionAckMessage.getActionType())) {
                // On success the cached device's firmware version is taken from the
                // acknowledgement and saved asynchronously before the listener is told.
                if (deviceActionAckMessage.getActionResult() == 1) {
                    Device device = DataManager.getInstance().getDevice(deviceActionAckMessage.getMac());
                    if (device != null) {
                        device.setFwVersion(deviceActionAckMessage.getDeviceVersion());
                        DataManager.getInstance().asyncOperate(device, new Function<Device, Object>() {
                            @Override
                            public Object apply(Device device) {
                                DataManager.getInstance().saveDevice(device);
                                return Boolean.TRUE;
                            }
                        });
                    }
                    sdkListener.didDeviceVersionUpdate(true, null, deviceActionAckMessage.getMac(),
                            deviceActionAckMessage.getDeviceType());
                } else {
                    int errorCode = deviceActionAckMessage.getErrorCode();
                    String apiCode = "1000" + errorCode;
                    if (errorCode > 9) {
                        apiCode = "100" + errorCode;
                    }
                    sdkListener.didDeviceVersionUpdate(false, ApiException.error(apiCode, null), deviceActionAckMessage.getMac(),
                            deviceActionAckMessage.getDeviceType());
                }
            }
        } else if ("P003".equals(message.getMsgType())) {//设备空中配置成功上报消息  添加主设备的时候，MQTT 反馈的是子类设备的列表，因此这里要做添加子设备流程
            // Needs a mac to proceed; otherwise the message is ignored with no callback.
            MqDevicePairMessage deviceConfigMessage = JSONUtils.fromJson(message.getContent(), MqDevicePairMessage.class);
            if (deviceConfigMessage != null && deviceConfigMessage.getMac() != null) {
                DataManager.getInstance().asyncOperate(deviceConfigMessage, new Function<MqDevicePairMessage, Object>() {//更新子类列表
                    @Override
                    public Object apply(MqDevicePairMessage deviceConfigMessage) {
                        DataManager.getInstance().saveChildInDevice(deviceConfigMessage.getDevices(), deviceConfigMessage.getMac());
                        return Boolean.TRUE;
                    }
                });
                // The listener gets didDeviceUpdate once the device list call ends, on either
                // success or error, so the call is only a refresh attempt.
                Api.getInstance().deviceListWithSlaves(DataManager.getInstance().getAccessToken())//同步主设备网络
                        .success(new Consumer<ArrayList<Device>>() {
                            @Override
                            public void accept(ArrayList<Device> devices) {
                                sdkListener.didDeviceUpdate(deviceConfigMessage.getMac(),  deviceConfigMessage.getDeviceType());
                            }
                        })
                        .error(new Consumer<ApiException>() {
                            @Override
                            public void accept(ApiException e) {
                                sdkListener.didDeviceUpdate(deviceConfigMessage.getMac(), deviceConfigMessage.getDeviceType());
                            }
                        })
                        .subscribe();
            }
        } else if ("P014".equals(message.getMsgType())) {//设备绑定状态上报
            // The bound device's mac and type are handed to UdpManager; nothing is reported to the
            // listener.
            MqDeviceBindMessage deviceBindMessage = (MqDeviceBindMessage) JSONUtils.fromJson(message.getContent(), MqDeviceBindMessage.class);
            if (deviceBindMessage != null) {
                UdpManager.getInstance().setAPNetDeviceInfo(deviceBindMessage.getMac(), deviceBindMessage.getDeviceType());
            }
        } else if ("P026".equals(message.getMsgType())) {//空中升级百分比
            // Progress is forwarded as reported, with a null error argument.
            MqDeviceProgressMessage deviceProgressMessage = JSONUtils.fromJson(message.getContent(), MqDeviceProgressMessage.class);
            if (deviceProgressMessage != null) {
                sdkListener.didDeviceVersionUpdateProgress(null, deviceProgressMessage.getMac(), deviceProgressMessage.getDeviceType(),
                        deviceProgressMessage.getRateValue());
            }
        } else if ("P029".equals(message.getMsgType())) {//固件检查上报
            // Forwards the reported firmware version and sign code to the listener without
            // touching the cache.
            MqDeviceInfoMessage deviceInfoMessage = JSONUtils.fromJson(message.getContent(), MqDeviceInfoMessage.class);
            if (deviceInfoMessage != null) {
                sdkListener.didDeviceUpdateMsgReceive(deviceInfoMessage.getMac(), deviceInfoMessage.getDeviceType(),
                        deviceInfoMessage.getFwVersion(), deviceInfoMessage.getDeviceSignCode());
            }
        } else if ("P015".equals(message.getMsgType())) {
            // 不处理
        } else if ("P801".equals(message.getMsgType())) { //消息上报
            // Forwarded to the listener as the parsed object without further processing.
            MqMsgMessage mqMsgMessage = (MqMsgMessage) JSONUtils.fromJson(message.getContent(), MqMsgMessage.class);
            if (mqMsgMessage != null) {
                sdkListener.msgReceive(mqMsgMessage);
            }
        }
    }


    /**
     * One-shot task scheduled on the polling Timer; each run spends pairedDelay out of the
     * remaining timeout before polling again.
     */
    public class DevicePairDeviceInfoPollingTask extends TimerTask {

        @Override
        public void run() {
            // The first run has pairedDelay 0, then each retry 2000: 10000, 8000, 6000, 4000, 2000
            // poll and the sixth run reaches 0 and reports failure, so at most five requests are
            // made.
            pairedTimeOut -= pairedDelay;
            // On timeout the failure carries the last API error recorded by pollingDeviceInfo.
            if (pairedTimeOut <= 0) {//超时时间到
                sdkListener.didDevicePair(false, ApiException.error(paireddApiException),
                        pairedDeviceActionAckMessage.getMac(), pairedDeviceActionAckMessage.getDeviceType(),
                        pairedDeviceForPollingInfo);
                stopDeviceInfoPolling();
            } else {
                pollingDeviceInfo();
            }

        }

        private DevicePairDeviceInfoPollingTask() {}
    }


    private static final int DEVICE_PAIR_TIME_OUT = 10;//10s超时
    private static final int DEVICE_PAIR_POLLING_TIMESTEP = 2;//2s轮询一次


    /**
     * Polling timer, created in startDeviceInfoPolling and cancelled and cleared in
     * stopDeviceInfoPolling.
     */
    private Timer scheduledExecutorService;
    /**
     * Only one pairing poll runs at a time; a pair acknowledgement that arrives while one is
     * active is ignored.
     */
    private boolean isStartPolling = false;//是否开始轮询数据
    /**
     * Delay before the next poll, also subtracted from pairedTimeOut on each run; 0 for the first
     * poll, 2000 after an error.
     */
    private int pairedDelay = 0;//第一次请求延时时间 单位毫秒
    /**
     * Remaining pairing budget, counted down by pairedDelay on each run.
     */
    private int pairedTimeOut = DEVICE_PAIR_TIME_OUT * 1000;//超时时间，单位 毫秒，轮询请求超过此时间终止轮询
    /**
     * Last error from the device-info call, passed to the listener if the timeout is reached.
     */
    private ApiException paireddApiException;
    /**
     * Guards the polling timer and all pairing-poll fields, kept apart from clientLock.
     */
    private Object pollingLock = new Object();
    /**
     * Child device from the acknowledgement; it is what is reported in didDevicePair, not the
     * device the API returns.
     */
    private Device pairedDeviceForPollingInfo;
    private MqDeviceActionAckMessage pairedDeviceActionAckMessage;

    /**
     * Called from connect failures; reuses the running cycle's timer, or starts a new cycle with
     * this delay if the cycle was stopped meanwhile.
     */
    private void rescheduleReconnectCycle(int reconnectDelay) {
        synchronized (clientLock) {
            // Scheduling on the current timer keeps isReconnecting true and the cycle unbroken
            // between attempts.
            if (reconnectTimer != null) {
                reconnectTimer.schedule(new ReconnectTask(), reconnectDelay);
                Logger.i("Mqtt reconnect after %d ms", reconnectDelay);
            } else {
                // Stores the delay in the static field because startReconnectCycle reads its first
                // delay from there.
                MQManager.reconnectDelay = reconnectDelay;
                startReconnectCycle();
            }
        }
    }

    /**
     * Does nothing once polling has been stopped, because stopDeviceInfoPolling clears both
     * pairing fields.
     */
    private void reschedulePairedDeviceInfoPolling(int delay) {
        synchronized (pollingLock) {
            // Checked under pollingLock so a stop running on another thread cannot clear the
            // fields halfway through.
            if (pairedDeviceForPollingInfo != null && pairedDeviceActionAckMessage != null) {
                if (scheduledExecutorService != null) {
                    scheduledExecutorService.schedule(new DevicePairDeviceInfoPollingTask(),
                            delay);
                } else {
                    pairedDelay = delay;
                    startDeviceInfoPolling(pairedDeviceForPollingInfo, pairedDeviceActionAckMessage);
                }
            }
        }
    }

    /**
     * Starts at most one cycle; the first attempt runs after the current reconnectDelay, 1000 ms
     * after a stop.
     */
    private void startReconnectCycle() {
        synchronized (clientLock) {
            // While a cycle is running this returns, so repeated connection losses do not stack
            // timers.
            if (!isReconnecting) {
                isReconnecting = true;
                reconnectTimer = new Timer();
                reconnectTimer.schedule(new ReconnectTask(), reconnectDelay);
                Logger.i("Start mqtt reconnect cycle");
            }
        }
    }

    /**
     * Called on every successful connect and on disConnect; it ends retries and brings the backoff
     * back to its starting value.
     */
    public void stopReconnectCycle() {
        synchronized (clientLock) {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
            // Resetting here means the next cycle waits 1000 ms before its first attempt, whatever
            // delay the last cycle reached.
            reconnectDelay = 1000;
            isReconnecting = false;
            Logger.i("Stop mqtt reconnect cycle");
        }
    }


    /**
     * Merges one array-valued field into the cached data map in place; a null value leaves the
     * cached value as it is.
     */
    private void dealWithMutableJsonArrayData(
            LinkedHashMap<String, Object> caches, String key, Object value, String updateKey) {
        if (value != null) {
            Object oldValues = caches.get(key);
            // With nothing cached for the key the incoming value is stored unchanged, without
            // going through the merge.
            if (oldValues == null) {
                caches.put(key, value);
            } else {
                try {
                    // A cached value that is not a list is treated as empty, so the result holds
                    // only the incoming entries whose action type keeps them.
                    ArrayList<LinkedTreeMap<String, Object>> oldValuesArray = oldValues instanceof ArrayList ?
                            (ArrayList) oldValues : new ArrayList<LinkedTreeMap<String, Object>>();
                    // An incoming value that is not a list makes this cast fail; the exception is
                    // printed and the cached value stays untouched.
                    ArrayList<LinkedTreeMap<String, Object>> newValuesArray = (ArrayList) value;
                    ArrayList<LinkedTreeMap<String, Object>> finalValues = mergeJsonArray(
                            oldValuesArray, newValuesArray, updateKey);
                    caches.put(key, finalValues);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keys each entry by the value of updateKey; old entries lacking that key are dropped, and the
     * result follows HashMap order, not the input order.
     */
    private ArrayList<LinkedTreeMap<String, Object>> mergeJsonArray(
            ArrayList<LinkedTreeMap<String, Object>> oldValues,
            ArrayList<LinkedTreeMap<String, Object>> newValues, String updateKey) {
        // For example, old entries with id 1 and 2 and new entries id 2 with actionType 3 and id 3
        // with actionType 0 leave ids 1 and 3.
        Map<Object, LinkedTreeMap<String, Object>> groupValues = new HashMap<>();
        for (LinkedTreeMap<String, Object> oldValue : oldValues) {
            if (oldValue.containsKey(updateKey)) {
                groupValues.put(oldValue.get(updateKey), oldValue);
            }
        }

        for (LinkedTreeMap<String, Object> newValue : newValues) {
            // Incoming entries need both actionType and the primary key; any other entry is
            // ignored.
            if (newValue.containsKey("actionType") && newValue.containsKey(updateKey)) {
                String actionTypeValue = newValue.get("actionType").toString();
                double actionType = -1;
                try {
                    // Parsed as a double because Gson reads JSON numbers as Double, whose string
                    // form is like 1.0; text that does not parse leaves -1 and the entry is
                    // skipped.
                    actionType = Double.parseDouble(actionTypeValue);
                } catch (NumberFormatException e) {
                    Logger.w("mergeJsonArray , Unknow  actionType , %s", JSONUtils.toJson(newValue));
                }
                // An actionType that is itself -1 is treated the same as an unparsable one and
                // skipped.
                if (actionType != -1) {
                    // Action types 0, 1 and 2 insert or replace the entry with the same key; any
                    // other number removes it.
                    if (actionType == 0d || actionType == 2d || actionType == 1d) {
                        groupValues.put(newValue.get(updateKey), newValue);
                    } else {
                        groupValues.remove(newValue.get(updateKey));
                    }
                }
            }
        }

        // Only the surviving grouped entries are returned; the caller stores this list in place of
        // the old one.
        ArrayList<LinkedTreeMap<String, Object>> finalValues = new ArrayList<>();
        for (LinkedTreeMap<String, Object> value : groupValues.values()) {
            finalValues.add(value);
        }
        return finalValues;
    }

    /**
     * Runs one device-info request for the pending child; success ends polling, failure schedules
     * another try 2000 ms later.
     */
    private void pollingDeviceInfo() {
        if (pairedDeviceForPollingInfo != null && pairedDeviceActionAckMessage != null) {
            Api.getInstance().getDeviceInfo(DataManager.getInstance().getAccessToken(),
                    pairedDeviceForPollingInfo.getMac(), pairedDeviceForPollingInfo.getDeviceType())
                    .success(new Consumer<Device>() {
                        @Override
                        public void accept(final Device device) {
                            // The parent is looked up by the mac from the pair acknowledgement,
                            // since the acknowledging device is the one the child joined.
                            final Device parent = DataManager.getInstance()
                                    .getDevice(pairedDeviceActionAckMessage.getMac());
                            if (parent != null) {
                                if (parent.getChilds() == null) {
                                    parent.setChilds(new ArrayList<Device>());
                                }
                                // Uses the Device equality to avoid adding the same child twice,
                                // then saves the parent asynchronously.
                                if (!parent.getChilds().contains(device)) {
                                    parent.getChilds().add(device);
                                }
                                DataManager.getInstance().asyncOperate(parent, new Function<Device, Object>() {
                                    @Override
                                    public Object apply(Device device) {
                                        DataManager.getInstance().saveDevice(device);
                                        return Boolean.TRUE;
                                    }
                                });
                            }
                            // Reported before stopDeviceInfoPolling runs, while the pairing fields
                            // are still set.
                            sdkListener.didDevicePair(true, null,
                                    pairedDeviceActionAckMessage.getMac(),
                                    pairedDeviceActionAckMessage.getDeviceType(),
                                    pairedDeviceForPollingInfo);

                            // Clears the pairing fields and resets delay and timeout so the next
                            // pair acknowledgement can start a new poll.
                            stopDeviceInfoPolling();
                        }
                    })
                    .error(new Consumer<ApiException>() {
                        @Override
                        public void accept(ApiException e) {
                            // Kept so the timeout path can report the last failure.
                            paireddApiException = e;
                            Logger.w("polling device info error:%s", e.toString());
                            // Every retry after the first request waits 2000 ms, and that same
                            // amount is subtracted from the timeout when it runs.
                            pairedDelay = DEVICE_PAIR_POLLING_TIMESTEP * 1000;
                            reschedulePairedDeviceInfoPolling(pairedDelay);
                        }
                    })
                    .subscribe();
        }
    }

    /**
     * The parameters share names with the fields; the this-qualified assignments copy them into
     * the fields that the task and the callbacks read.
     */
    private void startDeviceInfoPolling(Device pairedDeviceForPollingInfo,
                                        MqDeviceActionAckMessage pairedDeviceActionAckMessage) {
        if (pairedDeviceForPollingInfo != null && pairedDeviceActionAckMessage != null) {
            synchronized (pollingLock) {
                // Guards against a second concurrent poll; while one is active the new child and
                // acknowledgement are dropped.
                if (!isStartPolling) {
                    this.pairedDeviceForPollingInfo = pairedDeviceForPollingInfo;
                    this.pairedDeviceActionAckMessage = pairedDeviceActionAckMessage;
                    if (scheduledExecutorService == null) {
                        scheduledExecutorService = new Timer();
                    }
                    // The first poll runs after pairedDelay, which is 0 unless a reschedule set it
                    // before restarting.
                    scheduledExecutorService.schedule(new DevicePairDeviceInfoPollingTask(), pairedDelay);
                    isStartPolling = true;
                    Logger.i("start polling device[%s] info", this.pairedDeviceForPollingInfo.getMac());
                }
            }
        }
    }


    /**
     * Cancels the timer, which drops any scheduled poll, and puts every pairing field back to its
     * initial value.
     */
    private void stopDeviceInfoPolling() {
        synchronized (pollingLock) {
            if (scheduledExecutorService != null) {
                scheduledExecutorService.cancel();
                scheduledExecutorService = null;
            }
            // Back to a first delay of 0 and a full 10000 ms budget.
            pairedDelay = 0;
            pairedTimeOut = DEVICE_PAIR_TIME_OUT * 1000;
            pairedDeviceActionAckMessage = null;
            paireddApiException = null;
            pairedDeviceForPollingInfo = null;
            isStartPolling = false;
            Logger.i("Stop polling device info ");
        }
    }


    /**
     * Subscribes at QoS 0; the result is only logged, and a failed subscription is not retried.
     */
    private void subscribeToTopic() {
        if (mqttAndroidClient != null) {
            try {
                Logger.i("Subscrib begin");
                mqttAndroidClient.subscribe("", 0, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Logger.i("Subscribed!");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable e) {
                        Logger.w("Failed to subscribe");
                    }
                });
            } catch (Exception e) {
                Logger.e("Exception while subscribing");
                e.printStackTrace();
            }
        }
    }


    /**
     * Lets the client hold up to 100 messages published while disconnected; called after each
     * successful connect or reconnect.
     */
    private void setDisconnectedBufferOptions() {
        if (mqttAndroidClient != null) {
            DisconnectedBufferOptions options = new DisconnectedBufferOptions();
            options.setBufferEnabled(true);
            options.setBufferSize(100);
            mqttAndroidClient.setBufferOpts(options);
        }
    }

}
