package com.solmeno.id3.sdk;
import android.os.Handler;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import com.solmeno.id3.sdk.data.Area;
import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Rule;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Zone;
import com.solmeno.id3.sdk.data.response.AreaListResponse;
import com.solmeno.id3.sdk.data.response.BaseResponse;
import com.solmeno.id3.sdk.data.response.DataModelListResponse;
import com.solmeno.id3.sdk.data.response.DeviceListResponse;
import com.solmeno.id3.sdk.data.response.SceneListResponse;
import com.solmeno.id3.sdk.data.response.SceneUpdateResponse;
import com.solmeno.id3.sdk.data.response.ShareCodeResponse;
import com.solmeno.id3.sdk.data.response.SlaveListResponse;
import com.solmeno.id3.sdk.data.response.TimerListResponse;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.service.ApiService;
import com.solmeno.id3.sdk.utils.JSONUtils;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function5;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Each method builds a parameter map with a fresh msgId and calls the cloud service. When
 * mApiService is null, apiServiceNotInit stands in for the call. Successful results are mirrored
 * into DataManager, and the stream is wrapped in an ApiObservable.
 */
class Api {

    private ApiService mApiService;
    private Handler uiHandler;
    private SDKListener sdkListener;

    // share home/zone/room

    public ApiObservable<Boolean> shareHomeAuthority(String accessToken, String destAccount, ArrayList<Home> areaList) {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("destAccount", destAccount);
        paramMap.put("resourceType", 0);
        ArrayList<String> areaCodes = new ArrayList<>();
        if (areaList != null) {
            for (Home area :
                    areaList) {
                areaCodes.add(area.getCode());
            }
        }
        // A null list sends an empty array of area codes.
        paramMap.put("areas", JSONUtils.toJson(areaCodes));
        ApiObservable<Boolean> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.shareAuthority(paramMap)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(BaseResponse response) {
                // After a successful call, each shared item is marked shared by the current user's
                // email and saved. This needs a current user and a non-null list.
                for (Home area: areaList
                     ) {
                    area.setIsShared(1);
                    area.setSharedBy(DataManager.getInstance().getCurUser().getEmail());
                    DataManager.getInstance().saveHome(area);
                }
                return true;
            }
        }));
    }

    public ApiObservable<Boolean> shareRoomAuthority(String accessToken, String destAccount, ArrayList<Room> areaList) {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("destAccount", destAccount);
        paramMap.put("resourceType", 0);
        ArrayList<String> areaCodes = new ArrayList<>();
        if (areaList != null) {
            for (Room area :
                    areaList) {
                areaCodes.add(area.getCode());
            }
        }
        paramMap.put("areas", JSONUtils.toJson(areaCodes));
        ApiObservable<Boolean> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.shareAuthority(paramMap)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(BaseResponse response) {
                for (Room area: areaList
                ) {
                    area.setIsShared(1);
                    area.setSharedBy(DataManager.getInstance().getCurUser().getEmail());
                    DataManager.getInstance().saveRoom(area);
                }
                return true;
            }
        }));
    }

    public ApiObservable<ArrayList<Device>> slaveListInDevice(String accessToken, final String mac, String deviceType) {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("mac", mac);
        paramMap.put("deviceType", deviceType);
        paramMap.put("msgId", generateMsgId());
        ApiObservable<ArrayList<Device>> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new SlaveListResponse()) : mApiService.slaveListInDevice(paramMap)).map(new Function<SlaveListResponse, ArrayList<Device>>() {
            @Override
            public ArrayList<Device> apply(SlaveListResponse response) {
                // The raw slave list, possibly null, is stored under the parent mac. Callers
                // always get a list, empty in place of null.
                DataManager.getInstance().saveChildInDevice(response.getSlaves(), mac);
                return response.getSlaves() == null ? new ArrayList<Device>() : response.getSlaves();
            }
        }));
    }
    public ApiObservable<String> startShareDeviceAuthority(String accessToken, String destAccount, ArrayList<Device> deviceList, String expireTime) {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("destAccount", destAccount);
        // Device shares send resourceType 1, while home and room shares send 0 and list area codes
        // instead of devices.
        paramMap.put("resourceType", 1);
        // A non-empty expireTime makes the share temporary by adding expireTime and tempAuth.
        // expireTime must not be null.
        if (!expireTime.isEmpty()) {
            paramMap.put("expireTime", expireTime);
            paramMap.put("tempAuth", "1");
        }
        // Each device is sent as a mac and deviceType pair; LinkedHashMap keeps that key order in
        // the JSON.
        ArrayList<Map> devices = new ArrayList<>();
        if (deviceList != null) {
            for (Device device :
                    deviceList) {
                Map<String, String> deviceInfo = new LinkedHashMap<>();
                deviceInfo.put("mac", device.getMac());
                deviceInfo.put("deviceType", device.getDeviceType());
                devices.add(deviceInfo);
            }
        }
        paramMap.put("devices", JSONUtils.toJson(devices));
        ApiObservable<String> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new ShareCodeResponse()) : mApiService.startShareAuthority(paramMap)).map(new Function<ShareCodeResponse, String>() {
            @Override
            public String apply(ShareCodeResponse response) {
                for (Device device : deviceList
                ) {
                    device.setIsShared(1);
                    device.setSharedBy(DataManager.getInstance().getCurUser().getEmail());
                    DataManager.getInstance().saveDevice(device);
                }
                // The share code from the response is what the caller hands to the receiving
                // account.
                return response.getShareCode();
            }
        }));
    }
    public ApiObservable<String> startShareHomeAuthority(String accessToken, String destAccount, ArrayList<Home> areaList, String expireTime) {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("destAccount", destAccount);
        paramMap.put("resourceType", 0);
        if (!expireTime.isEmpty()) {
            paramMap.put("expireTime", expireTime);
            paramMap.put("tempAuth", "1");
        }
        ArrayList<String> areaCodes = new ArrayList<>();
        if (areaList != null) {
            for (Home area :
                    areaList) {
                areaCodes.add(area.getCode());
            }
        }
        paramMap.put("areas", JSONUtils.toJson(areaCodes));
        ApiObservable<String> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new ShareCodeResponse()) : mApiService.startShareAuthority(paramMap)).map(new Function<ShareCodeResponse, String>() {
            @Override
            public String apply(ShareCodeResponse response) {
                for (Home area: areaList
                ) {
                    area.setIsShared(1);
                    area.setSharedBy(DataManager.getInstance().getCurUser().getEmail());
                    DataManager.getInstance().saveHome(area);
                }
                return response.getShareCode();
            }
        }));
    }
    public ApiObservable<String> startShareRoomAuthority(String accessToken, String destAccount, ArrayList<Room> areaList, String expireTime) {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("destAccount", destAccount);
        paramMap.put("resourceType", 0);
        if (!expireTime.isEmpty()) {
            paramMap.put("expireTime", expireTime);
            paramMap.put("tempAuth", "1");
        }
        ArrayList<String> areaCodes = new ArrayList<>();
        if (areaList != null) {
            for (Room area :
                    areaList) {
                areaCodes.add(area.getCode());
            }
        }
        paramMap.put("areas", JSONUtils.toJson(areaCodes));
        ApiObservable<String> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new ShareCodeResponse()) : mApiService.startShareAuthority(paramMap)).map(new Function<ShareCodeResponse, String>() {
            @Override
            public String apply(ShareCodeResponse response) {
                for (Room area: areaList
                ) {
                    area.setIsShared(1);
                    area.setSharedBy(DataManager.getInstance().getCurUser().getEmail());
                    DataManager.getInstance().saveRoom(area);
                }
                return response.getShareCode();
            }
        }));
    }



    public ApiObservable<Boolean> startTransfer(String accessToken, String transferCode) {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("transferCode", transferCode);
        ApiObservable<Boolean> observable = new ApiObservable<>();
        // This call and the other no-payload calls return true once checkSuccess passes; no local
        // data is touched.
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.startTransfer(paramMap)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(BaseResponse response) {
                return true;
            }
        }));
    }

    public ApiObservable<Boolean> subscribe(String subs, String accessToken) {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("subs", subs);
        paramMap.put("msgId", generateMsgId());
        ApiObservable<Boolean> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.subscribe(paramMap)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(BaseResponse response) {
                return true;
            }
        }));
    }

    // 同步数据
    public ApiObservable<Boolean> syncData() {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        // With no current user the requests go out with an empty accessToken, so the cloud lists
        // are expected to come back unsuccessful.
        paramMap.put("accessToken", DataManager.getInstance().getCurUser() != null ? DataManager.getInstance().getCurUser().getAccessToken() : "");
        String msgId = generateMsgId();
        paramMap.put("msgId", msgId);
        // The LAN device query is sent at call time, not at subscription, and reuses the msgId of
        // the cloud requests.
        LanControl.getDeviceList(msgId);

        ApiObservable<Boolean> observable = new ApiObservable<>();
        // zip waits for all five cloud calls and pairs one item from each. If any source itself
        // errors, the combiner never runs and nothing below is saved. Every request shares this
        // one paramMap, so all five carry the same accessToken and msgId.
        return observable.observable(Flowable.zip(
                mApiService == null ? apiServiceNotInit(new DataModelListResponse()) : mApiService.getBatchDataModel(paramMap),
                mApiService == null ? apiServiceNotInit(new AreaListResponse()) : mApiService.getAreasWithDevices(paramMap),
                mApiService == null ? apiServiceNotInit(new DeviceListResponse()) : mApiService.deviceListWithSlaves(paramMap),
                mApiService == null ? apiServiceNotInit(new SceneListResponse()) : mApiService.getScenes(paramMap),
                mApiService == null ? apiServiceNotInit(new TimerListResponse()) : mApiService.getTimers(paramMap),
                new Function5<DataModelListResponse, AreaListResponse, DeviceListResponse, SceneListResponse, TimerListResponse, Boolean>() {
                    @Override
                    public Boolean apply(DataModelListResponse modelsResponse, AreaListResponse areaListResponse, DeviceListResponse deviceListResponse, SceneListResponse sceneListResponse, TimerListResponse timerListResponse) throws Exception {
                        // apply data
                        DataManager.getInstance().setLan(false);
                        // Each list is saved as soon as its own response succeeds, before any
                        // failure is checked further down. A sync that ends in an error can
                        // therefore still have replaced some cached lists. A failed model response
                        // is skipped quietly and never fails the sync.
                        if (modelsResponse.isSuccess())
                            DataManager.getInstance().saveDataModelList(modelsResponse.getModels());

                        if (areaListResponse.isSuccess()) {
                            // areas string to home/zone/room
                            ArrayList<Home> homes = new ArrayList<>();
                            ArrayList<Zone> zones = new ArrayList<>();
                            ArrayList<Room> rooms = new ArrayList<>();

                            if (areaListResponse.getAreas() != null) {
                                // The area tree is read as exactly three levels, home, zone and
                                // room. Each zone is tagged with its home's areaCode and each room
                                // with its zone's areaCode. Areas nested below the room level are
                                // ignored.
                                for (Area area :
                                        areaListResponse.getAreas()) {
                                    homes.add(area.toHome());
                                    if (area.getChildAreas() != null) {
                                        for (Area zone :
                                                area.getChildAreas()) {
                                            zones.add(zone.toZone(area.getAreaCode()));
                                            if (zone.getChildAreas() != null) {
                                                for (Area room :
                                                        zone.getChildAreas()) {
                                                    rooms.add(room.toRoom(zone.getAreaCode()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            DataManager.getInstance().saveHomeList(homes);
                            DataManager.getInstance().saveZoneList(zones);
                            DataManager.getInstance().saveRoomList(rooms);
                        }
                        if (deviceListResponse.isSuccess()) {
                            ArrayList<Device> devices = deviceListResponse.getDevices();
                            ArrayList<Device> childs = new ArrayList<>();
                            if (devices != null) {
                                for (Device device : devices
                                ) {
                                    if (device.getChilds() != null)
                                        childs.addAll(device.getChilds());
                                }
                                // Child devices are appended to the same list the response
                                // returned, flattening one level. For example, 2 top-level devices
                                // with 3 children in all are saved as one list of 5. Grandchildren
                                // are not collected.
                                devices.addAll(childs);
                            }

                            DataManager.getInstance().saveDeviceList(devices);
                        }
                        if (sceneListResponse.isSuccess())
                            DataManager.getInstance().saveSceneList(sceneListResponse.getScenes());
                        if (timerListResponse.isSuccess())
                            DataManager.getInstance().saveTimerList(timerListResponse.getTimers());

                        // check all data success or not
                        if (!areaListResponse.isSuccess()) {
                            if (areaListResponse.isNeedReLogin() && uiHandler != null && sdkListener != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkListener.didNeedReLogin();
                                    }
                                });
                            throw ApiException.error("30106", null);
                        }
                        if (!deviceListResponse.isSuccess()) {
                            if (deviceListResponse.isNeedReLogin() && uiHandler != null && sdkListener != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkListener.didNeedReLogin();
                                    }
                                });
                            throw ApiException.error("30109", null);
                        }
                        if (!sceneListResponse.isSuccess()) {
                            if (sceneListResponse.isNeedReLogin() && uiHandler != null && sdkListener != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkListener.didNeedReLogin();
                                    }
                                });
                            throw ApiException.error("30107", null);
                        }
                        if (!timerListResponse.isSuccess()) {
                            if (timerListResponse.isNeedReLogin() && uiHandler != null && sdkListener != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkListener.didNeedReLogin();
                                    }
                                });
                            throw ApiException.error("30108", null);
                        }
                        return true;
                    }
                })
        );
    }

    // 执行情景
    public ApiObservable<Boolean> triggerScene(String accessToken, String sceneCode, int areaLevel) {
        String msgId = generateMsgId();
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("sceneCode", sceneCode);
        paramMap.put("msgId", msgId);
        // The LAN scene command is sent immediately, before and regardless of the cloud request,
        // with the same msgId, so both paths can fire for one call.
        LanControl.sceneExec(sceneCode, msgId, areaLevel);
        ApiObservable<Boolean> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.triggerScene(paramMap)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(BaseResponse response) {
                return Boolean.TRUE;
            }
        }));
    }



    // 从房间删除设备，删除后需要更新房间内设备
    public ApiObservable<Boolean> unBindDeviceInArea(String accessToken, final String areaCode, final int areaLevel, final String mac, final String deviceType) {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("areaCode", areaCode);
        ArrayList<Map> devices = new ArrayList<>();
        Map<String, String> devInfo = new LinkedHashMap<>();
        devInfo.put("mac", mac);
        devInfo.put("deviceType", deviceType);
        devices.add(devInfo);
        paramMap.put("devices", JSONUtils.toJsonTree(devices));
        ApiObservable<Boolean> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                : mApiService.unbindDevice(paramMap)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(BaseResponse response) {
                // update room devices
                Device device = DataManager.getInstance().getDevice(mac);
                // A device missing from the cache, such as a child device, is stood in for by one
                // holding only mac and deviceType, so the local delete can still match it.
                if (device == null) {
                    // may child device
                    device = new Device();
                    device.setMac(mac);
                    device.setDeviceType(deviceType);
                }
                // Only level 1 (home) and level 3 (room) update the cache. Any other level unbinds
                // on the server but leaves local data unchanged.
                if (areaLevel == 1) {
                    DataManager.getInstance().deleteHomeDevice(areaCode, device);
                } else if (areaLevel == 3) {
                    DataManager.getInstance().deleteRoomDevice(areaCode, device);
                }
                return Boolean.TRUE;
            }
        }));
    }


    public ApiObservable<Scene> updSceneWithDevices(String accessToken, final String sceneCode, final String sceneName, final String logo, String homeCode, final ArrayList<Rule> rules) {
        ArrayMap<String, RequestBody> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", RequestBody.create(null, accessToken));
        // Checks run in this order: sceneCode, then sceneName length, then homeCode. The first one
        // that fails returns an error Flowable and no request is sent.
        if (TextUtils.isEmpty(sceneCode)) {
            return new ApiObservable<Scene>().observable(Flowable.<Scene>error(ApiException.error(new IllegalArgumentException("sceneCode is null"))));
        }
        paramMap.put("sceneCode", RequestBody.create(null, sceneCode));
        if (!TextUtils.isEmpty(sceneName)) {
            // A name longer than 32 characters is rejected locally. An empty name is simply left
            // out of the request and out of the local update.
            if (sceneName.length() > 32) {
                return new ApiObservable<Scene>().observable(Flowable.<Scene>error(ApiException.error("10101", null)));
            } else {
                paramMap.put("sceneName", RequestBody.create(null, sceneName));
            }
        }
        if (TextUtils.isEmpty(homeCode)) {
           return new ApiObservable<Scene>().observable(Flowable.<Scene>error(ApiException.error(new IllegalArgumentException("homeCode is null"))));
        } else {
            paramMap.put("areaCode", RequestBody.create(null, homeCode));
        }
        paramMap.put("msgId", RequestBody.create(null, generateMsgId()));
        if (!TextUtils.isEmpty(logo)) {
            if (!TextUtils.isDigitsOnly(logo)) {
                // A logo that is not all digits is treated as a local file path. This key ends the
                // part name and adds a filename in the multipart header, so the file goes up as
                // image.png. An all-digit logo is sent as logoValue instead.
                paramMap.put("file\"; filename=\"image.png", RequestBody.create(MediaType.parse("multipart/form-data"), new File(logo)));
            } else {
                paramMap.put("logoValue", RequestBody.create(null, logo));
            }
        }
        // With null rules no rules part is sent and the cached rules are left alone. An empty list
        // sends an empty array and clears the cached rules.
        final ArrayList rulesData = new ArrayList<>();
        if (rules != null) {
            for (Rule rule :
                    rules) {
                Map<String, Object> dataMap = new LinkedHashMap<>();
                dataMap.put("mac", rule.getMac());
                dataMap.put("deviceType", rule.getDeviceType());
                // Command names become keys next to mac and deviceType in the same map. A command
                // named mac or deviceType would overwrite those entries, and a repeated name keeps
                // only its last data.
                for (Cmd.DataCmd dataCmd :
                        rule.getCmdList()) {
                    dataMap.put(dataCmd.getName(), dataCmd.getData());
                }

                rulesData.add(dataMap);
            }
            paramMap.put("rules", RequestBody.create(null, JSONUtils.toJson(rulesData)));
        }

        ApiObservable<Scene> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new SceneUpdateResponse())
                : mApiService.updSceneWithDevices(paramMap)).map(new Function<SceneUpdateResponse, Scene>() {
            @Override
            public Scene apply(SceneUpdateResponse response) {
                // A scene missing from the cache is rebuilt from scratch. Only the fields given
                // here are set, so other fields of a new scene stay at their defaults.
                Scene scene = DataManager.getInstance().getScene(sceneCode);
                if (scene == null) {
                    scene = new Scene();
                }
                if (!TextUtils.isEmpty(sceneName)) {
                    scene.setSceneName(sceneName);
                }
                // The stored logo comes from the response, never from the local file path passed
                // in.
                if (!TextUtils.isEmpty(response.getSceneLogo())) {
                    scene.setSceneLogo(response.getSceneLogo());
                }
                scene.setSceneCode(sceneCode);
                if (!TextUtils.isEmpty(homeCode)) {
                    scene.setAreaCode(homeCode);
                }
                if (rules != null)
                scene.setRules(rulesData);
                DataManager.getInstance().saveScene(scene);
                return scene;
            }
        }));
    }



    // 更新设备信息
    public ApiObservable<Boolean> updateDeviceMsg(String accessToken, final String mac, final String deviceType) {
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("mac", mac);
        paramMap.put("deviceType", deviceType);
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        ApiObservable<Boolean> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                : mApiService.updateDeviceMsg(paramMap)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(BaseResponse response) {
                return Boolean.TRUE;
            }
        }));
    }
}
