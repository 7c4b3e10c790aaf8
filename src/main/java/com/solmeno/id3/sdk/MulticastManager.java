/*
 * Runs a LAN UDP link to devices over multicast, or to SDKConfig.LAN_HOST when it is set. start
 * opens a MulticastSocket in a pool task, which then queues a receive loop, a JSON consumer loop
 * and a send loop on the same three-thread pool; these share the socket, the isStart flag and two
 * bounded queues. Received datagrams become UTF-8 strings, are parsed and dispatched by msgType to
 * handlers that update Device records through DataManager, cache hub tokens and post SDKListener
 * callbacks. Outgoing strings are queued as Pack objects and repeated until their count runs out
 * or an ack with the same msgId arrives. init must run before start.
 */
package com.solmeno.id3.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.solmeno.id3.sdk.utils.Utils;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import io.reactivex.functions.Function;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组播处理
 */
class MulticastManager {
    private static MulticastManager instance;
    private Context context;

    public static MulticastManager getInstance() {
        if (instance == null) {
            synchronized (MulticastManager.class) {
                if (instance == null) {
                    instance = new MulticastManager();
                }
            }
        }
        return instance;
    }

    private MulticastManager() {

    }

    /**
     * Must run before start. The context is needed to take the Wi-Fi multicast lock. The Handler
     * created here is bound to the looper of the calling thread, and every listener callback is
     * posted to it.
     */
    public void init(Context context) {
        this.context = context;
        this.mainHandler = new Handler();
    }

    public void setSDKListener(SDKListener sdkListener) {
        this.sdkListener = sdkListener;
    }

    /**
     * 释放,断开与组播组的连接,关闭scoket等等
     * 此处为静默释放,不抛出异常
     */
    public void release() {
        // isStart is cleared first so that closing the socket, which makes the blocked receive
        // call throw, does not trigger the restart path in the receive and send loops. Any
        // leaveGroup failure is ignored so the close and the rest of the teardown still run.
        synchronized (monitor) {
            isStart = false;
            if (multicastSocket != null) {
                try {
                    //离组
                    multicastSocket.leaveGroup(broadcastAddress);
                } catch (Exception ignored) {

                }
                multicastSocket.close();
                multicastSocket = null;
            }
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            // cancel(true) interrupts the loops blocked in take() so they exit. tasks is then
            // emptied so a later start collects only fresh futures.
            for (Future future : tasks) {
                future.cancel(true);
            }
            tasks.clear();

            if (threadBool != null) {
                // After shutdown the pool accepts no tasks; start, receive, send and consumData
                // each create a new pool when they find it shut down.
                threadBool.shutdown();
            }
            receiveQueue.clear();
            sendQueue.clear();
            releaseMulticastLock();
        }
    }

    /**
     * 开始
     * 创建队列,新启动任务
     */
    public void start() {
        // Checking and setting isStart under monitor makes repeat calls do nothing while running.
        // The flag is set before the socket exists, and the task clears it again on failure so a
        // later call can retry.
        synchronized (monitor) {
            if (!isStart) {
                isStart = true;
                // Closes a socket left from a previous run, as after an automatic restart, before
                // a new socket binds the same port.
                if (multicastSocket != null && !multicastSocket.isClosed()) {
                    multicastSocket.close();
                }
                if (threadBool == null || threadBool.isShutdown()) {
                    // Three threads serve four tasks: this setup task, then the receive, consume
                    // and send loops. The send loop waits in the pool queue until this task
                    // returns and frees its thread.
                    threadBool = Executors.newFixedThreadPool(3);
                }
                Future future = threadBool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //获取组播锁,接收多播数据时需要
                            acquireMulticastLock();
                            // Binds the local port on all addresses; device replies arrive here
                            // while outgoing datagrams go to targetPort.
                            InetSocketAddress inetSocketAddress = new InetSocketAddress(bindPort);
                            multicastSocket = new MulticastSocket(inetSocketAddress);
                            //广播
                            multicastSocket.setBroadcast(true);
                            //生存周期
                            multicastSocket.setTimeToLive(5);
                            NetworkInterface wiFiNetworkInterface = Utils.getWiFiNetworkInterface();
                            if (wiFiNetworkInterface != null) {
                                multicastSocket.setNetworkInterface(wiFiNetworkInterface);
                            }
                            // When LAN_HOST is set the group is not joined, and the send loop
                            // targets that host instead of the group.
                            broadcastAddress = InetAddress.getByName(multicastGroup);
                            //加入群组
                            if (SDKConfig.LAN_HOST == null) multicastSocket.joinGroup(broadcastAddress);
                            //false 为开启回路( loopback ) –> 即捆绑的套接字可以发送或者接收数据报
                            multicastSocket.setLoopbackMode(false);
                            isStart = true;
                            // receive also submits the consumer loop, so the receive, consume and
                            // send loops are queued in that order.
                            receive();
                            send();
                            Logger.t(TAG).i(" multicast start ok ! interface = %s, bind port = %d, group = %s", wiFiNetworkInterface, bindPort, multicastGroup);
                        } catch (Exception e) {
                            // Any failure in setup, including taking the lock, binding or joining
                            // the group, is only logged; clearing isStart lets a later start call
                            // retry.
                            Logger.t(TAG).e("start : %s", e.toString());
                            //失败设置为false
                            isStart = false;
                        }
                    }
                });
                // Kept so release can cancel this task.
                tasks.add(future);
            }
        }
    }


    public void send(String data) {
        // Uses the default repeat count, read from LanControl.
        send(data, PACK_SEND_COUNT);
    }

    /**
     * 发送数据服务,入队
     *
     * @param data      数据
     * @param sendCount 发送次数
     */
    public void send(String data, int sendCount) {
        // Null or empty data is dropped. offer also drops the pack without error when 50 packs are
        // already queued.
        if (!TextUtils.isEmpty(data)) {
            sendQueue.offer(new Pack(sendCount, data));
        }
    }

    /**
     * 接收数据服务
     */
    private void receive() {
        synchronized (monitor) {
            if (threadBool == null || threadBool.isShutdown()) {
                threadBool = Executors.newFixedThreadPool(3);
            }
            Future future = threadBool.submit(new Runnable() {
                @Override
                public void run() {
                    // One 100 KB buffer is reused for every datagram. Each message is copied out
                    // at its received length before the next receive overwrites the buffer.
                    byte[] buf = new byte[1024 * 100];
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    try {
                        // Loops until release sets the socket to null. A closed socket makes
                        // receive throw, which ends the loop through the catch.
                        while (multicastSocket != null) {
                            multicastSocket.receive(dp);
                            byte[] param = new byte[dp.getLength()];
                            System.arraycopy(buf, 0, param, 0, dp.getLength());
                            String data = new String(param, 0, dp.getLength(), "utf-8");
                            // put blocks while 100 strings are waiting, so a slow consumer stalls
                            // reception rather than dropping data.
                            receiveQueue.put(data);
                            Logger.t(TAG).d("receive : %s", data);
                        }
                    } catch (Exception e) {
                        // Only an IOException while still started leads to a restart. After one
                        // second isStart is cleared so start() passes its guard, closes the socket
                        // and sets everything up again. After release the flag is already false,
                        // so the error is just logged and the loop ends.
                        if ((e instanceof IOException) && isStart) {
                            Logger.t(TAG).w("receive data error");
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ignored) {
                            }
                            isStart = false;
                            start();
                        }
                        Logger.t(TAG).w("receive error : %s", e);
                    }
                }
            });
            tasks.add(future);
        }
        //从队列里取json数据,消费数据
        consumData();
    }


    /**
     * 发送数据服务
     */
    private void send() {
        synchronized (monitor) {
            if (threadBool == null || threadBool.isShutdown()) {
                threadBool = Executors.newFixedThreadPool(3);
            }
            Future future = threadBool.submit(new Runnable() {
                @Override
                public void run() {
                    // The target is fixed once per loop run: LAN_HOST when set, otherwise the
                    // multicast group, always on targetPort.
                    InetSocketAddress socketAddress = new InetSocketAddress(SDKConfig.LAN_HOST != null ? SDKConfig.LAN_HOST : multicastGroup, targetPort);
                    byte[] param = null;
                    DatagramPacket dp = null;
                    try {
                        while (multicastSocket != null) {
                            // Blocks until a pack is queued. An interrupt from release throws here
                            // and ends the loop.
                            Pack pack = sendQueue.take();
                            if (pack != null && !TextUtils.isEmpty(pack.jsonData)) {
                                param = pack.jsonData.getBytes("utf-8");
                                dp = new DatagramPacket(param, param.length, socketAddress);
                                // Each pack must hold a JSON object. A parse failure throws
                                // JSONException, which is not an IOException, so the loop ends
                                // without restarting.
                                JSONObject jsonObject = new JSONObject(pack.jsonData);
                                String msgId = jsonObject.optString("msgId");
                                //设置发送ID,在收到此ID的回应消息时停止循环发送
                                if (!TextUtils.isEmpty(msgId)) {
                                    // Only one msgId is awaited at a time, and a newer pack with a
                                    // msgId replaces it. A pack without a msgId leaves the awaited
                                    // value unchanged.
                                    sendReference.set(msgId);
                                }
                                // Example: with sendCount 3, suppose the matching ack arrives
                                // during the first sleep. After that sleep sendReference is null,
                                // so the loop breaks after one datagram. Packs without a msgId are
                                // always sent sendCount times, each send followed by a
                                // PACK_SEND_SPAN_TIME millisecond sleep.
                                for (int i = 0; i < pack.sendCount; i++) {
                                    multicastSocket.send(dp);
                                    Thread.sleep(PACK_SEND_SPAN_TIME);
                                    //判断是否发送完成
                                    if (!TextUtils.isEmpty(msgId) && sendReference.get() == null) {
                                        break;
                                    }
                                }
                                Logger.t(TAG).d("send : %s", pack.jsonData);
                            }
                        }
                    } catch (Exception e) {
                        // Same restart rule as the receive loop: only an IOException while still
                        // started restarts the link.
                        if ((e instanceof IOException) && isStart) {
                            Logger.t(TAG).w("send data error");
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ignored) {
                            }
                            isStart = false;
                            start();
                        }
                        Logger.t(TAG).w("send %s", e);
                    }
                }
            });
            tasks.add(future);
        }
    }

    /**
     * 消费recvQueue数据
     */
    private void consumData() {
        synchronized (monitor) {
            if (threadBool == null || threadBool.isShutdown()) {
                threadBool = Executors.newFixedThreadPool(3);
            }
            Future future = threadBool.submit(new Runnable() {
                @Override
                public void run() {
                    // Runs until isStart is false. Errors for each message, including malformed
                    // JSON, are caught and logged, so one bad datagram does not stop consumption.
                    // After release interrupts take, the exception is logged and the cleared flag
                    // ends the loop.
                    while (isStart) {
                        try {
                            //阻塞可中断式
                            String data = receiveQueue.take();
                            if (!TextUtils.isEmpty(data)) {
                                JSONObject jsonObject = new JSONObject(data);
                                dealWithData(jsonObject);
                            }
                        } catch (Exception e) {
                            Logger.t(TAG).w("consumData error :%s ", e);
                        }
                    }
                }
            });
            tasks.add(future);
        }
    }

    /**
     * 处理json数据
     * 处理MsgType消息类型:
     * 1. 设备报文汇报消息:Report
     * 2. 心跳包消息: Heartbeat
     * 3. 读命令响应消息: ReadDeviceAck
     * 4. 写命令响应消息: WriteDeviceAck
     * 5. 子设备列表响应消息: GetDeviceListAck
     * 6. 场景执行响应消息: SceneExecAck
     *
     * @param json
     */
    private void dealWithData(JSONObject json) {
        if (json == null) {
            return;
        }
        String msgType = json.optString("msgType");
        String msgId = json.optString("msgId");
        // optString returns "" for a missing key, so a message without msgType matches no case and
        // is ignored, as is any unknown type.
        switch (msgType) {
            case "Heartbeat"://心跳
                heartBeat(json);
                break;
            case "Report"://报文汇报
                report(json);
                break;
            case "ReadDeviceAck"://读命令包
                // Clears the awaited id only when it matches, which stops the send loop repeating
                // that pack. Heartbeat, Report and GetDeviceListAck never clear it.
                if (!TextUtils.isEmpty(msgId) && msgId.equals(sendReference.get())) {
                    sendReference.set(null);
                }
                readDeviceAck(json);
                break;
            case "WriteDeviceAck"://写命令包
                if (!TextUtils.isEmpty(msgId) && msgId.equals(sendReference.get())) {
                    sendReference.set(null);
                }
                writeDeviceAck(json);
                break;
            case "GetDeviceListAck"://子列列表消息
                deviceListAck(json);
                break;
            case "SceneExecAck"://场景消息
                if (!TextUtils.isEmpty(msgId) && msgId.equals(sendReference.get())) {
                    sendReference.set(null);
                }
                sceneExecAck(json);
                break;
        }
    }

    private void sceneExecAck(JSONObject json) {
    }

    private void deviceListAck(JSONObject json) {
        if (json == null) {
            return;
        }
        //主设备mac
        String mac = json.optString("mac");
        //主设备token
        String token = json.optString("token");
        if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(token)) {
            // Tokens are keyed by the lowercased hub mac, which is the form getMainDeviceToken
            // looks up.
            tokenMap.put(mac.toLowerCase(), token);
        }
        JSONArray jsonArray = json.optJSONArray("data");
        if (jsonArray != null) {
            ArrayList<Device> devices = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject device = jsonArray.optJSONObject(i);
                if (device != null) {
                    final String deviceMac = device.optString("mac");
                    final String deviceType = device.optString("deviceType");
                    if (!TextUtils.isEmpty(deviceMac)) {
                        // Reuses the stored device when one exists so its saved data is kept;
                        // otherwise a new Device holding only the mac is built.
                        Device d = DataManager.getInstance().getDevice(deviceMac);
                        if (d == null) {
                            d = new Device();
                            d.setMac(deviceMac);
                        }
                        d.setDeviceOnline(1);
                        if (!TextUtils.isEmpty(deviceType)) {
                            d.setDeviceType(deviceType);
                        }
                        // The hub's own entry is saved synchronously, while child entries are not
                        // saved here. Every entry, the hub included, produces a didDeviceOnline
                        // callback.
                        if (!mac.equalsIgnoreCase(deviceMac)) {
                            devices.add(d);
                        } else {
                            //如果是主设备,则存库
                            DataManager.getInstance().saveDevice(d);
                        }

                        if (sdkListener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sdkListener.didDeviceOnline(deviceMac, deviceType);
                                }
                            });
                        }
                    }
                }
            }
        }
    }


    /**
     * 处理读命令响应消息
     * 更新设备data数据,然后通知UI界面更新
     *
     * @param json
     */
    private void readDeviceAck(JSONObject json) {
        if (json == null) {
            return;
        }
        String mac = json.optString("mac");
        String deviceType = json.optString("deviceType");
        // A message without a mac is ignored.
        if (!TextUtils.isEmpty(mac)) {
            Device d = DataManager.getInstance().getDevice(mac);
            if (d == null) {
                d = new Device();
                d.setMac(mac);
            }
            d.setDeviceOnline(1);
            if (!TextUtils.isEmpty(deviceType)) {
                d.setDeviceType(deviceType);
            }
            String data = json.optString("data");
            // true routes the merged result to didDeviceStatusReceive rather than
            // didDeviceDataReceive.
            doDeviceState(data, mac, deviceType, d, true);
        }
    }

    /**
     * 收到心跳包数据
     *
     * @param json
     */
    private void heartBeat(JSONObject json) {
        if (json == null) {
            return;
        }
        String mac = json.optString("mac");
        String deviceType = json.optString("deviceType");
        String token = json.optString("token");
        // Both mac and token are required. A heartbeat lacking either is ignored entirely,
        // including its data.
        if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(token)) {
            tokenMap.put(mac.toLowerCase(), token);
            Device d = DataManager.getInstance().getDevice(mac);
            if (d == null) {
                d = new Device();
                d.setMac(mac);
            }
            d.setDeviceOnline(1);
            if (!TextUtils.isEmpty(deviceType)) {
                d.setDeviceType(deviceType);
            }
            //取出data数据
            String data = json.optString("data");
            // false routes the result to didDeviceDataReceive.
            doDeviceState(data, mac, deviceType, d, false);
        }
    }

    /**
     * Merges the incoming data object into the device's stored JSON, saves the device, and reports
     * only the incoming keys as commands.
     */
    private void doDeviceState(String data, final String mac, final String deviceType, Device d, final boolean isAck) {
        final ArrayList<Cmd.DataCmd<Object>> dataCmds = new ArrayList<>();
        LinkedHashMap<String, Object> map = JSONUtils.fromJson(data, new TypeToken<LinkedHashMap<String, Object>>() {
        }.getType());
        //取出旧数据
        LinkedHashMap<String, Object> dMap = JSONUtils.fromJson(d.getDeviceData(), new TypeToken<LinkedHashMap<String, Object>>() {
        }.getType());
        // When either parse yields null an empty map is used. An empty message then still saves
        // the device and posts a callback with an empty command list.
        if (dMap == null) {
            dMap = new LinkedHashMap<>();
        }
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        // Example: stored a=1, b=2 with incoming b=5, c=7 gives stored a=1, b=5, c=7, and commands
        // for b and c only. LinkedHashMap keeps the old key order and appends new keys.
        for (Map.Entry<String, Object> next : map.entrySet()) {
            //  更新原先的数据
            dMap.put(next.getKey(), next.getValue());
            //构建Cmd数据
            Cmd.DataCmd<Object> dataCmd = Cmd.Factory.createCmd(next.getKey(), next.getValue());
            dataCmds.add(dataCmd);
        }
        // The merged JSON is set on the device before the asynchronous save, so the save writes
        // the merged data.
        d.setDeviceData(JSONUtils.toJson(dMap));
        //异步存入数据库中,存库操作,扔到另外的一个线程
        DataManager.getInstance().asyncOperate(d, new Function<Device, Object>() {
            @Override
            public Object apply(Device device) throws Exception {
                DataManager.getInstance().saveDevice(device);
                return true;
            }
        });

        //回调UI界面处理数据
        if (sdkListener != null) {
            //延时0.1秒处理
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 100 ms later on the init Handler's thread. mac, deviceType and the
                    // per-call dataCmds list are captured, so later messages do not change what
                    // this callback receives.
                    if (isAck) {
                        sdkListener.didDeviceStatusReceive(mac, deviceType, dataCmds);
                    } else {
                        sdkListener.didDeviceDataReceive(mac, deviceType, dataCmds);
                    }
                }
            }, 100);

        }
    }

    //处理写命令响应消息,同读命令响应消息处理
    private void writeDeviceAck(JSONObject json) {
        // Write acks use the same merge and status callback as read acks.
        readDeviceAck(json);
    }

    /**
     * 报文汇报信息:
     * 更新设备data数据,然后通知UI界面
     *
     * @param json
     */
    private void report(JSONObject json) {
        if (json == null) {
            return;
        }
        String mac = json.optString("mac");
        String deviceType = json.optString("deviceType");
        if (!TextUtils.isEmpty(mac)) {
            // Unlike the ack and heartbeat handlers, a report does not mark the device online.
            Device d = DataManager.getInstance().getDevice(mac);
            if (d == null) {
                d = new Device();
                d.setMac(mac);
            }
            if (!TextUtils.isEmpty(deviceType)) {
                d.setDeviceType(deviceType);
            }
            String data = json.optString("data");
            //处理数据
            doDeviceState(data, mac, deviceType, d, false);
        }
    }

    public String getMainDeviceToken(String mac) {
        // mac must have at least 12 characters, or substring throws
        // StringIndexOutOfBoundsException. Only the first 12, lowercased, form the key, so any mac
        // sharing them gets the same token. Returns null when no token is cached.
        String substring = mac.substring(0, 12).toLowerCase();
        return !TextUtils.isEmpty(substring) ? tokenMap.get(substring) : null;
    }

    //获取多播锁
    private void acquireMulticastLock() {
        // Without a context from init, or without a WifiManager, no lock is taken and setup goes
        // on.
        if (context != null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                //允许wifi发送或接收广播数据包
                synchronized (multicastMonitor) {
                    // The flag makes repeated starts, automatic restarts included, skip
                    // re-acquiring. Only releaseMulticastLock clears it.
                    if (isAlreadyMulticastAcquired) {
                        return;
                    }
                    if (multicastLock == null) {
                        multicastLock = wm.createMulticastLock(wifiMulticastLockTag);
                        // The lock is not reference-counted, so one release call frees it however
                        // many times acquire ran.
                        multicastLock.setReferenceCounted(false);
                    }
                    if (!multicastLock.isHeld()) {
                        multicastLock.acquire();
                        Logger.t(TAG).i("MulticastLock acquired");
                    }
                    isAlreadyMulticastAcquired = true;
                }
            }
        }
    }

    //释放多播锁
    private void releaseMulticastLock() {
        synchronized (multicastMonitor) {
            if (multicastLock != null) {
                // The lock object is dropped so the next acquire creates a new one.
                multicastLock.release();
                multicastLock = null;
            }
            isAlreadyMulticastAcquired = false;
            Logger.t(TAG).i("multicastLock & wifiLock release");
        }
    }

    //发送次数与发送间隔
    private static int PACK_SEND_COUNT = LanControl.getPackSendCount();
    /**
     * Both values are read once, when this class is initialised.
     */
    private static int PACK_SEND_SPAN_TIME = LanControl.getPackSendSpanTime();

    //组播数据的发送IP
    private static final String multicastGroup = "238.0.0.18";
    //绑定的端口
    private static final int bindPort = 32101;
    //数据发送的目标端口
    private static final int targetPort = 32100;
    private static final String wifiMulticastLockTag = "conn.multicast.tag";
    /**
     * Read by the pool loops to decide whether to keep running or restart. Written by start,
     * release and the loops' error paths.
     */
    private boolean isStart = false;
    private static final String TAG = "multicast";
    //线程同步锁
    private Object monitor = new Object();
    //组播锁同步锁
    private Object multicastMonitor = new Object();
    //防止重复调用acquireMulticastLock
    private boolean isAlreadyMulticastAcquired;
    //接收的Json数据,最大100个数据,防止数据拥塞
    private BlockingQueue<String> receiveQueue = new LinkedBlockingQueue<>(100);
    //发送队列
    private BlockingQueue<Pack> sendQueue = new LinkedBlockingQueue<>(50);
    //当前等待回应的msgId
    private AtomicReference<String> sendReference = new AtomicReference<>();
    //线程池
    private ExecutorService threadBool;
    //主设备token
    private Map<String, String> tokenMap = new ConcurrentHashMap<>();
    //用于停止线程
    private ArrayList<Future> tasks = new ArrayList<>();
    //组播Socket
    private MulticastSocket multicastSocket;
    //组播广播地址
    private InetAddress broadcastAddress;
    //组播锁
    private WifiManager.MulticastLock multicastLock;
    //SDK监听器
    private SDKListener sdkListener;
    //主线程Handler
    private Handler mainHandler;


    /**
     * A queued outgoing message: its JSON text and the maximum number of times to send it.
     */
    public class Pack {
        public Pack(String jsonData) {
            sendCount = PACK_SEND_COUNT;
            this.jsonData = jsonData;
        }

        /**
         * The second assignment wins, so sendCount is the argument. A count of zero or less means
         * the pack is taken from the queue and logged but never sent.
         */
        public Pack(int sendCount, String jsonData) {
            this.sendCount = PACK_SEND_COUNT;
            this.jsonData = jsonData;
            this.sendCount = sendCount;
        }

        public int sendCount;
        public String jsonData;
    }
}
