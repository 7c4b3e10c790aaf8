/*
 * Acts as the single entry point of the SDK: one eagerly built instance sets up the application
 * context, the shared `SDKConfig` values and every manager in `init`, then forwards each call.
 * Calls go to one of three places: `DataManager` for locally cached homes, rooms, devices, scenes
 * and timers; `LanControl`, `UdpManager` or `BleManager` for local-network and Bluetooth commands;
 * or `Api` for cloud requests that return an `ApiObservable`. Most cloud calls attach the token
 * chosen by `getAccessToken` at the moment they are called. `init` must run first, because the
 * `application` field and the `SDKConfig` fields it fills are read by most later calls.
 */
package com.solmeno.id3.sdk;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.solmeno.id3.R;
import com.solmeno.id3.sdk.data.Amazon;
import com.solmeno.id3.sdk.data.AppVersion;
import com.solmeno.id3.sdk.data.Area;
import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.DataModel;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.FeedBack;
import com.solmeno.id3.sdk.data.FeedBackInfo;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Key;
import com.solmeno.id3.sdk.data.MsgData;
import com.solmeno.id3.sdk.data.MsgState;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Rule;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Scope;
import com.solmeno.id3.sdk.data.ShareInfo;
import com.solmeno.id3.sdk.data.ShareState;
import com.solmeno.id3.sdk.data.Staff;
import com.solmeno.id3.sdk.data.StaffCase;
import com.solmeno.id3.sdk.data.StaffCode;
import com.solmeno.id3.sdk.data.Timer;
import com.solmeno.id3.sdk.data.TransferInfo;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.data.Zone;
import com.solmeno.id3.sdk.data.gdpr.GdprPolicy;
import com.solmeno.id3.sdk.data.gdpr.GdprPolicyType;
import com.solmeno.id3.sdk.data.response.GetAuthorizedResponse;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.utils.ContextFileUtils;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.solmeno.id3.sdk.utils.Utils;
import com.solmeno.id3.sdk.utils.wifi.Wifi;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import io.reactivex.Flowable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ID3Sdk {

    static {
        // Runs once when the class is loaded, before `mInstance` is built, so the property is
        // already set by the time `init` starts any manager.
        System.setProperty("javax.net.debug", "all");
    }

    /**
     * Built eagerly when the class loads, so `getInstance` never returns null and needs no
     * locking. There is no way to replace it.
     */
    private static ID3Sdk mInstance = new ID3Sdk();

    public static ID3Sdk getInstance() {
        return mInstance;
    }

    /**
     * Null until `init` or `appMonitor` runs. The Wi-Fi, crash-file and metadata helpers below
     * read it, so calling them before `init` hands them a null context.
     */
    public Application application;

    /**
     * One handler object for the app's lifetime. Each call to `appMonitor` with a non-null app
     * registers this same object again.
     */
    private LifecycleHandler appLifeCycleHandler = new LifecycleHandler();

    public void init(Application application) {
        // Stored before anything else, because `initConfig` and every manager `init` below read
        // the application.
        this.application = application;
        appMonitor(this.application);
        // Must come before `Api.init` and `initApiService`: it writes the `SDKConfig` ports, URLs
        // and SSL flags that they read.
        initConfig();
        // Loads the saved LAN token before the managers start, so LAN commands issued right after
        // `init` can use it.
        LanControl.loadAccessToken(this.application);
        LogManager.getInstance().init(this.application);
        DataManager.getInstance().init(this.application);
        MQManager.getInstance().init(this.application);
        UdpManager.getInstance().init(this.application);
        MulticastManager.getInstance().init(this.application);
        BleManager.Companion.getInstance().init(this.application);
        Api.getInstance().init(this.application);
        // Chooses between the HTTPS and HTTP service only after `Api.init`, using
        // `HTTP_SSL_ENABLE` as set from metadata by `initConfig`.
        initApiService();
        // The crash handler is set up after all the other managers. Crash data is later checked
        // through the `crash.bin` file used by `hasCrashData`.
        CrashHandler.getInstance().init(this.application);
        Logger.i("Sdk version = %s", "2.4.1");
    }

    private void initApiService() {
        // Without metadata, `HTTP_SSL_ENABLE` keeps whatever default `SDKConfig` declares, and
        // that default decides the service here.
        if (SDKConfig.HTTP_SSL_ENABLE) {
            Api.getInstance().initHttpsApiService();
        } else {
            Api.getInstance().initHttpApiService();
        }
    }

    public boolean isCurrent5GWiFiAp() {
        // Checks the network the phone is connected to now; `is5GWiFiAp` checks a given SSID
        // instead.
        return Wifi.is5GWiFi(application);
    }

    public boolean is5GWiFiAp(String ssid) {
        return Wifi.is5GWiFi(application, ssid);
    }

    public boolean hasCrashData() {
        // Reports only whether the file `crash.bin` exists in the app's private files.
        // `applyCrashData` deletes that same file, so after it runs this check reflects the
        // removal.
        return ContextFileUtils.hasContextFile(application, "crash.bin");
    }

    public void applyCrashData() {
        ContextFileUtils.deleteContextFile(application, "crash.bin");
    }

    /**
     * Fills the static `SDKConfig` fields from `<meta-data>` entries in the app manifest, which
     * are read through `PackageManager.GET_META_DATA`. If there is no application, no app info or
     * no meta-data bundle, every field keeps its earlier value. The SSL flags are read first,
     * because the default ports are derived from them. A "server" value equal to the `server_eu`
     * resource selects a fixed set of hosts. Any other value builds the URLs from `DOMAIN_NAME`
     * and the ports.
     */
    private void initConfig() {
        if (application != null) {
            try {
                ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null) {
                    Bundle bundle = appInfo.metaData;
                    if (bundle != null) {
                        // Each `getBoolean` call passes the current field as its fallback, so a
                        // key missing from the manifest leaves that flag unchanged.
                        SDKConfig.MQ_SSL_ENABLE = bundle.getBoolean("mq_ssl_enable", SDKConfig.MQ_SSL_ENABLE);
                        SDKConfig.MQ_SSL_SERVER_AUTH_ENABLE = bundle.getBoolean("mq_ssl_server_auth_enable", SDKConfig.MQ_SSL_SERVER_AUTH_ENABLE);
                        SDKConfig.HTTP_SSL_ENABLE = bundle.getBoolean("http_ssl_enable", SDKConfig.HTTP_SSL_ENABLE);
                        // The ports are derived after the flags are read. With `http_ssl_enable`
                        // true, `API_TCP_PORT` is 8443, otherwise 8091. With `mq_ssl_enable` true,
                        // `MQ_TCP_PORT` is 3443, otherwise 3010. The custom-domain branch below
                        // may still override both.
                        SDKConfig.API_TCP_PORT = SDKConfig.HTTP_SSL_ENABLE ? 8443 : 8091;
                        SDKConfig.MQ_TCP_PORT = SDKConfig.MQ_SSL_ENABLE ? 3443 : 3010;
                        // `getString` with no fallback, so a missing key sets these fields to
                        // null, replacing any earlier value.
                        SDKConfig.DEVICE_KEY = bundle.getString("DEVICE_KEY");
                        SDKConfig.LAN_HOST = bundle.getString("LAN_HOST");
                        // "server" falls back to -1 when it is absent, so a manifest without it
                        // takes the custom-domain branch, unless the `server_eu` resource itself
                        // is -1.
                        if (bundle.getInt("server", -1) == application.getResources().getInteger(R.integer.server_eu)) {
                            // The fixed hosts in this branch ignore the derived ports and the SSL
                            // flags. Every URL is written out with its port.
                            SDKConfig.API_URL = "http://cloud.vendor.example:8091";
                            SDKConfig.API_HTTPS_URL = "https://cloud.vendor.example:8443";
                            SDKConfig.MQ_URI_SSL = "cloud.vendor.example:3443";
                            SDKConfig.MQ_URI = "cloud.vendor.example:3010";
                            SDKConfig.APP_CODE = "YOUR_APP_CODE";
                            SDKConfig.DOMAIN = "cloud.vendor.example";
                            SDKConfig.DOMAIN_DEVICE = "device.vendor.example";
                        } else {
                            // `DOMAIN_NAME` and `DOMAIN_DEVICE_NAME` both fall back to the same
                            // default host, so leaving both out points the API and the devices at
                            // one host.
                            String domain = bundle.getString("DOMAIN_NAME", "cloud.vendor.example");
                            String domainDevice = bundle.getString("DOMAIN_DEVICE_NAME", "cloud.vendor.example");
                            // The fallback is the port just derived from the MQ SSL flag. A
                            // non-positive manifest value such as 0 or -1 is skipped, which keeps
                            // the derived port.
                            int mq_port = bundle.getInt("MQ_PORT", SDKConfig.MQ_TCP_PORT);
                            if (mq_port > 0) {
                                SDKConfig.MQ_TCP_PORT = mq_port;
                            }

                            // Same rule for HTTP. For example, with `http_ssl_enable` false and
                            // `HTTP_PORT` 9000, `API_TCP_PORT` becomes 9000. With `HTTP_PORT` 0 it
                            // stays 8091.
                            int http_port = bundle.getInt("HTTP_PORT", SDKConfig.API_TCP_PORT);
                            if (http_port > 0) {
                                SDKConfig.API_TCP_PORT = http_port;
                            }
                            SDKConfig.DOMAIN = domain;
                            SDKConfig.API_URL = String.format("http://%s:%d", domain, SDKConfig.API_TCP_PORT);
                            SDKConfig.API_HTTPS_URL = String.format("https://%s:%d", domain, SDKConfig.API_TCP_PORT);
                            // In this branch `MQ_URI_SSL` and `MQ_URI` hold the identical
                            // "host:port" string, built from the one `MQ_TCP_PORT`.
                            SDKConfig.MQ_URI_SSL = String.format("%s:%d", domain, SDKConfig.MQ_TCP_PORT);
                            SDKConfig.MQ_URI = String.format("%s:%d", domain, SDKConfig.MQ_TCP_PORT);
                            SDKConfig.DOMAIN_DEVICE = domainDevice;
                        }
                        // Assigned after both branches, so this value, or the "YOUR_APP_CODE"
                        // fallback, is what remains whichever server was chosen.
                        // `doRequestAppVersion` later sends it.
                        SDKConfig.APP_CODE = bundle.getString("APP_CODE", "YOUR_APP_CODE");
                    }
                }
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    /**
     * 销毁释放掉一些数据
     */
    public void destroy() {
        // Clears the cached data and drops the MQ connection only. The UDP, multicast and BLE
        // managers, the lifecycle callbacks and the `application` field are left as they are.
        DataManager.getInstance().destroy();
        MQManager.getInstance().disConnect();
    }

    public void appMonitor(Application app) {
        // A null app is ignored, leaving both `application` and the callback registration
        // untouched.
        if (app == null) return;
        this.application = app;
        // Registration is not guarded: each call with an app adds `appLifeCycleHandler` again.
        this.application.registerActivityLifecycleCallbacks(appLifeCycleHandler);
    }

    /**
     * A logger adapter that prints through a pretty format strategy tagged "ID3Sdk". Because it is
     * an inner non-static class, creating one needs an `ID3Sdk` instance, as in
     * `ID3Sdk.getInstance().new SDKLogAdapter()`.
     */
    public class SDKLogAdapter implements LogAdapter {
        private final FormatStrategy formatStrategy;

        public SDKLogAdapter() {
            // The format strategy is built once per adapter and shared by every `log` call.
            formatStrategy = PrettyFormatStrategy.newBuilder()
                    .tag("ID3Sdk")
                    .build();
        }

        @Override
        public boolean isLoggable(int priority, String tag) {
            // Ignores both the priority and the tag: in a non-debug build every message is
            // dropped, and in a debug build every level is printed.
            return Utils.isDebug();
        }

        @Override
        public void log(int priority, String tag, String message) {
            formatStrategy.log(priority, tag, message);
        }
    }

    /**
     * Hands the same listener to all five managers, so events from MQ, HTTP, UDP, multicast and
     * BLE reach one callback. A later call replaces the listener in all of them, and null is
     * passed through unchanged.
     */
    public void setSDKListener(SDKListener listener) {
        MQManager.getInstance().setSdkListener(listener);
        Api.getInstance().setSDKListener(listener);
        UdpManager.getInstance().setSDKListener(listener);
        MulticastManager.getInstance().setSDKListener(listener);
        BleManager.Companion.getInstance().setSDKListener(listener);
    }

    /**
     * 设置认证
     * @param accessToken accessToken认证码
     * @param refreshToken refreshToken认证码
     */
    public void setToken(String accessToken, String refreshToken) {
        // These stored tokens are used only while `getCurUser` returns null. Once a user object
        // exists, its own tokens take precedence in `getAccessToken` and `getRefreshToken`.
        DataManager.getInstance().saveToken(accessToken, refreshToken);
    }

    /**
     * 获取当前用户
     * @return
     */
    public User getCurUser() {
        return DataManager.getInstance().getCurUser();
    }

    /**
     * 获取token
     * @return
     */
    public String getAccessToken() {
        // Picks the source per call: with no current user, it returns the token saved by
        // `setToken`, otherwise the user's token. `getCurUser` is called twice, so both calls must
        // see the same user for the result to be consistent.
        return null == getCurUser() ? DataManager.getInstance().getAccessToken() : getCurUser().getAccessToken();
    }

    public String getRefreshToken() {
        // Uses the same precedence as `getAccessToken`, so the two tokens always come from the
        // same source in a single call.
        return null == getCurUser() ? DataManager.getInstance().getRefreshToken() : getCurUser().getRefreshToken();
    }

    /**
     * 获取保存的登录信息
     * @return
     */
    public String[] getLoginInfo() {
        return DataManager.getInstance().getLoginInfo();
    }

    /**
     * 当前token是否是有效的
     * @return
     */
    public boolean isTokenValid() {
        // Validity is judged on whichever token `getAccessToken` chose, so a logged-in user's
        // token is checked rather than the one stored by `setToken`.
        return DataManager.getInstance().isTokenValid(getAccessToken());
    }

    public boolean isLoginedIn() {
        return DataManager.getInstance().isLoginedIn();
    }

    public boolean isLan() {
        // Returns the flag kept by `DataManager`. The overload below compares SSIDs instead.
        return DataManager.getInstance().isLan();
    }

    /**
     * 设备(子设备取其上层设备)的SSID是否与当前连接的wifi一致
     * @param device
     * @return
     */
    public boolean isLan(Device device) {
        // Read before the parent lookup. A null SSID, for example with Wi-Fi off, makes the method
        // return false whatever the device is.
        String currentWifiSSID = Wifi.getCurrentWifiSSID(application);
        if (device != null && device.isSubSet()) {
            // A sub-device is replaced by its parent, found by the child's MAC address. If no
            // parent is cached, `device` becomes null and the result is false. For example, a
            // child whose parent's SSID is "home" counts as LAN while the phone is on "home".
            device = getParentDeviceByChild(device.getMac());
        }
        return device != null && currentWifiSSID != null && currentWifiSSID.equals(device.getSsid());
    }

    public boolean isMqttConnected() {
        return MQManager.getInstance().isConnected();
    }

    /**
     * 当前连接的wifi的SSID
     * @return
     */
    public String getCurentWifiSSID() {
        return Wifi.getCurrentWifiSSID(application);
    }

    /**
     * 拼接图片全路径url
     * @param path
     * @return
     */
    public String imageUrl(String path) {
        // Builds the full URL from `SDKConfig`, so it depends on the hosts set by `initConfig`.
        return SDKConfig.imageUrl(path);
    }

    /**
     * 获取本地设备列表
     * @return
     */
    public ArrayList<Device> getDeviceListInHome() {
        return DataManager.getInstance().getDeviceListInHome();
    }

    /**
     * 获取本地设备列表(不包含子设备)
     * @param homeCode 家id
     * @return
     */
    public ArrayList<Device> getDeviceListInHome(String homeCode) {
        // Excludes sub-devices by default. The one-argument room overload below includes them by
        // default.
        return DataManager.getInstance().getDeviceListInHome(homeCode, false);
    }

    /**
     * 获取本地设备列表
     * @param homeCode 家id
     * @param includeSlave 是否包含子设备
     * @return
     */
    public ArrayList<Device> getDeviceListInHome(String homeCode, boolean includeSlave) {
        return DataManager.getInstance().getDeviceListInHome(homeCode, includeSlave);
    }

    /**
     * 获取本地设备列表
     * @param roomCode 房间id
     * @return
     */
    public ArrayList<Device> getDeviceListInRoom(String roomCode) {
        // Includes sub-devices, unlike the one-argument home overload.
        return DataManager.getInstance().getDeviceListInRoom(roomCode, true);
    }

    /**
     * 获取本地设备列表
     * @param roomCode 房间id
     * @param includeSlave 是否包含子设备
     * @return
     */
    public ArrayList<Device> getDeviceListInRoom(String roomCode, boolean includeSlave) {
        return DataManager.getInstance().getDeviceListInRoom(roomCode, includeSlave);
    }

    /**
     * 设备是否在指定的房间里
     * @param roomCode
     * @param mac
     * @return
     */
    public boolean isDeviceInRoom(String roomCode, String mac) {
        // An empty or null MAC or room code returns false without a lookup. Otherwise it scans the
        // room's devices, sub-devices included, and compares MAC strings exactly.
        if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(roomCode)) {
            for (Device device : DataManager.getInstance().getDeviceListInRoom(roomCode, true)) {
                if (mac.equals(device.getMac())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDeviceInRoom(String roomCode, Device device) {
        if (device != null && !TextUtils.isEmpty(roomCode)) {
            // Matches by `List.contains`, which relies on `Device.equals` rather than on comparing
            // MAC strings as the overload above does.
            return DataManager.getInstance().getDeviceListInRoom(roomCode, true).contains(device);
        }
        return false;
    }

    /**
     * 获取指定的设备
     * @param mac
     * @return
     */
    public Device getDevice(String mac) {
        return DataManager.getInstance().getDevice(mac);
    }

    public ArrayList<HashMap<String, Object>> getDeviceKeyList(String mac) {
        return DataManager.getInstance().getDeviceKeyList(mac);
    }

    public void stopDeviceWifiSet() {
        // Calls the same `UdpManager.stopTimer` as `stopDeviceApConfig`, so either one cancels
        // whichever UDP timer is running.
        UdpManager.getInstance().stopTimer();
    }
    /**
     * 设置设备的WIFI密码
     */
    public void doRequestDeviceWifiSet(String ssid, String password, String key, String sno) {
        // Uses the non-UDP path by default (`useUdp` false).
        doRequestDeviceWifiSet(ssid, password, key, sno,false);
    }

    public void doRequestDeviceWifiSet(String ssid, String password, String key, String sno, boolean useUdp) {
        UdpManager.getInstance().deviceWifiSet(ssid, password, key, sno, useUdp);
    }

    public void doRequestDeviceWifiSet(String ssid, String password, String key, String sno, int modeFlag,
                                       String[] brands) {
        // Like the four-argument form, but also passes a mode flag and brand list. `useUdp` is
        // fixed to false.
        UdpManager.getInstance().deviceWifiSet(ssid, password, key, sno, modeFlag, brands,false);
    }

    public void doRequestDeviceWifiSet(String ssid, String password, String key, String sno, int modeFlag,
                                       String[] brands, boolean useUdp) {
        UdpManager.getInstance().deviceWifiSet(ssid, password, key, sno, modeFlag, brands, useUdp);
    }

    /**
     * 停止蓝牙延迟请求
     */
    public void stopDelayRequestBle() {
        BleManager.Companion.getInstance().stopTimer();
    }

    /**
     * 发送设备AP热点信息
     * @param homeCode
     * @param wifiName
     * @param wifiPwd
     * @return
     */
    public void doRequestDeviceApConfig(String homeCode, String wifiName, String wifiPwd) {
        // The access token is read at call time and passed along with the home code, so the device
        // is configured with the account that is current now. `useUdp` is false.
        UdpManager.getInstance().deviceApNet(getAccessToken(), homeCode, wifiName, wifiPwd, false);
    }

    public void doRequestDeviceApConfig(String homeCode, String wifiName, String wifiPwd, boolean useUdp) {
        UdpManager.getInstance().deviceApNet(getAccessToken(), homeCode, wifiName, wifiPwd, useUdp);
    }

    public void doRequestDeviceApConfig(String homeCode, String wifiName, String wifiPwd, int modeFlag) {
        // This overload passes `useUdp` before `modeFlag`, an argument order different from the
        // brand overloads below, which end with `useUdp`.
        UdpManager.getInstance().deviceApNet(getAccessToken(), homeCode, wifiName, wifiPwd, false, modeFlag);
    }

    public void doRequestDeviceApConfig(String homeCode, String wifiName, String wifiPwd, int modeFlag, String[] brands) {
        UdpManager.getInstance().deviceApNet(getAccessToken(), homeCode, wifiName, wifiPwd, modeFlag, brands, false);
    }

    /**
     * 发送设备AP热点信息
     * @param homeCode
     * @param wifiName
     * @param wifiPwd
     * @param modeFlag
     * @param brands
     * @param useUdp
     */
    public void doRequestDeviceApConfig(String homeCode, String wifiName, String wifiPwd, int modeFlag, String[] brands, boolean useUdp) {
        // The most general AP-config form. The other overloads fill in brands and `useUdp`, or
        // omit them.
        UdpManager.getInstance().deviceApNet(getAccessToken(), homeCode, wifiName, wifiPwd, modeFlag, brands, useUdp);
    }

    public void stopDeviceApConfig() {
        UdpManager.getInstance().stopTimer();
    }

    public void doRequestDeviceWifiSetByBlue(String ssid, String password, String key, String sno) {
        // Bluetooth counterpart of `doRequestDeviceWifiSet`. It takes no `useUdp` or mode options.
        BleManager.Companion.getInstance().deviceWifiSetByBlue(ssid, password, key, sno);
    }

    public void doRequestDeviceApConfigByBlue(String homeCode, String wifiName, String wifiPwd) {
        // Fixes the header flag at 1, making it equivalent to the four-argument overload with
        // `headerFlag` 1.
        BleManager.Companion.getInstance().deviceApNetByBlue(getAccessToken(), homeCode, wifiName, wifiPwd, 1);
    }

    public void doRequsetDeviceListInLan() {
        // The overloads with a `packSendCount` also generate a fresh time-based message id on
        // every call and pass it along. The plain ones let `LanControl` decide.
        LanControl.getDeviceList();
    }

    public void doRequsetDeviceListInLan(int packSendCount){
        LanControl.getDeviceList(Utils.generateTimeBasedMsgId(), packSendCount);
    }

    public void doRequestDeviceControlInLan(String mac, String deviceType, ArrayList<Cmd.DataCmd> dataCmd) {
        LanControl.deviceControl(mac, deviceType, dataCmd);
    }

    public void doRequestDeviceControlInLan(String mac, String deviceType, ArrayList<Cmd.DataCmd> dataCmd, int packSendCount) {
        LanControl.deviceControl(mac, deviceType, dataCmd, Utils.generateTimeBasedMsgId(), packSendCount);
    }

    public void doRequestDeviceState(String mac, String deviceType) {
        LanControl.readDeviceState(mac, deviceType);
    }

    public void doRequestDeviceState(String mac, String deviceType, int packSendCount) {
        LanControl.readDeviceState(mac, deviceType, Utils.generateTimeBasedMsgId(), packSendCount);
    }

    public void doRequestSceneExecuteInLan(String sceneCode) {
        // The user code is null when no user is cached, and the null is passed on. This goes
        // through `UdpManager`, while `doRequestTriggerSceneInLan` uses `LanControl`.
        UdpManager.getInstance().sceneExecute(null == getCurUser() ? null : getCurUser().getUserCode(), sceneCode);
    }

    public void doRequestTimeCheckInLan() {
        // Like the other `UdpManager` LAN requests here, sends only the current user's code, or
        // null, and no access token.
        UdpManager.getInstance().timeCheck(null == getCurUser() ? null : getCurUser().getUserCode());
    }

    public void doRequestDeviceStatusInLan(String mac, String deviceType) {
        UdpManager.getInstance().deviceDataRequest(null == getCurUser() ? null : getCurUser().getUserCode(), mac, deviceType);
    }

    public void doRequestDeviceExecuteInLan(String mac, String deviceType, ArrayList<Cmd.DataCmd> dataCmds) {
        UdpManager.getInstance().deviceExecute(null == getCurUser() ? null : getCurUser().getUserCode(), mac, deviceType, dataCmds);
    }

    public void doRequestTriggerSceneInLan(String sceneCode) {
        // A second LAN scene path through `LanControl`. The overload adds a message id and packet
        // count, as the other `LanControl` calls do.
        LanControl.sceneExec(sceneCode);
    }

    public void doRequestTriggerSceneInLan(String sceneCode, int packSendCount) {
        LanControl.sceneExec(sceneCode, Utils.generateTimeBasedMsgId(), packSendCount);
    }

    public void doRequestDeviceApConfigByBlue(String homeCode, String wifiName, String wifiPwd, int headerFlag) {
        BleManager.Companion.getInstance().deviceApNetByBlue(getAccessToken(), homeCode, wifiName, wifiPwd, headerFlag);
    }

    public void doRequestDeviceApTypeByBlue(String homeCode, String wifiName, String wifiPwd, int headerCode) {
        // Sends a header code with the product-key list set to null, with the header flag fixed at
        // 1. `doRequestDeviceApBothwayKeyByBlue` is the same call with keys supplied.
        BleManager.Companion.getInstance().deviceApNetCodeByBlue(getAccessToken(), homeCode, wifiName, wifiPwd, 1,
                headerCode, null);
    }

    public void doRequestDeviceApBothwayKeyByBlue(String homeCode, String wifiName, String wifiPwd,
                                                  int headerCode, String[] productKeys) {
        BleManager.Companion.getInstance().deviceApNetCodeByBlue(getAccessToken(), homeCode, wifiName, wifiPwd, 1,
                headerCode, productKeys);
    }

    public void doConnectBloothDevice(BluetoothDevice deviceBg) {
        // Connects to the given Bluetooth device found by `doScanBloothDevice`. The connection
        // result is reported through the listener set in `setSDKListener`.
        BleManager.Companion.getInstance().connect(deviceBg);
    }
    /**************************************User******************************************/
    /**
     * 重刷令牌
     * @return
     */
    public ApiObservable<User> doRequestRefreshToken() {
        // Sends both the refresh token and the access token, taken from the same source by the
        // precedence rule in `getAccessToken`.
        return Api.getInstance().refreshToken(getRefreshToken(), getAccessToken());
    }

    /**
     * 登录
     * @param phone
     * @param pwd
     * @return
     */
    public ApiObservable<User> doRequestLogin(String phone, String pwd) {
        // Differs from `doRequestLoginCrypt` only in the boolean passed to `Api.login`: true here,
        // false there.
        return Api.getInstance().login(phone, pwd, true);
    }

    public ApiObservable<User> doRequestLoginCrypt(String phone, String pwd) {
        return Api.getInstance().login(phone, pwd, false);
    }

    public ApiObservable<User> loginByShareCode(String shareCode) {
        // Logs in with a share code alone. No password or token is sent.
        return Api.getInstance().loginByShareCode(shareCode);
    }

    /**
     * 登出
     * @return
     */
    public ApiObservable<Boolean> doRequestLogout(String deviceToken) {
        // Both logout forms send the device token with the current access token.
        // `doRequestLogoutSync` uses the sync endpoint instead.
        return Api.getInstance().logout(deviceToken, getAccessToken());
    }

    /**
     * 登出同步
     * @return
     */
    public ApiObservable<Boolean> doRequestLogoutSync(String deviceToken) {
        return Api.getInstance().logoutSync(deviceToken, getAccessToken());
    }
    /**
     * 获取用户信息
     * @return
     */
    public ApiObservable<User> doRequestGetUserInfo() {
        return Api.getInstance().getUserInfo(getAccessToken());
    }
    /**
     * 注册
     * @param phone
     * @param pwd
     * @return
     */
    public ApiObservable<Boolean> doRequestRegist(String phone, String pwd) {
        return Api.getInstance().regist(phone, pwd);
    }

    /**
     * 版本升级
     * @param appCode
     * @return
     */
    public ApiObservable<AppVersion> doRequestAppVersion(String appCode) {
        // Asks for the latest app version with the configured `SDKConfig.APP_CODE` and type 1. The
        // device version lookups further down use type 5.
        return Api.getInstance().recentVersion(appCode, SDKConfig.APP_CODE, null, 1);
    }

    /**
     * 申请重置密码
     * @param email
     * @return
     */
    public ApiObservable<Boolean> doRequestApplyRestPwdByEmail(String email) {
        // Requests that need no session, such as reset, register and SMS, send no access token.
        return Api.getInstance().applyRestPwdByEmail(email);
    }

    /**
     * 申请重置密码
     * @param phone
     * @return
     */
    public ApiObservable<Boolean> doRequestApplyRestPwdByPhone(String phone) {
        return Api.getInstance().applyRestPwdByPhone(phone);
    }

    /**
     * 通过手机验证码重置密码
     * @param phone
     * @param code
     * @param newPwd
     * @return
     */
    public ApiObservable<Boolean> doRequestUpdatePwdUnLoginByPhone(String phone, String code, String newPwd) {
        return Api.getInstance().updatePwdUnLoginByPhone(phone, code, newPwd);
    }

    public ApiObservable<Boolean> changePwdByToken(String token, String account, String newPwd) {
        // The caller supplies the token explicitly, rather than using `getAccessToken`.
        return Api.getInstance().changePwdByToken(token, account, newPwd);
    }

    /**
     * 修改密码
     * @param oldPWd
     * @param newPWd
     * @return
     */
    public ApiObservable<Boolean> doRequestUpdatePwd(String oldPWd, String newPWd) {
        return Api.getInstance().updatePwd(getAccessToken(), oldPWd, newPWd);

    }

    /**
     * 发送短信
     * @param phone
     * @return
     */
    public ApiObservable<Boolean> doRequestSendSms(String phone) {
        return Api.getInstance().sendSms(phone);
    }

    /**
     * 检查手机验证码
     * @param phone
     * @param smsCode
     * @return
     */
    public ApiObservable<Boolean> doRequestCheckSms(String phone, String smsCode) {
        return Api.getInstance().checkSms(phone, smsCode);
    }

    /**
     * 更新用户信息
     * @return
     */
    public ApiObservable<User> doRequestUpdateUserInfo(String lastName, String firstName, String middleName, String gender, String birthday,
                                                       String state, String city, String street, String number) {
        // All nine profile fields are sent in one call with the current access token.
        return Api.getInstance().updateUserInfo(getAccessToken(), lastName, firstName, middleName, gender, birthday, state, city,
                street, number);
    }

    public ApiObservable<Boolean> doRequestUserFeedback(String content) {
        return Api.getInstance().userFeedback(getAccessToken(), content);
    }


    public ApiObservable<String> doRequestUploadUserLogo(File logo) {
        return Api.getInstance().uploadUserLogo(getAccessToken(), logo);
    }

    /**
     * 检查Token是否有效
     * @return
     */
    public ApiObservable<User> doRequestCheckToken() {
        // Takes no token argument here. The check relies on whatever `Api` already holds.
        return Api.getInstance().checkToken();
    }

    public ApiObservable<Boolean> doRequestConnectionTest() {
        return Api.getInstance().connectionTest();
    }

    public ApiObservable<Boolean> doRequestSyncData() {
        return Api.getInstance().syncData();
    }

    public ApiObservable<Boolean> doRequestUploadLog() {
        return Api.getInstance().logUpload(getAccessToken());
    }

    //***************************************Home*********************************************************//

    /**
     * 获取当前Home
     * @return
     */
    public Home getCurrentHome() {
        // Read from the local cache, so the result reflects the last sync and the last
        // `setCurrentHome` call. No request is made.
        return DataManager.getInstance().getCurrentHome();
    }

    /**
     * 获取所有Home
     * @return
     */
    public ArrayList<Home> getHomeList() {
        return DataManager.getInstance().getHomeList();
    }

    /**
     * 获取转移码
     * @param homeCode
     * @return
     */
    public ApiObservable<String> getConfigTransferCode(String homeCode, Scope scope) {
        // Uses transfer type 0 with a home code. `getConfigTransferCodeByType` lets the caller
        // choose the type and pass a device list string in that position.
        return Api.getInstance().getConfigTransferCode(getAccessToken(), 0, homeCode, scope);
    }

    public ApiObservable<TransferInfo> getTransferCodeInfo(String transfCode) {
        return Api.getInstance().getTransferCodeInfo(getAccessToken(), transfCode);
    }

    public ApiObservable<String> getDestUserInTransfer(String transCode) {
        return Api.getInstance().getDestUserInTransfer(getAccessToken(), transCode);
    }

    public ApiObservable<Boolean> startTransfer(String transCode) {
        // Transfer steps: get a code, inspect it, read the destination user, start, confirm and
        // poll the result. Every step sends the current access token with the code.
        return Api.getInstance().startTransfer(getAccessToken(), transCode);
    }

    public ApiObservable<String> getTransferResult(String transfCode) {
        return Api.getInstance().getTransferResult(getAccessToken(), transfCode);
    }

    /**
     * 确认转移
     * @param transCode 转移代码
     * @return
     */
    public ApiObservable<Boolean> confirmTransfer(String transCode) {
        return Api.getInstance().confirmTransfer(getAccessToken(), transCode);
    }

    public ApiObservable<ArrayList<Area>> doRequestGetDeviceAuthorizes(int page) {
        // Type 1 lists device authorizations and type 0 lists home authorizations. The page number
        // is passed through unchanged.
        return Api.getInstance().getAuthorizes(getAccessToken(), 1, page);
    }

    public ApiObservable<ArrayList<Area>> doRequestGetHomeAuthorizes(int page) {
        return Api.getInstance().getAuthorizes(getAccessToken(), 0, page);
    }

    public ApiObservable<ArrayList<GetAuthorizedResponse.DestAccount>> doRequestGetDeviceAuthorized(String mac, String deviceType) {
        // The device query passes the MAC address and device type with a null home code. The home
        // query below passes only the home code, with nulls for the device fields.
        return Api.getInstance().getAuthorized(getAccessToken(), 1, null, mac, deviceType);
    }

    public ApiObservable<ArrayList<GetAuthorizedResponse.DestAccount>> doRequestGetHomeAuthorized(String homeCode) {
        return Api.getInstance().getAuthorized(getAccessToken(), 0, homeCode, null, null);
    }

    public ApiObservable<ShareInfo> getShareCodeInfo(String code) {
        return Api.getInstance().getShareCodeInfo(code, getAccessToken());
    }

    public ApiObservable<ShareState> getAuthorityStatus(String code) {
        return Api.getInstance().getAuthorityStatus(code, getAccessToken());
    }

    public ApiObservable<Boolean> acceptAuthority(String shareId) {
        // Accepting and refusing share the one endpoint and differ only in the flag: "1" accepts,
        // "0" refuses.
        return Api.getInstance().acceptAuthority(shareId, "1", getAccessToken());
    }

    public ApiObservable<Boolean> refuseAuthority(String shareId) {
        return Api.getInstance().acceptAuthority(shareId, "0", getAccessToken());
    }

    public ApiObservable<Boolean> closeFeedback(String id) {
        return Api.getInstance().closeFeedback(getAccessToken(), id);
    }

    public ApiObservable<Boolean> addFeedbackRecord(String id, String msg, List<String> picIds) {
        return Api.getInstance().addFeedbackRecord(getAccessToken(), id, msg, picIds);
    }

    public ApiObservable<String> addFeedback(String title, String msg, String tel, List<String> picIds) {
        // Unlike the other feedback calls, it also hands over the `Application`, together with the
        // title, text, phone number and picture ids.
        return Api.getInstance().addFeedback(getAccessToken(), application, title, msg, tel, picIds);
    }

    public ApiObservable<String> addFeedbackUnlogin(String title, String msg, String tel, String email, List<String> picIds) {
        // Usable without a session: it sends no token and takes an email address in its place.
        return Api.getInstance().addFeedbackUnlogin(title, msg, tel, email, picIds);
    }


    public ApiObservable<List<FeedBack>> getFeedbackList() {
        return Api.getInstance().getFeedbackList(getAccessToken());
    }

    public ApiObservable<FeedBackInfo> getFeedbackInfo(String feedbackId) {
        return Api.getInstance().getFeedbackInfo(getAccessToken(), feedbackId);
    }

    public ApiObservable<String> getFeedbackUrl(String feedbackId, String photoId) {
        return Api.getInstance().getFeedbackUrl(getAccessToken(), feedbackId, photoId);
    }

    public ApiObservable<MsgState> hasNewFeedBackReply() {
        return Api.getInstance().hasNewFeedBackReply(getAccessToken());
    }

    public ApiObservable<String> getSubscription() {
        return Api.getInstance().getSubscription(getAccessToken());
    }

    public ApiObservable<Boolean> subscribe(String subscription) {
        return Api.getInstance().subscribe(subscription, getAccessToken());
    }

    public ApiObservable<List<MsgData>> getUserMsgs() {
        return Api.getInstance().getUserMsgs(getAccessToken());
    }

    public ApiObservable<Boolean> setReaded(String msgId) {
        return Api.getInstance().setReaded(getAccessToken(), msgId);
    }

    public ApiObservable<Boolean> updateDeviceMsg(String deviceMac, String deviceMsg) {
        return Api.getInstance().updateDeviceMsg(getAccessToken(), deviceMac, deviceMsg);
    }

    /**
     * 获取更新单个Home的信息
     * @param homeCode
     * @return
     */
    public ApiObservable<Home> doRequestGetHomeWithDevices(String homeCode, int filter) {
        // The filter value is passed through unchanged to the server request for the home and its
        // devices.
        return Api.getInstance().getHomeWithDevices(getAccessToken(), homeCode, filter);
    }

    /**
     * 获取单个Home的信息
     * @param homeCode
     * @return
     */
    public Home getHome(String homeCode) {
        return DataManager.getInstance().getHome(homeCode);
    }

    /**
     * 获取单个Home的信息
     * @param d
     * @return
     */
    public Home getHome(Device d) {
        return DataManager.getInstance().getHome(d);
    }


    /**
     * 记录当前选定的home
     * @param homeCode
     */
    public void setCurrentHome(String homeCode) {
         // Stores the selection in `DataManager`, which `getCurrentHome` later reads.
         DataManager.getInstance().setCurrentHome(homeCode);
    }

    /**
     * 添加home
     * @param name
     * @param address
     * @param timeZone
     * @param latitude
     * @param longitude
     * @return
     */
    public ApiObservable<Home> doRequestAddHome(String name, String address, String timeZone, double latitude, double longitude) {
        return Api.getInstance().addHome(getAccessToken(), name, address, timeZone, latitude, longitude);
    }

    public ApiObservable<Home> doRequestAddHome(String name, String address, double latitude, double longitude) {
        // Fills in the time zone from the phone's current zone at call time. The other overload
        // takes it explicitly.
        return Api.getInstance().addHome(getAccessToken(), name, address, Utils.getCurrentTimeZone(), latitude, longitude);
    }

    /**
     * 更新home
     * @param homeCode
     * @param name
     * @param address
     * @param timeZone
     * @param latitude
     * @param longitude
     * @return
     */
    public ApiObservable<Home> doRequestUpdateHome(String homeCode, String name, String address, String timeZone, double latitude,double longitude) {
        return Api.getInstance().updateHome(getAccessToken(),homeCode, name, address, timeZone, latitude, longitude);
    }

    public ApiObservable<Home> doRequestUpdateHome(String homeCode, String name, String address, double latitude,
                                                   double longitude) {
        // Same time-zone default as the matching `doRequestAddHome` overload.
        return Api.getInstance().updateHome(getAccessToken(), homeCode, name, address,  Utils.getCurrentTimeZone(), latitude, longitude);
    }

    //删除home
    public void deleteByHomeCode(String homeCode){
        // Returns nothing and passes no token. `doRequestDeleteHome` is the variant that sends the
        // access token and returns an observable.
        Api.getInstance().deleteHomeByHomeCode(homeCode);
    }

    /**************************************Room******************************************/
    /**
     * 获取home的Room列表
     * @param homeCode
     * @return
     */
    public ArrayList<Room> getRoomListInHome(String homeCode) {
        return DataManager.getInstance().getRoomListInHome(homeCode);
    }

    /**
     * 获取zone的Room列表
     * @param zoneCode
     * @return
     */
    public ArrayList<Room> getRoomListInZone(String zoneCode) {
        return DataManager.getInstance().getRoomListInZone(zoneCode);
    }

    /**
     * 获取指定的Room
     * @param roomCode
     * @return
     */
    public Room getRoom(String roomCode) {
        return DataManager.getInstance().getRoom(roomCode);
    }

    /**
     * 获取设备所在的Room
     * @param d
     * @return
     */
    public Room getRoom(Device d) {
        return DataManager.getInstance().getRoom(d);
    }

    /**
     * 获取设备所在的Room
     * @param device
     * @return
     */
    public Room getDeviceRoom(Device device) {
        return DataManager.getInstance().getDeviceRoom(device);
    }

    /**
     * 获取家里的房间列表
     * @return
     */
    public ArrayList<Room> getRoomListInHome() {
        return DataManager.getInstance().getRoomListInHome();
    }

    /**
     * 对数据相关的Room进行排序
     * @param roomList
     */
    public void orderRoomList(ArrayList<Room> roomList){
        // Returns void, so any ordering shows up only in the list passed in.
        DataManager.getInstance().orderRoomList(roomList);
    }

    /***
     * 对数据相关的Room的具体设备进行排序
     * @param deviceList
     */
    public void orderRoomDeviceList(ArrayList<Device> deviceList) {
        DataManager.getInstance().orderRoomDeviceList(deviceList);
    }


    /**
     * 新增房间
     * @return
     */
    public ApiObservable<Room> doRequestAddRoom(String homeCode, String roomName, String iconUrl) {
        return Api.getInstance().addRoom(getAccessToken(), homeCode, roomName, iconUrl);
    }

    /**
     * 修改房间
     * @return
     */
    public ApiObservable<Room> doRequestUpdateRoom(String roomCode, String roomName, String iconUrl) {
        return Api.getInstance().updateRoom(getAccessToken(), roomCode, roomName, iconUrl);
    }

    /**
     * 获取单个房间的信息
     * @return
     */
    public ApiObservable<Room> doRequestGetRoomWithDevices(String roomCode, int filter) {
        return Api.getInstance().getRoomWithDevices(getAccessToken(), roomCode, filter);
    }

    /**
     * 删除房间
     * @param roomCode
     * @return
     */
    public ApiObservable<String> doRequestDeleteRoom(String roomCode) {
        return Api.getInstance().deleteRoom(getAccessToken(), roomCode);
    }

    /**************************************Zone******************************************/
    /**
     * 获取家里的所有区域
     * @param homeCode
     * @return
     */
    public ArrayList<Zone> getZoneListInHome(String homeCode) {
        return DataManager.getInstance().getZoneListInHome(homeCode);
    }

    /**
     * 获取指定的Zone
     * @param zoneCode
     * @return
     */
    public Zone getZone(String zoneCode) {
        return DataManager.getInstance().getZone(zoneCode);
    }

    /***
     * 对数据相关的Zone进行排序
     * @param zoneList
     */
    public void orderZoneList(ArrayList<Zone> zoneList) {
        DataManager.getInstance().orderZoneList(zoneList);
    }

    /**
     * 新增区域
     * @return
     */
    public ApiObservable<Zone> doRequestAddZone(String homeCode, String roomName, String iconUrl) {
        return Api.getInstance().addZone(getAccessToken(), homeCode, roomName, iconUrl);
    }


    /**
     * 获取单个区域的信息
     * @return
     */
    public ApiObservable<Zone> doRequestGetZoneWithDevices(String zoneCode, int filter) {
        return Api.getInstance().getZoneWithDevices(getAccessToken(), zoneCode, filter);
    }

    /**
     * 获取所有Home、Zone、Room及其设备
     * @return
     */
    public ApiObservable<List<ArrayList<? extends Serializable>>> doRequestGetHomeZoneRoomWithDevices() {
        return Api.getInstance().getHomeZoneRoomWithDevices(getAccessToken());
    }

    /**
     * 获取所有区域及其设备
     * @return
     */
    public ApiObservable<Boolean>  getAreasWithDevices() {
        return Api.getInstance().getAreasWithDevices(getAccessToken());
    }

    /**
     * 修改区域
     * @return
     */
    public ApiObservable<Zone> doRequestUpdateZone(String zoneCode, String roomName, String iconUrl) {
        return Api.getInstance().updateZone(getAccessToken(), zoneCode, roomName, iconUrl);
    }
    /**
     * 删除区域
     * @param zoneCode
     * @return
     */
    public ApiObservable<String> doRequestDeleteZone(String zoneCode) {
        return Api.getInstance().deleteZone(getAccessToken(), zoneCode);
    }

    /**************************************Device******************************************/
    /**
     * 删除设备
     * @return
     */
    public ApiObservable<Boolean> doRequestDeviceDelete(Device device) {
        // A top-level device is deleted directly by its own MAC address and type. A sub-device is
        // removed from its parent instead. The parent is looked up in the local cache, and empty
        // strings are sent for the parent fields if none is found. A null `device` fails here with
        // an exception.
        if (!device.isSubSet()) {
            return Api.getInstance().deviceDelete(getAccessToken(), device.getMac(), device.getDeviceType());
        } else {
            Device parent = DataManager.getInstance().getParentDeviceByChild(device.getMac());
            return Api.getInstance().deleteSlave(getAccessToken(), parent == null ? "" : parent.getMac(), parent == null ? "" : parent.getDeviceType(),
                    device.getMac(), device.getDeviceType());
        }

    }
    /**
     * 更新设备
     * @return
     */
    public ApiObservable<Device> doRequestDeviceUpdateInHome(String mac, String deviceType, String deviceAlias, String logo, String homeCode) {
        // Bad input is reported as an observable that errors, not as a thrown exception, so
        // callers see it through their subscription. Only this home variant checks its arguments;
        // the zone and room variants send whatever they are given.
        if (TextUtils.isEmpty(mac)) {
            return new ApiObservable().observable(Flowable.error(ApiException.error(new IllegalAccessException("mac is null"))));
        }

        if (TextUtils.isEmpty(deviceType)) {
            return new ApiObservable().observable(Flowable.error(ApiException.error(new IllegalAccessException("deviceType is null"))));
        }
        // The area-type argument is 1 for home, 2 for zone and 3 for room across the three update
        // methods. The bind and unbind methods below use 1 and 3 the same way.
        return Api.getInstance().deviceUpdate(getAccessToken(), mac, deviceType, deviceAlias, homeCode, 1, logo);
    }

    public ApiObservable<Device> doRequestDeviceUpdateInZone(String mac, String deviceType, String deviceAlias, String logo, String zoneCode) {
        return Api.getInstance().deviceUpdate(getAccessToken(), mac, deviceType, deviceAlias, zoneCode, 2, logo);
    }

    public ApiObservable<Device> doRequestDeviceUpdateInRoom(String mac, String deviceType, String deviceAlias, String logo, String roomCode) {
        return Api.getInstance().deviceUpdate(getAccessToken(), mac, deviceType, deviceAlias, roomCode, 3, logo);
    }

    /**
     * 控制设备
     * @return
     */
    public ApiObservable<Boolean> doRequestDeviceControl(String mac, String deviceType, ArrayList<Cmd.DataCmd> dataCmds) {
        // The packet count defaults to `LanControl.getPackSendCount()`, read at call time. Batch
        // control and scene triggering use the same default.
        return doRequestDeviceControl(mac, deviceType, dataCmds, LanControl.getPackSendCount());
    }

    public ApiObservable<Boolean> doRequestDeviceControl(String mac, String deviceType, ArrayList<Cmd.DataCmd> dataCmds, int packSendCount) {
        return Api.getInstance().deviceControl(getAccessToken(), mac, deviceType, dataCmds, packSendCount);
    }

    /**
     * 批量控制设备
     * @return
     */
    public ApiObservable<Boolean> doRequestDeviceBatchControl(ArrayList<Rule> rules) {
        return doRequestDeviceBatchControl(rules, LanControl.getPackSendCount());
    }

    public ApiObservable<Boolean> doRequestDeviceBatchControl(ArrayList<Rule> rules, int packSendCount) {
        return Api.getInstance().deviceBatchControl(getAccessToken(), rules, packSendCount);
    }

    /**
     * 获取设备信息
     * @return
     */
    public ApiObservable<Device> doRequestGetDeviceInfo(String mac, String deviceType) {
        return Api.getInstance().getDeviceInfo(getAccessToken(), mac, deviceType);
    }

    /**
     * 获取下层设备
     * @param mac
     * @return
     */
    public ArrayList<Device> getHostChildList(String mac) {
        // Reads the cached child list for the host with this MAC address; `getParentDeviceByChild`
        // is the reverse lookup.
        return DataManager.getInstance().getChildListInDevice(mac);
    }

    /**
     * 获取上层设备
     * @param mac
     * @return
     */
    public Device getParentDeviceByChild(String mac) {
        return DataManager.getInstance().getParentDeviceByChild(mac);
    }

    /***
     * 对数据相关的Home的具体设备进行排序
     * @param deviceList
     */
    public void orderHomeDeviceList(ArrayList<Device> deviceList) {
        DataManager.getInstance().orderHomeDeviceList(deviceList);
    }

    /**
     * 获取设备的绑定关系列表
     * @param sno
     * @return
     */
    public ArrayList<Device> getHostList(String sno) {
        return DataManager.getInstance().getHostList(sno);
    }

    /**************************************Slaver******************************************/
    /**
     * 设备绑定子设备
     * @param mac
     * @param deviceType
     * @param homeCode
     * @param roomCode
     * @return
     */
    public ApiObservable<Boolean> doRequestDeviceAddChild(String mac, String deviceType, String homeCode, String roomCode,
                                                          String slave) {
        return Api.getInstance().addSlaveToDevice(getAccessToken(), mac, deviceType, homeCode, roomCode, slave);
    }

    public ApiObservable<Boolean> doRequestDeviceAddChild(String mac, String deviceType, String homeCode, String roomCode,
                                                          int type, int wirelessMode, String slaveAddr) {
        // Packs the slave's fields into a map and serialises it with `JSONUtils.toJson` into the
        // string the first overload takes as-is. For example, type 2, wireless mode 1 and address
        // "A1" produce a JSON object with those three keys.
        ArrayMap<String, Object> slave = new ArrayMap<>();
        slave.put("type", type);
        slave.put("wirelessMode", wirelessMode);
        slave.put("slaveAddr", slaveAddr);
        return Api.getInstance().addSlaveToDevice(getAccessToken(), mac, deviceType, homeCode, roomCode, JSONUtils.toJson(slave));
    }

    public ApiObservable<Boolean> doRequestDeviceAddChild(String mac, String deviceType, String homeCode, String roomCode,
                                                          int type, int wirelessMode) {
        ArrayMap<String, Object> slave = new ArrayMap<>();
        slave.put("type", type);
        slave.put("wirelessMode", wirelessMode);
        // The same packing without an address: the "slaveAddr" key is left out rather than set to
        // null.
        return Api.getInstance().addSlaveToDevice(getAccessToken(), mac, deviceType, homeCode, roomCode, JSONUtils.toJson(slave));
    }

    /**
     * 获取子设备
     * @param
     * @return
     */
    public ApiObservable<ArrayList<Device>> doRequestDeviceListWithChild() {
        return Api.getInstance()
                .deviceListWithSlaves(getAccessToken());
    }

    /**************************************Scene******************************************/
    /**
     * 获取首页场景列表
     * @return
     */
    public ArrayList<Scene> getSceneList() {
        // The local cache of scenes. `doRequestGetScenes` fetches them from the cloud instead.
        return DataManager.getInstance().getSceneList();
    }

    /**
     * 得到指定的场景
     * @param sceneCode
     * @return
     */
    public Scene getScene(String sceneCode) {
        return DataManager.getInstance().getScene(sceneCode);
    }

    /***
     * 对数据相关的Scene进行排序
     * @param sceneList
     */
    public void orderSceneList(ArrayList<Scene> sceneList){
        DataManager.getInstance().orderSceneList(sceneList);
    }

    /**
     * 从网络上更新所有场景
     */
    public ApiObservable<ArrayList<Scene>> doRequestGetScenes() {
        return Api.getInstance().getScenes(getAccessToken());
    }

    /**
     * 从网络上得到场景信息
     * @return
     */
    public ApiObservable<Scene> doRequestGetScene(String sceneCode) {
        return Api.getInstance().getScene(getAccessToken(), sceneCode);
    }

    /**
     * 新增场景
     * @param homeCode
     * @param name
     * @param icon
     * @param device
     * @return
     */
    public ApiObservable<Scene> doRequestAddSceneWithDevicesAndTimers(String homeCode, String name, String icon, ArrayList<Rule> device, ArrayList<Timer> timers) {
        // Creates the scene together with its device rules and timers in a single request.
        return Api.getInstance().addSceneWithDevicesAndTimers(getAccessToken(), homeCode, name, icon, device, timers);
    }

    /**
     * 删除场景
     * @param sceneCode
     * @return
     */
    public ApiObservable<String> doRequestDeleteScene(String sceneCode) {
        return Api.getInstance().deleteScene(getAccessToken(), sceneCode);
    }

    /**
     * 修改场景
     * @param sceneCode
     * @param homeCode
     * @param name
     * @param icon
     * @param device
     * @return
     */
    public ApiObservable<Scene> doRequestUpdateSceneWithDevices(String sceneCode, String homeCode, String name, String icon, ArrayList<Rule> device) {
        return Api.getInstance().updSceneWithDevices(getAccessToken(), sceneCode, homeCode, name, icon, device);
    }

    /**
     * 激活场景
     * @param sceneCode
     * @return
     */
    public ApiObservable<Boolean> doRequestTriggerScene(String sceneCode) {
        return doRequestTriggerScene(sceneCode, LanControl.getPackSendCount());
    }

    public ApiObservable<Boolean> doRequestTriggerScene(String sceneCode, int packSendCount) {
        // Cloud trigger with a packet count. The `doRequestTriggerSceneInLan` methods trigger over
        // the LAN instead.
        return Api.getInstance().triggerScene(getAccessToken(), sceneCode, packSendCount);
    }

    /**
     * 给场景布置设备
     * @param sceneCode
     * @param devices
     * @return
     */
    public ApiObservable<Scene> doRequestConfigScene(String sceneCode, ArrayList<Rule> devices) {
        return Api.getInstance().configScene(getAccessToken(), sceneCode, devices);
    }

    //*********************************Timer********************************//

    /**
     * 获取时间定时器列表
     * @return
     */
    public ArrayList<Timer> getTimerList() {
        // The cached timer list. `getSceneTimerList` and `getDeviceTimerList` return the timers
        // filtered by scene or device.
        return DataManager.getInstance().getTimerList();
    }

    public Timer getTimer(String code) {
        return DataManager.getInstance().getTimer(code);
    }
    /**
     * 获取场景的定时器
     * @param sceneCode
     * @return
     */
    public ArrayList<Timer> getSceneTimerList(String sceneCode) {
        return DataManager.getInstance().getSceneTimerList(sceneCode);
    }

    /**
     * 获取设备定时器
     * @param deviceCode
     * @return
     */
    public ArrayList<Timer> getDeviceTimerList(String deviceCode) {
        return DataManager.getInstance().getDeviceTimerList(deviceCode);
    }

    /***
     * 对数据相关的Timer进行排序
     * @param timerList
     */
    public void orderTimerList(ArrayList<Timer> timerList){
        DataManager.getInstance().orderTimerList(timerList);
    }

    /**
     * 新增或修改时间定时器
     * @param timer
     * @return
     */
    public ApiObservable<String> doRequestAddOrUpdateTimer(Timer timer) {
        // One call serves both adding and updating a timer; the `Timer` object itself carries what
        // tells them apart.
        return Api.getInstance().addOrUpdateTimer(getAccessToken(), timer);
    }

    /**
     * 获取时间定时器
     * @param timerCode
     * @param homeCode
     * @return
     */
    public ApiObservable<Timer> doRequestGetTimer(String timerCode, String homeCode) {
        return Api.getInstance().getTimer(getAccessToken(), timerCode, homeCode);
    }

    /**
     * 更改定时器的状态
     * @param timerCode
     * @param status
     * @return
     */
    public ApiObservable<Timer> doRequestChangeTimerStatus(String timerCode, int status) {
        // The status integer is sent unchanged. This method itself does not check its range.
        return Api.getInstance().changeTimerStatus(getAccessToken(), timerCode, status);
    }

    /**
     * 当前所有定时器
     * @return
     */
    public ApiObservable<ArrayList<Timer>> doRequestGetTimerList() {
        return Api.getInstance().getTimers(getAccessToken());
    }

    /**
     * 删除时间定时器
     * @param timerCode
     * @return
     */
    public ApiObservable<String> doRequestDeleteTimer(String timerCode) {
        return Api.getInstance().deleteTimer(getAccessToken(), timerCode);
    }

    public ApiObservable<LinkedHashMap<String, Object>> doRequestGetDeviceCustomInfo(String mac, String deviceType, String key) {
        // Reads one custom-info entry for the device by its key, returned as an ordered map.
        return Api.getInstance().getCloudStorage(getAccessToken(), mac, deviceType, key);
    }

    public ApiObservable<Boolean> doRequestCancelDeviceAuthority(String shareId, ArrayList<Device> lists) {
        return Api.getInstance().cancelDeviceAuthority(getAccessToken(), shareId, lists);
    }

    public ApiObservable<Boolean> doRequestDeleteRoomAuthority(String shareId, ArrayList<Room> lists) {
        return Api.getInstance().deleteRoomAuthority(getAccessToken(), shareId, lists);
    }

    public ApiObservable<Boolean> doRequestCancelRoomAuthority(String shareId, ArrayList<Home> lists) {
        return Api.getInstance().cancelRoomAuthority(getAccessToken(), shareId, lists);
    }

    public ApiObservable<String> startShareDeviceAuthorityByTime(String shareId, ArrayList<Device> lists, String expireTime) {
        return Api.getInstance().startShareDeviceAuthority(getAccessToken(), shareId, lists, expireTime);
    }

    public ApiObservable<String> startShareDeviceAuthority(String shareId, ArrayList<Device> lists) {
        // The untimed share forms send an empty string as the expiry time. The `ByTime` forms pass
        // the caller's value in the same place.
        return Api.getInstance().startShareDeviceAuthority(getAccessToken(), shareId, lists, "");
    }

    public ApiObservable<String> startShareHomeAuthorityByTime(String shareId, ArrayList<Home> lists, String expireTime) {
        return Api.getInstance().startShareHomeAuthority(getAccessToken(), shareId, lists, expireTime);
    }

    public ApiObservable<String> startShareHomeAuthority(String shareId, ArrayList<Home> lists) {
        return Api.getInstance().startShareHomeAuthority(getAccessToken(), shareId, lists, "");
    }

    public ApiObservable<String> startShareRoomAuthorityByTime(String shareId, ArrayList<Room> lists, String expireTime) {
        return Api.getInstance().startShareRoomAuthority(getAccessToken(), shareId, lists, expireTime);
    }

    public ApiObservable<String> startShareRoomAuthority(String shareId, ArrayList<Room> lists) {
        return Api.getInstance().startShareRoomAuthority(getAccessToken(), shareId, lists, "");
    }

    public ApiObservable<Boolean> doRequestShareDeviceAuthority(String shareId, ArrayList<Device> lists) {
        return Api.getInstance().shareDeviceAuthority(getAccessToken(), shareId, lists);
    }

    public ApiObservable<Boolean> doRequestShareRoomAuthority(String shareId, ArrayList<Room> lists) {
        return Api.getInstance().shareRoomAuthority(getAccessToken(), shareId, lists);
    }

    public ApiObservable<Boolean> doRequestShareHomeAuthority(String shareId, ArrayList<Home> lists) {
        return Api.getInstance().shareHomeAuthority(getAccessToken(), shareId, lists);
    }

    public ApiObservable<Boolean> configShareDeviceAuthority(String shareId, ArrayList<Device> lists, String startAt, String endAt) {
        // The device and home share configurations each send a start and an end time for the
        // shared lists.
        return Api.getInstance().configAuthDevice(getAccessToken(), shareId, lists, startAt, endAt);
    }

    public ApiObservable<Boolean> configShareHomeAuthority(String shareId, ArrayList<Home> lists, String startAt, String endAt) {
        return Api.getInstance().configAuthHome(getAccessToken(), shareId, lists, startAt, endAt);
    }

    public ApiObservable<Boolean> doauthorize(String code) {
        return Api.getInstance().authorize(code, getAccessToken());
    }

    public ApiObservable<Boolean> confirmAuthority(String code) {
        // Confirming and disagreeing share one endpoint: "1" confirms and "0" disagrees, the same
        // pattern as `acceptAuthority` and `refuseAuthority`.
        return Api.getInstance().confirmAuthority(code, getAccessToken(), "1");
    }

    public ApiObservable<Boolean> disAgreeAuthority(String code) {
        return Api.getInstance().confirmAuthority(code, getAccessToken(), "0");
    }

    public ApiObservable<StaffCode> generateCode() {
        // The staff code, case and check-code calls all send the current access token, with the
        // code first where one is given.
        return Api.getInstance().generateCode(getAccessToken());
    }

    public ApiObservable<Boolean> closeCasesByUser(String code) {
        return Api.getInstance().closeCasesByUser(code, getAccessToken());
    }

    public ApiObservable<List<StaffCase>> getAllCasesByUser() {
        return Api.getInstance().getAllCasesByUser(getAccessToken());
    }

    public ApiObservable<Boolean> hideCasesByUser(String code) {
        return Api.getInstance().hideCasesByUser(code, getAccessToken());
    }

    public ApiObservable<Boolean> doRequestUploadDeviceLog(ArrayList<Device> lists) {
        return Api.getInstance().commandUploadDeviceLog(getAccessToken(), lists);
    }

    /**************************************Rule******************************************/
    public ApiObservable<ArrayList<DataModel>> getBatchDataModel() {
        return Api.getInstance().getBatchDataModel(getAccessToken());
    }


    //***************************************************Staff********************************************************//

    public ApiObservable<Staff> doCheckCode(String code) {
        return Api.getInstance().checkCode(code, getAccessToken());
    }

    public ApiObservable<ResetPwdData> doResetPwdCheckCode(String account, String code) {
        // Checks a reset code for an account without a session, returning the reset data used to
        // set a new password.
        return Api.getInstance().resetPwdCheckCode(account, code);
    }

    public ApiObservable<String> doRequestCheckSmsResetPwd(String phone, String smsCode) {
        return Api.getInstance().checkSmsResetPwd(phone, smsCode);
    }

    public void doScanBloothDevice() {
        // Bluetooth scanning is started and stopped through the BLE manager. Found devices are
        // reported through the listener set in `setSDKListener`.
        BleManager.Companion.getInstance().scanDevice();
    }

    public void doStopBloothDevice() {
        BleManager.Companion.getInstance().stopScan();
    }

    public ApiObservable<AppVersion> doRequestDeviceVersion(String appCode, String homeCode) {
        // Device version lookup with type 5. This overload sends the home code as the second
        // argument and null as the third.
        return Api.getInstance().recentVersion(appCode, homeCode, null, 5);
    }

    public ApiObservable<AppVersion> doRequestDeviceVersion(String appCode, String homeCode, String version) {
        // This overload sends the version as the second argument and the home code as the third.
        return Api.getInstance().recentVersion(appCode, version, homeCode, 5);
    }

    public ApiObservable<Boolean> doRequestDeviceVersionUpdate(String mac, String version, String hostCode) {
        return Api.getInstance().deviceVersionUpdate(getAccessToken(), mac, version, hostCode);
    }

    public ApiObservable<String> doRequestGetAmazonSkillCode(String clientId, String state, String uri) {
        // The skill calls all go to the same external voice-assistant service. Only the code
        // request is sent without the user's access token.
        return Api.getInstance().getAmazonSkillCode(clientId, state, uri);
    }

    public ApiObservable<Amazon> doRequestGetAmazonSkillStatus(String code) {
        return Api.getInstance().getAmazonSkillStatus(getAccessToken(), code);
    }

    public ApiObservable<Amazon> doRequestBindAmazon(String refreshToken, String state, String uri) {
        return Api.getInstance().bindAmazon(getAccessToken(), refreshToken, state, uri);
    }

    public ApiObservable<Boolean> doRequestDisableAmazonSkill(String code) {
        return Api.getInstance().disableAmazonSkill(getAccessToken(), code);
    }

    public ApiObservable<Boolean> doRequestAccountExist(String mobile) {
        return Api.getInstance().accountExist(mobile);
    }

    public ApiObservable<Boolean> registForCode(String phone, String pwd, String code) {
        return Api.getInstance().registForCode(phone, pwd, code);
    }

    public ApiObservable<Boolean> sendRegistCodeEmail(String email) {
        return Api.getInstance().sendRegistCodeEmail(email);
    }

    public ApiObservable<Boolean> sendRegistCodeEmail(String email, String name, String pwd) {
        return Api.getInstance().sendRegistCodeEmail(email, name, pwd);
    }

    public ApiObservable<Boolean> checkRegistCode(String email, String code) {
        return Api.getInstance().checkRegistCode(email, code);
    }

    public ApiObservable<Boolean> doRequestBindDeviceToHome(String homeCode, String mac, String deviceType) {
        // Binding to a home uses area type 1 and binding to a room uses 3. Each has a
        // single-device form and a device-list form.
        return Api.getInstance().bindDeviceToArea(getAccessToken(), homeCode, 1, mac, deviceType);
    }

    public ApiObservable<Boolean> doRequestUnBindDeviceInHome(String homeCode, String mac, String deviceType) {
        return Api.getInstance().unBindDeviceInArea(getAccessToken(), homeCode, 1, mac, deviceType);
    }

    public ApiObservable<Boolean> doRequestBindDeviceToRoom(String roomCode, String mac, String deviceType) {
        return Api.getInstance().bindDeviceToArea(getAccessToken(), roomCode, 3, mac, deviceType);
    }

    public ApiObservable<Boolean> doRequestUnBindDeviceInRoom(String roomCode, String mac, String deviceType) {
        return Api.getInstance().unBindDeviceInArea(getAccessToken(), roomCode, 3, mac, deviceType);
    }

    public ApiObservable<Boolean> doRequestBindDeviceToHome(String homeCode, ArrayList<Device> lists) {
        return Api.getInstance().bindDeviceToArea(getAccessToken(), homeCode, 1, lists);
    }

    public ApiObservable<Boolean> doRequestUnBindDeviceInHome(String homeCode, ArrayList<Device> lists) {
        return Api.getInstance().unBindDeviceInArea(getAccessToken(), homeCode, 1, lists);
    }

    public ApiObservable<Boolean> doRequestBindDeviceToRoom(String roomCode, ArrayList<Device> lists) {
        return Api.getInstance().bindDeviceToArea(getAccessToken(), roomCode, 3, lists);
    }

    public ApiObservable<Boolean> doRequestUnBindDeviceInRoom(String roomCode, ArrayList<Device> lists) {
        return Api.getInstance().unBindDeviceInArea(getAccessToken(), roomCode, 3, lists);
    }

    public ApiObservable<Boolean> doRequestSetRoomScenePanel(String homeCode, String userCode, String buttonCode, List<String> sceneCodes) {
        // Sends area type 3 together with the home code, user code, button code and scene codes
        // for the panel button.
        return Api.getInstance().setScenePanel(getAccessToken(), homeCode, 3, userCode, buttonCode, sceneCodes);
    }

    public ApiObservable<List<Key>> doRequestgetRoomScenePanel(String roomCode, String code, String buttonCode) {
        return Api.getInstance().getScenePanel(getAccessToken(), 3, roomCode, code, buttonCode);
    }



    public ApiObservable<String> doRequestDeleteHome(String homeCode) {
        return Api.getInstance().deleteHome(getAccessToken(), homeCode);
    }

    public ApiObservable<String> doRegistByName(String name, String pwd) {
        return Api.getInstance().registByName(name, pwd);
    }

    public ApiObservable<String> doRegistByNameReceiveEmail(String name, String pwd, int level, String email) {
        return Api.getInstance().registByName(name, pwd, level, email);
    }

    public ApiObservable<String> getConfigTransferCodeByType(int type, String deviceList, Scope scope) {
        // Same request as `getConfigTransferCode`, but the caller chooses the type and fills the
        // second slot, here a device-list string.
        return Api.getInstance().getConfigTransferCode(getAccessToken(), type, deviceList, scope);
    }

    public ApiObservable<Boolean> logAuthorize(boolean reset) {
        return Api.getInstance().logAuthorize(getAccessToken(), reset);
    }

    public ApiObservable<Boolean> destroyGdprRelatedUserAccout(String loginName , String password , boolean isImmediatelyDelete) {
        // Invalid arguments throw an `IllegalArgumentException` right away, before any request
        // exists. `doRequestDeviceUpdateInHome` reports bad input as an observable error instead.
        if (null == loginName || loginName.isEmpty()) {
            throw new IllegalArgumentException(" para loginName is null or empty");
        }
        if (null == password || password.isEmpty()) {
            throw new IllegalArgumentException(" para password is null or empty");
        }
        return Api.getInstance().accountDel(getAccessToken(),loginName,password,isImmediatelyDelete);
    }

    public ApiObservable<Boolean> setUserGdprInfo(Map<GdprPolicyType,Boolean> gdprPolicyAuthInfos) {
        // A null or empty map is rejected the same way, so at least one policy decision must be
        // sent.
        if (null == gdprPolicyAuthInfos || gdprPolicyAuthInfos.isEmpty()) {
            throw new IllegalArgumentException(" para is null or empty");
        }
        return Api.getInstance().gdprAuthorizeSet(getAccessToken(),gdprPolicyAuthInfos);
    }

    public ApiObservable<GdprPolicy> getGdprPolicyUrl(GdprPolicyType gdprPolicyType, String Language) {
        // A null type or `GdprPolicyType.Unknow` becomes an empty string. Any other type is sent
        // as its enum constant name, which is exactly what `name()` returns. The language is
        // passed through unchanged.
        return Api.getInstance().getPolicy(null == gdprPolicyType || gdprPolicyType == GdprPolicyType.Unknow ? "" : gdprPolicyType.name(), Language);
    }
}
