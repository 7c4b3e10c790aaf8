package com.solmeno.id3.sdk;
import android.os.Handler;

import androidx.collection.ArrayMap;
import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Rule;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.data.response.AreaDeleteResponse;
import com.solmeno.id3.sdk.data.response.BaseResponse;
import com.solmeno.id3.sdk.data.response.SceneConfigResponse;
import com.solmeno.id3.sdk.data.response.SceneDeleteResponse;
import com.solmeno.id3.sdk.data.response.ShareCodeResponse;
import com.solmeno.id3.sdk.data.response.TimerBaseResponse;
import com.solmeno.id3.sdk.data.response.UserInfoResponse;
import com.solmeno.id3.sdk.data.response.UserTokenResponse;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.service.ApiService;
import com.solmeno.id3.sdk.utils.JSONUtils;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.reactivestreams.Publisher;

/**
 * Each method builds a parameter map, mostly with a fresh msgId. It wraps the service Flowable in
 * an ApiObservable and updates DataManager only on the success path.
 */
class Api {
    private ApiService mApiService;

    private SDKListener sdkListener;

    private Handler uiHandler;

    /**
     * 校验用户token，accessToken无效时请求接口刷新token，然后获取用户信息。
     *
     * @return User
     */
    public ApiObservable<User> checkTokenIn() {
        // The access token is read once. Both branches and the refresh request use this value.
        String accessToken = DataManager.getInstance().getAccessToken();
        // 检查accessToken的有效性；必要时刷新token
        Flowable<UserTokenResponse> tokenFlowable;
        // When the stored token is still valid, no request is made. A local response with retCode
        // 20000 and the stored tokens feeds the same concatMap as a refreshed one.
        if (DataManager.getInstance().isTokenValid(accessToken)) {
            // accessToken有效，不请求刷新token接口。
            String refreshToken = DataManager.getInstance().getRefreshToken();
            UserTokenResponse tempResponse = new UserTokenResponse();
            tempResponse.setRetCode("20000");
            tempResponse.setAccessToken(accessToken);
            tempResponse.setRefreshToken(refreshToken);
            tokenFlowable = Flowable.just(tempResponse);
        } else {
            // accessToken无效，请求接口刷新token
            ArrayMap<String, Object> requestParameter = new ArrayMap<>();
            requestParameter.put("accessToken", accessToken);
            requestParameter.put("refreshToken", DataManager.getInstance().getRefreshToken());
            requestParameter.put("msgId", generateMsgId());
            // With no ApiService, apiServiceNotInit supplies the Flowable in place of a network
            // call. Every method below uses the same fallback.
            tokenFlowable = mApiService == null ? apiServiceNotInit(new UserTokenResponse()) : mApiService.refreshToken(requestParameter);
        }
        // 保存accessToken、refreshToken，获取用户信息
        return new ApiObservable<User>().observable(tokenFlowable.concatMap(new Function<UserTokenResponse, Publisher<UserInfoResponse>>() {
                    // This flag belongs to the one Function object built for this call. Once a
                    // token response has succeeded, any later item skips saving the tokens and
                    // goes straight to fetching user info with the stored access token.
                    public volatile boolean isSuccess = false;

                    @Override
                    public Publisher<UserInfoResponse> apply(@NonNull UserTokenResponse userTokenResponse) throws Exception {
                        // A null token response becomes error 20009.
                        if (userTokenResponse == null) {
                            throw ApiException.error("20009", null);
                        } else {
                            if (isSuccess) {
                                ArrayMap<String, Object> requestParameter = new ArrayMap<>();
                                requestParameter.put("accessToken", DataManager.getInstance().getCurUser().getAccessToken());
                                requestParameter.put("msgId", generateMsgId());
                                return mApiService.getUserInfo(requestParameter);
                            }
                            if (userTokenResponse.isSuccess()) {
                                isSuccess = true;
                                // 保存accessToken、refreshToken
                                DataManager.getInstance().saveToken(userTokenResponse.getAccessToken(), userTokenResponse.getRefreshToken());
                                DataManager.getInstance().saveTokenTime(userTokenResponse.getAccessToken());
                                User curUser = DataManager.getInstance().getCurUser();
                                curUser.updateUserToken(userTokenResponse);
                                DataManager.getInstance().setCurUser(curUser);
                                ArrayMap<String, Object> requestParameter = new ArrayMap<>();
                                requestParameter.put("accessToken", DataManager.getInstance().getCurUser().getAccessToken());
                                requestParameter.put("msgId", generateMsgId());
                                return mApiService.getUserInfo(requestParameter);
                            }else if (userTokenResponse.isNeedReLogin()) {
                                if(uiHandler!=null &&sdkListener!=null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sdkListener.didNeedReLogin();
                                        }
                                    });
                                }
                            }
                        }
                        // Every path that does not return user info ends here, including the
                        // re-login case. The error carries the server's retCode and message.
                        throw ApiException.error(userTokenResponse.getRetCode(), userTokenResponse.getRetMsg());
                    }
                })
                .map(new Function<UserInfoResponse, User>() {

                    @Override
                    public User apply(@NonNull UserInfoResponse userInfoResponse) throws Exception {
                        // A failed user info response becomes an ApiException with the server's
                        // code and message.
                        if (userInfoResponse.isSuccess()) {
                            User curUser = DataManager.getInstance().getCurUser();
                            if (curUser != null) {
                                curUser.updateUserInfo(userInfoResponse);
                                DataManager.getInstance().setCurUser(curUser);
                            }
                            // The cache load and the MQ connection start only after user info
                            // succeeds. The returned user may still be null if no current user was
                            // cached.
                            DataManager.getInstance().getAllCache();
                            MQManager.getInstance().connect();
                            return curUser;
                        } else
                            throw ApiException.error(userInfoResponse.getRetCode(), userInfoResponse.getRetMsg());
                    }
                }));
    }
    public ApiObservable<Boolean> closeCasesByUser(String csaeCode, String accessToken) {
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("caseNo", csaeCode);
        requestParameter.put("msgId", generateMsgId());
        // The access token and SDKConfig.DOMAIN travel as separate service arguments. Only caseNo
        // and msgId go in the parameter map.
        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.closeCasesByUser(SDKConfig.DOMAIN, accessToken, requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse commonResponse) throws Exception {
                return true;
            }
        }));
    }
    public ApiObservable<Boolean> closeFeedback(String accessToken, String fbNo) {
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("fbNo", fbNo);
        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.closeFeedback(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse commonResponse) throws Exception {
                return true;
            }
        }));
    }

    /**
     * The devices go in as a JSON tree rather than a JSON string. The result is the response's own
     * success flag rather than a fixed true.
     */
    public ApiObservable<Boolean> commandUploadDeviceLog(String accessToken, ArrayList<Device> deviceList) {
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());

        // devices
        ArrayList<Object> devices = new ArrayList<>();
        // A null list sends an empty devices array.
        if (deviceList != null) {
            for (Device device : deviceList) {
                // LinkedHashMap keeps mac ahead of deviceType in the serialized JSON.
                Map<String, String> deviceMap = new LinkedHashMap<>();
                deviceMap.put("mac", device.getMac());
                deviceMap.put("deviceType", device.getDeviceType());
                devices.add(deviceMap);
            }
        }
        requestParameter.put("devices", JSONUtils.toJsonTree(devices));
        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.commandUploadDeviceLog(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse commonResponse) throws Exception {
                return commonResponse.isSuccess();
            }
        }));
    }

    /**
     * 授权设备给指定账号
     *
     * @param accessToken accessToken
     * @param account     分享给指定的账号
     * @param deviceList    分享设备
     * @param timeSpan    存续时间长度
     * @param authAlias   被授权人备注名称
     * @return 成功后返回true
     */
    public ApiObservable<Boolean> configAuthDevice(String accessToken, final String account, final ArrayList<Device> deviceList, String timeSpan, String authAlias) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("destAccount", account);
        // resourceType is 1 for device authorization. Home and area authorization below use 0.
        requestParameter.put("resourceType", 1);
        // timeSpan and authAlias must not be null. When timeSpan is non-empty, authAlias is sent
        // along with limitSecs even if it is empty.
        if (!timeSpan.isEmpty()) {
            requestParameter.put("limitSecs", timeSpan);
            requestParameter.put("authAlias", authAlias);
        }
        if (!authAlias.isEmpty()) {
            requestParameter.put("authAlias", authAlias);
        }
        // 设备列表
        ArrayList<Object> devices = new ArrayList<>();
        if (deviceList != null) {
            for (Device device : deviceList) {
                Map<String, String> deviceMap = new LinkedHashMap<>();
                deviceMap.put("mac", device.getMac());
                deviceMap.put("deviceType", device.getDeviceType());
                devices.add(deviceMap);
            }
        }
        requestParameter.put("devices", JSONUtils.toJson(devices));

        // The fallback response is a ShareCodeResponse, but the mapper reads it only as a
        // BaseResponse.
        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new ShareCodeResponse()) : mApiService.configAuth(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                // deviceList must not be null here, unlike the request loop above. On success,
                // each device is marked shared with the current user's email and saved, which
                // needs a current user.
                for (Device device : deviceList) {
                    device.setIsShared(1);
                    device.setSharedBy(DataManager.getInstance().getCurUser().getEmail());
                    DataManager.getInstance().saveDevice(device);
                }
                return true;
            }
        }));
    }

    /**
     * 授权家庭给指定账号
     *
     * @param accessToken accessToken
     * @param account     分享给指定的账号
     * @param areaList    分享区
     * @param effectiveTime    过期时间
     * @param authAlias   被授权人备注名称
     * @return 成功后返回true
     */
    public ApiObservable<Boolean> configAuthHome(String accessToken, final String account, final ArrayList<Home> areaList, String effectiveTime, String authAlias) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("destAccount", account);
        requestParameter.put("resourceType", 0);
        if (!authAlias.isEmpty()) {
            requestParameter.put("authAlias", authAlias);
        }
        // This method sends an expiry as expireTime, while configAuthDevice sends limitSecs.
        if (!effectiveTime.isEmpty()) {
            requestParameter.put("expireTime", effectiveTime);
        }

        // 区域code
        ArrayList<String> areaCodeList = new ArrayList<>();
        if (areaList != null) {
            for (Home home : areaList) {
                areaCodeList.add(home.getCode());
            }
        }
        // Only the home codes are sent, as a JSON string array. A null list sends an empty array.
        requestParameter.put("areas", JSONUtils.toJson(areaCodeList));
        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new ShareCodeResponse()) : mApiService.configAuth(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                // areaList must not be null here, and a current user must exist. Each home is
                // marked shared and saved locally only after the server accepts.
                for (Home home : areaList) {
                    home.setIsShared(1);
                    home.setSharedBy(DataManager.getInstance().getCurUser().getEmail());
                    DataManager.getInstance().saveHome(home);
                }
                return true;
            }
        }));

    }


    /**
     * 场景配置<br>
     *
     * @return 配置后的场景
     */
    public ApiObservable<Scene> configScene(String accessToken, final String sceneCode, final ArrayList<Rule> rules) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("sceneCode", sceneCode);
        // rules
        final ArrayList ruleList = new ArrayList<>();
        if (rules != null) {
            for (Rule rule : rules) {
                Map<String, Object> ruleMap = new LinkedHashMap<>();
                ruleMap.put("mac", rule.getMac());
                ruleMap.put("deviceType", rule.getDeviceType());

                // DataCMD
                ArrayList<Cmd.DataCmd> cmdList = rule.getCmdList();
                // getCmdList() must not be null. Command names share the map with mac and
                // deviceType, so a later key with the same name replaces the earlier one.
                for (Cmd.DataCmd dataCmd : cmdList) {
                    ruleMap.put(dataCmd.getName(), dataCmd.getData());
                }
                ruleList.add(ruleMap);
            }
        }

        requestParameter.put("rules", JSONUtils.toJson(ruleList));
        requestParameter.put("msgId", generateMsgId());

        return new ApiObservable<Scene>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new SceneConfigResponse()) : mApiService.configScene(requestParameter)).map(new Function<SceneConfigResponse, Scene>() {
            @Override
            public Scene apply(@NonNull SceneConfigResponse sceneConfigResponse) throws Exception {
                Scene scene = DataManager.getInstance().getScene(sceneCode);
                if (scene == null) {
                    scene = new Scene();
                    scene.setSceneCode(sceneCode);
                }
                // The scene gets the serialized-shape maps, not the Rule objects. A scene missing
                // from the cache is created here but not saved.
                scene.setRules(ruleList);
                return scene;
            }
        }));
    }

    /**
     * 用户确认接受授权。<br>
     *
     * @return 成功后返回true
     */
    public ApiObservable<Boolean> confirmAuthority(String shareCode, String accessToken, String confirmed) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("shareCode", shareCode);
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("confirmed", confirmed);

        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.confirmAuthority(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                return true;
            }
        }));
    }

    /**
     * 用户确认接受转移。<br>
     *
     * @return 成功后返回true
     */
    public ApiObservable<Boolean> confirmTransfer(String accessToken, String transferCode) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("transferCode", transferCode);

        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.confirmTransfer(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                return true;
            }
        }));
    }

    /**
     * 测试服务器连接的状态
     *
     * @return 成功后返回true
     */
    public ApiObservable<Boolean> connectionTest() {
        // The connection test sends an empty map with no token and no msgId.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.connectionTest(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                return true;
            }
        }));
    }

    /**
     * deleteHome, deleteRoom and deleteZone call the same delArea endpoint. They differ only in
     * which local cache they clear: the requested code is removed, while the returned code comes
     * from the response.
     */
    public ApiObservable<String> deleteHome(String accessToken, final String code) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("areaCode", code);
        requestParameter.put("msgId", generateMsgId());

        return new ApiObservable<String>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new AreaDeleteResponse()) : mApiService.delArea(requestParameter)).map(new Function<AreaDeleteResponse, String>() {
            @Override
            public String apply(@NonNull AreaDeleteResponse areaDeleteResponse) throws Exception {
                DataManager.getInstance().deleteHome(code);
                return areaDeleteResponse.getAreaCode();
            }
        }));
    }
    /**
     * This clears the local cache only. No server request is made.
     */
    public void deleteHomeByHomeCode(String homeCode) {
        DataManager.getInstance().deleteHome(homeCode);
    }

    public ApiObservable<String> deleteRoom(String accessToken, final String code) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("areaCode", code);
        requestParameter.put("msgId", generateMsgId());

        return new ApiObservable<String>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new AreaDeleteResponse()) : mApiService.delArea(requestParameter)).map(new Function<AreaDeleteResponse, String>() {
            @Override
            public String apply(@NonNull AreaDeleteResponse areaDeleteResponse) throws Exception {
                DataManager.getInstance().deleteRoom(code);
                return areaDeleteResponse.getAreaCode();
            }
        }));
    }

    /**
     * 取消授权<br>
     *
     * @return 成功后返回true
     */
    public ApiObservable<Boolean> deleteRoomAuthority(String accessToken, final String account, final ArrayList<Room> areaList) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("destAccount", account);
        // Cancelling room authorization uses resourceType 0 on the cancelAuthority endpoint.
        requestParameter.put("resourceType", 0);

        // 区域code
        ArrayList<String> areaCodeList = new ArrayList<>();
        if (areaList != null) {
            for (Room room : areaList) {
                areaCodeList.add(room.getCode());
            }
        }
        requestParameter.put("areas", JSONUtils.toJson(areaCodeList));

        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.cancelAuthority(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                // areaList must not be null here. Each room is reset to not shared, with an empty
                // sharedBy, and saved.
                for (Room room : areaList) {
                    room.setIsShared(0);
                    room.setSharedBy("");
                    DataManager.getInstance().saveRoom(room);
                }
                return true;
            }
        }));
    }

    /**
     * 删除场景<br>
     *
     * @return 被删除场景的code
     */
    public ApiObservable<String> deleteScene(String accessToken, final String sceneCode) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("sceneCode", sceneCode);
        requestParameter.put("msgId", generateMsgId());

        return new ApiObservable<String>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new SceneDeleteResponse()) : mApiService.delScene(requestParameter)).map(new Function<SceneDeleteResponse, String>() {
            @Override
            public String apply(@NonNull SceneDeleteResponse sceneDeleteResponse) throws Exception {
                // The scene removed locally is the one named in the response, not the sceneCode
                // argument.
                DataManager.getInstance().deleteScene(sceneDeleteResponse.getSceneCode());
                return sceneDeleteResponse.getSceneCode();
            }
        }));
    }

    public ApiObservable<Boolean> deleteSlave(String accessToken, String parentMac, String parentType, String slaveMac, String slaveType) {
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("parentMac", parentMac);
        requestParameter.put("parentType", parentType);
        requestParameter.put("slaveMac", slaveMac);
        requestParameter.put("slaveType", slaveType);
        requestParameter.put("msgId", generateMsgId());

        // Slave deletion is checked by checkDeviceDeleteSuccess rather than checkSuccess.
        return new ApiObservable<Boolean>().observable(checkDeviceDeleteSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.deviceDeleteSlave(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                return true;
            }
        }));
    }

    /**
     * 删除定时<br>
     *
     * @return 被删除定时的code
     */
    public ApiObservable<String> deleteTimer(String accessToken, final String timerCode) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("timerCode", timerCode);

        return new ApiObservable<String>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new TimerBaseResponse()) : mApiService.delTimer(requestParameter)).map(new Function<TimerBaseResponse, String>() {
            @Override
            public String apply(@NonNull TimerBaseResponse timerBaseResponse) throws Exception {
                // The timer removed locally is the requested code, while the returned code comes
                // from the response.
                DataManager.getInstance().deleteTimer(timerCode);
                return timerBaseResponse.getTimerCode();
            }
        }));
    }

    public ApiObservable<String> deleteZone(String accessToken, final String code) {

        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("areaCode", code);
        requestParameter.put("msgId", generateMsgId());

        return new ApiObservable<String>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new AreaDeleteResponse()) : mApiService.delArea(requestParameter)).map(new Function<AreaDeleteResponse, String>() {
            @Override
            public String apply(@NonNull AreaDeleteResponse areaDeleteResponse) throws Exception {
                DataManager.getInstance().deleteZone(code);
                return areaDeleteResponse.getAreaCode();
            }
        }));
    }

    /**
     * 设备批量控制，同时经局域网发送控制命令<br>
     *
     * @return 成功后返回true
     */
    public ApiObservable<Boolean> deviceBatchControl(String accessToken, final ArrayList<Rule> rules, int type) {
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        // One msgId is shared by every LAN command in the loop and by the cloud request, so both
        // paths carry the same id.
        String msgId = generateMsgId();
        requestParameter.put("accessToken", accessToken);
        // devices
        final ArrayList<Object> deviceList = new ArrayList<>();
        if (rules != null) {
            for (Rule rule : rules) {
                Map<String, Object> deviceMap = new LinkedHashMap<>();
                deviceMap.put("mac", rule.getMac());
                deviceMap.put("deviceType", rule.getDeviceType());

                // DataCMD
                ArrayList<Cmd.DataCmd> cmdList = rule.getCmdList();
                // getCmdList() must not be null for any rule. A null rules list sends an empty
                // devices array but still makes the cloud request.
                for (Cmd.DataCmd dataCmd : cmdList) {
                    deviceMap.put(dataCmd.getName(), dataCmd.getData());
                }
                deviceList.add(deviceMap);

                // The LAN command is sent while the request map is still being built. So it goes
                // out when this method is called, before the cloud request is subscribed, and
                // whatever that request later returns.
                LanControl.deviceControl(rule.getMac(), rule.getDeviceType(), cmdList, msgId, type);
            }
        }

        requestParameter.put("devices", JSONUtils.toJson(deviceList));
        requestParameter.put("msgId", msgId);

        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.deviceBatchControl(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                return true;
            }
        }));
    }

    public ApiObservable<Boolean> deviceControl(String accessToken, String mac, String deviceType, ArrayList<Cmd.DataCmd> cmdList, int type) {

        String msgId = generateMsgId();
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();

        requestParameter.put("accessToken", accessToken);
        requestParameter.put("mac", mac);
        requestParameter.put("deviceType", deviceType);
        requestParameter.put("msgId", msgId);
        Map<String, Object> cmdMap = new LinkedHashMap<>();
        // A null cmdList sends only the base parameters. The LAN call below still receives the
        // null list.
        if (cmdList != null) {
            for (Cmd.DataCmd datacmd : cmdList) {
                cmdMap.put(datacmd.getName(), datacmd.getData());
            }
        }
        // Each command name becomes a top-level request key. A command named accessToken, mac,
        // deviceType or msgId replaces the value put above.
        requestParameter.putAll(cmdMap);

        // The LAN command goes out at call time with the same msgId as the cloud request. It is
        // sent even when mApiService is null.
        LanControl.deviceControl(mac, deviceType, cmdList, msgId, type);

        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.deviceControl(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                return true;
            }
        }));

    }
}
