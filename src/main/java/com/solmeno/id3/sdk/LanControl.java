/*
 * Builds JSON command packets for devices on the local network (discovery, device writes, state
 * reads and scene runs) and hands each one to the shared MulticastManager, which sends it a given
 * number of times, by default 3. Each public entry point has overloads that fill in a time-based
 * message id and the default send count, and every method returns silently on blank required input
 * or on any exception. Write and scene packets carry an access token that getAccessToken derives
 * from the token the device last reported and a device key, and caches per MAC. That cache is
 * shared static state that loadAccessToken fills from app storage and saveAccessToken writes back.
 */
package com.solmeno.id3.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.utils.ContextFileUtils;
import com.solmeno.id3.sdk.utils.Utils;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

class LanControl {

    private static MulticastManager multicastManager = MulticastManager.getInstance();

    /**
     * Maps a device MAC to its last derived access token; a ConcurrentHashMap lets the static
     * calls read and update it without extra locking.
     */
    private static Map<String, String> accessTokenCache = new ConcurrentHashMap<>();

    /**
     * Default number of times each packet is sent; the overloads without a count use it.
     */
    private static int PACK_SEND_COUNT = 3;  //广播包发送个数

    /**
     * Exposed only through getPackSendSpanTime; none of the senders here read it themselves.
     */
    private static int PACK_SEND_SPAN_TIME = 500;  //广播包发送之间时间间隔

    private static String TAG = "lan_control";

    public static int getPackSendSpanTime() {
        return PACK_SEND_SPAN_TIME;
    }

    public static int getPackSendCount() {
        return PACK_SEND_COUNT;
    }

    public static void getDeviceList() {
        String msgID = Utils.generateTimeBasedMsgId();
        getDeviceList(msgID);
    }

    public static void getDeviceList(String msgID) {
        getDeviceList(msgID, PACK_SEND_COUNT);
    }

    /**
     * Sends {"msgType":"GetDeviceList","msgId":...} count times; an empty msgID sends nothing.
     */
    public static void getDeviceList(String msgID, int count) {
        if (TextUtils.isEmpty(msgID)) {
            return;
        }
        try {
            JSONObject getDeviceListPack = new JSONObject();
            getDeviceListPack.put("msgType", "GetDeviceList");
            getDeviceListPack.put("msgId", msgID);
            multicastManager.send(getDeviceListPack.toString(), count);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A null msgID makes the full overload generate a fresh time-based one.
     */
    public static void deviceControl(String mac, String deviceType, ArrayList<Cmd.DataCmd> dataCmdArrayList) {
        String msgID = null;
        deviceControl(mac, deviceType, dataCmdArrayList, msgID);
    }

    public static void deviceControl(String mac, String deviceType, ArrayList<Cmd.DataCmd> dataCmdArrayList, String msgID) {
        deviceControl(mac, deviceType, dataCmdArrayList, msgID, PACK_SEND_COUNT);
    }

    public static void deviceControl(String mac, String deviceType, ArrayList<Cmd.DataCmd> dataCmdArrayList, String msgID, int count) {
        // Nothing is sent for a blank MAC or device type or for an empty command list.
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(deviceType) || dataCmdArrayList == null || dataCmdArrayList.isEmpty()) {
            return;
        }
        // Checked first so that no packet is built when the device has not reported a token and
        // nothing usable is cached.
        String accessToken = getAccessToken(mac);
        if (TextUtils.isEmpty(accessToken)) {
            Logger.t(TAG).w("deviceControl[%s]  ， access token can not get", mac);
            return;
        }
        try {
            JSONObject writeDevicePack = new JSONObject();
            writeDevicePack.put("msgType", "WriteDevice");
            writeDevicePack.put("mac", mac);
            writeDevicePack.put("deviceType", deviceType);
            writeDevicePack.put("AccessToken", getAccessToken(mac));
            if (TextUtils.isEmpty(msgID)) {
                msgID = Utils.generateTimeBasedMsgId();
            }
            writeDevicePack.put("msgId", msgID);

            JSONObject dataPack = new JSONObject();
            // Each command becomes one key in "data"; a later command with the same name replaces
            // the earlier value, so two commands named "power" with 1 then 0 send {"power":0}.
            for (Cmd.DataCmd dataCmd : dataCmdArrayList) {
                dataPack.put(dataCmd.getName(), dataCmd.getData());
            }
            writeDevicePack.put("data", dataPack);
            multicastManager.send(writeDevicePack.toString(), count);
        } catch (Exception e) {

            return;
        }
    }


    public static void readDeviceState(String mac, String deviceType) {
        String msgID = Utils.generateTimeBasedMsgId();
        readDeviceState(mac, deviceType, msgID);
    }

    public static void readDeviceState(String mac, String deviceType, String msgID) {
        readDeviceState(mac, deviceType, msgID, PACK_SEND_COUNT);
    }


    /**
     * Unlike the write and scene paths, this packet carries no access token, and msgID is used as
     * given rather than regenerated when empty.
     */
    public static void readDeviceState(String mac, String deviceType, String msgID, int count) {
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(deviceType)) {
            return;
        }
        try {
            JSONObject readDevicePack = new JSONObject();
            readDevicePack.put("msgType", "ReadDevice");
            readDevicePack.put("mac", mac);
            readDevicePack.put("deviceType", deviceType);
            readDevicePack.put("msgId", msgID);
            multicastManager.send(readDevicePack.toString(), count);
        } catch (Exception e) {
            return;
        }
    }


    public static void sceneExec(String sceneCode) {
        String msgID = null;
        sceneExec(sceneCode, msgID);
    }

    public static void sceneExec(String sceneCode, String msgID) {
        sceneExec(sceneCode, msgID, PACK_SEND_COUNT);
    }

    public static void sceneExec(String sceneCode, String msgID, int count) {
        if (TextUtils.isEmpty(sceneCode)) {
            return;
        }
        try {
            // Any exception raised while looking up or reading the scene is caught below and ends
            // the call silently.
            Scene scene = DataManager.getInstance().getScene(sceneCode);
            String accessToken = "";
            // The token comes from the first rule with a MAC whose lookup returns non-null; rules
            // without a "mac" key are skipped, but a rule with a blank MAC ends the call with a
            // warning.
            for (LinkedHashMap<String, Object> deviceRule : scene.getRules()) {
                if (deviceRule == null || !deviceRule.containsKey("mac")) {
                    continue;
                }
                String mac = (String) deviceRule.get("mac");
                if (TextUtils.isEmpty(mac)) {
                    Logger.t(TAG).w("The scene %s hon't have device rules", sceneCode);
                    return;
                }
                accessToken = getAccessToken(mac);
                if (accessToken != null) {
                    break;
                }
            }

            // Still empty when no rule yielded a token or when the scene has no rule with a MAC.
            if (TextUtils.isEmpty(accessToken)) {
                Logger.t(TAG).w("sceneExe[%s] ， access token can not get", sceneCode);
                return;
            }
            JSONObject sceneExePack = new JSONObject();
            sceneExePack.put("msgType", "SceneExec");
            // The scene packet carries no mac field; the device is reached through the token, and
            // the scene code travels inside "data".
            sceneExePack.put("AccessToken", accessToken);
            if (TextUtils.isEmpty(msgID)) {
                msgID = Utils.generateTimeBasedMsgId();
            }
            JSONObject dataPack = new JSONObject();
            dataPack.put("sceneCode", sceneCode);
            sceneExePack.put("msgId", msgID);
            sceneExePack.put("data", dataPack);

            multicastManager.send(sceneExePack.toString(), count);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * A cached token is kept only while it still parses with the current device key and the device
     * has reported no new token; otherwise a fresh one is generated from the device token and
     * cached if non-empty. For example, if a cache entry exists and the device now reports a
     * token, the cache is bypassed and overwritten.
     */
    private static String getAccessToken(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        String deviceToken = MulticastManager.getInstance().getMainDeviceToken(mac);
        if (accessTokenCache.containsKey(mac)) {
            String accessToken = accessTokenCache.get(mac);
            //缓存的令牌可解析且设备没有提供新令牌时,沿用缓存
            if (!TextUtils.isEmpty(Utils.parseLanControlAccessToken(accessToken, getDeviceKey())) && TextUtils.isEmpty(deviceToken)) {
                return accessToken;
            }
        }
        // Reached with no usable cache entry and no device token, so no token can be made.
        if (TextUtils.isEmpty(deviceToken)) {
            Logger.t(TAG).w("device[%s] token is empty, Maybe Heartbeat/GetDeviceListAck pack not received.", mac);
            return null;
        }
        String accessToken = Utils.generateLanControlAccessToken(deviceToken, getDeviceKey());
        if (!TextUtils.isEmpty(accessToken)) {
            accessTokenCache.put(mac, accessToken);
        }
        return accessToken;
    }


    /**
     * Uses SDKConfig.DEVICE_KEY; when that is empty, falls back to the first 16 characters of the
     * SDK access token, but only if that token is longer than 16 characters, otherwise the
     * configured value is returned unchanged. A 40-character token gives its characters 0 to 15.
     */
    private static String getDeviceKey() {
        String deviceKey = SDKConfig.DEVICE_KEY;
        if (TextUtils.isEmpty(deviceKey)) {
            String accessToken = ID3Sdk.getInstance().getAccessToken();
            if (accessToken != null && accessToken.length() > 16) {
                deviceKey = accessToken.substring(0, 16);
            }
        }
        return deviceKey;
    }

    /**
     * Writes the whole in-memory cache; LifecycleHandler calls this when the last started activity
     * stops.
     */
    public static void saveAccessToken(Context context) {
        ContextFileUtils.saveLanControlAccessToken(context, accessTokenCache);
    }

    public static void loadAccessToken(Context context) {
        Map<String, String> resultMap = ContextFileUtils.readLanControlAccessToken(context);
        if (resultMap != null) {
            // Merges into the cache, so loaded entries overwrite entries for the same MAC while
            // others stay; a null result leaves the cache unchanged.
            accessTokenCache.putAll(resultMap);
        }
    }

}
