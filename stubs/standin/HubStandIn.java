/*
 * Stand-in for the hubs and Wi-Fi motors on the LAN, answering on 127.0.0.1, where the manifest's LAN_HOST
 * (SDKConfig.LAN_HOST) points the SDK's fixed LAN addresses. All messages are plain JSON.
 * - UDP 32000, a device's access point (UdpManager): HELLO -> HELLO_ACK, CONFIG_REQ -> CONFIG_ACK, WIFI_SET ->
 *   WIFI_ACK (ret 1), answered by the device set with setApDevice. CONFIG_REQ gives the device its LAN key (KEY)
 *   and puts it on the LAN; the last request a device got is kept for the cloud stand-in (getProvisioning).
 * - UDP 32100, LAN control (MulticastManager/LanControl): GetDeviceList, ReadDevice, WriteDevice, SceneExec -> their
 *   acks, plus a Report for each device a scene changes. Replies go to the sender (the SDK's socket on 32101).
 *   Writes and scenes need the AccessToken the SDK derives from the hub's token (sent in GetDeviceListAck):
 *   AES/ECB/PKCS5 hex of the token under the hub's 16-character LAN key (Utils.generateLanControlAccessToken).
 * A device belongs to the hub whose mac is its mac's first 12 characters (MulticastManager.getMainDeviceToken).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.solmeno.id3.sdk.utils.AESUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HubStandIn {

    public static final int AP_PORT = 32000;
    public static final int DATA_PORT = 32100;

    /** Keys of a scene rule that are not commands (as in Scene.getSceneRuleList). */
    private static final List<String> RULE_FIELDS = Arrays.asList("mac", "deviceType", "deviceAlias", "deviceLogo",
            "deviceOnline", "status", "sceneCode");
    private static final Type MAP = new TypeToken<Map<String, Object>>() {
    }.getType();
    // whole numbers stay whole (50, not 50.0): Long or Double
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private static final Map<String, String> types = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private static final Map<String, String> keys = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, Object>>> scenes = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> provisioning = new LinkedHashMap<>();
    private static String apMac;
    private static String apType;
    // the receiving threads; also the lock of start/stop, which must not hold the class lock that handle() takes
    private static final List<Thread> threads = new ArrayList<>();
    private static DatagramSocket apSocket;
    private static DatagramSocket dataSocket;

    /**
     * Opens both ports; the registry is kept, so the cloud stand-in may fill it before or after.
     */
    public static void start() {
        synchronized (threads) {
            closeSockets();
            apSocket = listen(AP_PORT);
            dataSocket = listen(DATA_PORT);
        }
    }

    /**
     * Closes both ports (their threads end) and forgets all devices, keys, tokens, scenes and provisioning.
     */
    public static void stop() {
        synchronized (threads) {
            closeSockets();
        }
        clear();
    }

    private static synchronized void clear() {
        types.clear();
        devices.clear();
        keys.clear();
        tokens.clear();
        scenes.clear();
        provisioning.clear();
        apMac = null;
        apType = null;
    }

    /** Adds or replaces a device (hub or child) and its data; data may be null. */
    public static synchronized void putDevice(String mac, String deviceType, Map<String, Object> data) {
        mac = mac.toLowerCase();
        types.put(mac, deviceType);
        devices.put(mac, data == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(data));
    }

    /** A copy of the device's data, or null for a device not on the LAN. */
    public static synchronized Map<String, Object> getDevice(String mac) {
        Map<String, Object> data = devices.get(mac.toLowerCase());
        return data == null ? null : new LinkedHashMap<>(data);
    }

    public static synchronized void removeDevice(String mac) {
        mac = mac.toLowerCase();
        types.remove(mac);
        devices.remove(mac);
    }

    /** The 16-character LAN key of a hub (what CONFIG_REQ's KEY sets): the first 16 characters of the owner's access token. */
    public static synchronized void setKey(String hubMac, String key) {
        keys.put(hubMac.toLowerCase(), key);
    }

    /** The rules of a scene as the cloud keeps them (mac, deviceType and command keys), for SceneExec. */
    public static synchronized void putScene(String sceneCode, List<Map<String, Object>> rules) {
        scenes.put(sceneCode, rules);
    }

    /** The device whose access point is open (answers HELLO, CONFIG_REQ, WIFI_SET); a null mac closes it. */
    public static synchronized void setApDevice(String mac, String type) {
        apMac = mac == null ? null : mac.toLowerCase();
        apType = type;
    }

    /**
     * The last CONFIG_REQ or WIFI_SET the device got, as sent (msgType, userAccessToken, KEY, WIFI {ssid,
     * password}, deviceType, timeZone, domainName, ...), or null.
     */
    public static synchronized Map<String, Object> getProvisioning(String mac) {
        return provisioning.get(mac.toLowerCase());
    }

    private static void closeSockets() {
        if (apSocket != null) {
            apSocket.close();
            apSocket = null;
        }
        if (dataSocket != null) {
            dataSocket.close();
            dataSocket = null;
        }
        // a socket blocked in receive is released only when its thread wakes up
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        threads.clear();
    }

    private static DatagramSocket listen(final int port) {
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[65536];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                Map<String, Object> message;
                try {
                    socket.receive(packet);
                    message = GSON.fromJson(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8), MAP);
                } catch (IOException e) {
                    break; // closed by stop()
                } catch (RuntimeException e) {
                    continue; // not JSON, e.g. UdpManager's AES-encrypted DATA_PORT requests (the app sends none)
                }
                if (message != null) {
                    handle(socket, port, packet.getSocketAddress(), message);
                }
            }
        }, "hub-standin-" + port);
        thread.setDaemon(true);
        thread.start();
        threads.add(thread);
        return socket;
    }

    private static synchronized void handle(DatagramSocket socket, int port, SocketAddress from, Map<String, Object> message) {
        String msgType = String.valueOf(message.get("msgType"));
        Object msgId = message.get("msgId");
        if (port == AP_PORT) {
            if (apMac == null) {
                return;
            }
            String ack;
            switch (msgType) {
                case "HELLO":
                    ack = "HELLO_ACK";
                    break;
                case "CONFIG_REQ":
                    ack = "CONFIG_ACK";
                    provisioning.put(apMac, message);
                    keys.put(apMac, (String) message.get("KEY"));
                    if (!devices.containsKey(apMac)) {
                        putDevice(apMac, apType, null);
                    }
                    break;
                case "WIFI_SET":
                    ack = "WIFI_ACK";
                    provisioning.put(apMac, message);
                    break;
                default:
                    return;
            }
            Map<String, Object> device = new LinkedHashMap<>();
            device.put("mac", apMac);
            device.put("type", apType);
            Map<String, Object> reply = message(ack, null);
            reply.put("ret", 1);
            reply.put("device", device);
            send(socket, from, reply);
            return;
        }
        String mac = message.get("mac") instanceof String ? ((String) message.get("mac")).toLowerCase() : null;
        switch (msgType) {
            case "GetDeviceList":
                Map<String, List<Map<String, Object>>> hubs = new LinkedHashMap<>();
                for (Map.Entry<String, String> entry : types.entrySet()) {
                    Map<String, Object> device = new LinkedHashMap<>();
                    device.put("mac", entry.getKey());
                    device.put("deviceType", entry.getValue());
                    hubs.computeIfAbsent(hubOf(entry.getKey()), hub -> new ArrayList<>()).add(device);
                }
                for (Map.Entry<String, List<Map<String, Object>>> hub : hubs.entrySet()) {
                    Map<String, Object> reply = message("GetDeviceListAck", msgId);
                    reply.put("mac", hub.getKey());
                    reply.put("deviceType", types.get(hub.getKey()));
                    reply.put("token", tokenOf(hub.getKey()));
                    reply.put("data", hub.getValue());
                    send(socket, from, reply);
                }
                break;
            case "ReadDevice":
                if (devices.containsKey(mac)) {
                    send(socket, from, state("ReadDeviceAck", msgId, mac));
                }
                break;
            case "WriteDevice":
                if (devices.containsKey(mac) && message.get("data") instanceof Map
                        && authorized(hubOf(mac), message.get("AccessToken"))) {
                    for (Map.Entry<?, ?> command : ((Map<?, ?>) message.get("data")).entrySet()) {
                        devices.get(mac).put((String) command.getKey(), command.getValue());
                    }
                    send(socket, from, state("WriteDeviceAck", msgId, mac));
                }
                break;
            case "SceneExec":
                Object sceneCode = message.get("data") instanceof Map ? ((Map<?, ?>) message.get("data")).get("sceneCode") : null;
                List<Map<String, Object>> rules = scenes.get(sceneCode);
                if (rules == null) {
                    return;
                }
                boolean executed = false;
                for (Map<String, Object> rule : rules) {
                    String ruleMac = rule.get("mac") instanceof String ? ((String) rule.get("mac")).toLowerCase() : null;
                    // each hub runs the rules of its own devices, if the token is its own
                    if (!devices.containsKey(ruleMac) || !authorized(hubOf(ruleMac), message.get("AccessToken"))) {
                        continue;
                    }
                    for (Map.Entry<String, Object> command : rule.entrySet()) {
                        if (!RULE_FIELDS.contains(command.getKey())) {
                            devices.get(ruleMac).put(command.getKey(), command.getValue());
                        }
                    }
                    send(socket, from, state("Report", null, ruleMac));
                    executed = true;
                }
                if (executed) {
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("sceneCode", sceneCode);
                    Map<String, Object> reply = message("SceneExecAck", msgId);
                    reply.put("data", data);
                    send(socket, from, reply);
                }
                break;
            default:
                break;
        }
    }

    private static String hubOf(String mac) {
        return mac.length() > 12 ? mac.substring(0, 12) : mac;
    }

    private static String tokenOf(String hubMac) {
        return tokens.computeIfAbsent(hubMac, hub -> UUID.randomUUID().toString().replace("-", ""));
    }

    private static boolean authorized(String hubMac, Object accessToken) {
        String key = keys.get(hubMac);
        if (key == null || !(accessToken instanceof String)) {
            return false;
        }
        try {
            byte[] token = AESUtils.decryptHexStringAES((String) accessToken, key.getBytes(StandardCharsets.UTF_8));
            return tokenOf(hubMac).equals(new String(token, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, Object> message(String msgType, Object msgId) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("msgType", msgType);
        if (msgId != null) {
            message.put("msgId", msgId);
        }
        return message;
    }

    private static Map<String, Object> state(String msgType, Object msgId, String mac) {
        Map<String, Object> message = message(msgType, msgId);
        message.put("mac", mac);
        message.put("deviceType", types.get(mac));
        message.put("data", devices.get(mac));
        return message;
    }

    private static void send(DatagramSocket socket, SocketAddress to, Map<String, Object> message) {
        byte[] bytes = GSON.toJson(message).getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException e) {
            // the SDK's socket is gone; a hub does not retry
        }
    }
}
