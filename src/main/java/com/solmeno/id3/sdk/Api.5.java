package com.solmeno.id3.sdk;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import com.solmeno.id3.sdk.data.Area;
import com.solmeno.id3.sdk.data.DataModel;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.FeedBack;
import com.solmeno.id3.sdk.data.FeedBackInfo;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Key;
import com.solmeno.id3.sdk.data.MsgData;
import com.solmeno.id3.sdk.data.MsgListResponse;
import com.solmeno.id3.sdk.data.PushConfig;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.ShareInfo;
import com.solmeno.id3.sdk.data.Timer;
import com.solmeno.id3.sdk.data.TransferInfo;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.data.Zone;
import com.solmeno.id3.sdk.data.gdpr.GdprPolicy;
import com.solmeno.id3.sdk.data.gdpr.GdprPolicyType;
import com.solmeno.id3.sdk.data.response.AreaListResponse;
import com.solmeno.id3.sdk.data.response.AreaResponse;
import com.solmeno.id3.sdk.data.response.DataModelResponse;
import com.solmeno.id3.sdk.data.response.DestUserResponse;
import com.solmeno.id3.sdk.data.response.DeviceDetailResponse;
import com.solmeno.id3.sdk.data.response.FeedBackInfoResponse;
import com.solmeno.id3.sdk.data.response.FeedbackListResponse;
import com.solmeno.id3.sdk.data.response.FeedbackUrlResponse;
import com.solmeno.id3.sdk.data.response.KeyResponse;
import com.solmeno.id3.sdk.data.response.PushConfigResponse;
import com.solmeno.id3.sdk.data.response.SceneDetailResponse;
import com.solmeno.id3.sdk.data.response.SceneListResponse;
import com.solmeno.id3.sdk.data.response.ShareInfoResponse;
import com.solmeno.id3.sdk.data.response.SubscriptionResponse;
import com.solmeno.id3.sdk.data.response.TimerListResponse;
import com.solmeno.id3.sdk.data.response.TimerResponse;
import com.solmeno.id3.sdk.data.response.TransResultResponse;
import com.solmeno.id3.sdk.data.response.TransferResponse;
import com.solmeno.id3.sdk.data.response.UserInfoResponse;
import com.solmeno.id3.sdk.data.response.gdpr.GdprPolicyResponse;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.service.ApiService;
import io.reactivex.functions.Function;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every method follows one pattern: it builds an ArrayMap of request fields with a fresh msgId,
 * calls the matching ApiService method, and passes the result through checkSuccess before map.
 * When mApiService is null, apiServiceNotInit receives an empty response of the expected type in
 * place of the service call. The DataManager writes happen inside map, so the cache changes only
 * when a response actually reaches that step.
 */
class Api {

    /**
     * This may be null. Every method tests it on each call, so a request made before the service
     * is set still returns an observable instead of throwing here.
     */
    private ApiService mApiService;


    /**
     * 获取设备详情。
     *
     * @param accessToken
     * @param mac
     * @param deviceType
     */
    public ApiObservable<Device> getDeviceInfo(String accessToken, String mac, String deviceType) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("mac", mac);
        args.put("deviceType", deviceType);
        // Each request gets its own msgId, so two calls never share one args map or id.
        args.put("msgId", generateMsgId());

        // The response carries the device without the children known locally, and saveDevice
        // stores the whole object. The cached device's child list is copied across first so the
        // save keeps it. With no cached device for that mac, dev keeps whatever toDevice produced.
        return new ApiObservable<Device>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new DeviceDetailResponse()) : mApiService.getDeviceInfo(args)).map(new Function<DeviceDetailResponse, Device>() {
            @Override
            public Device apply(DeviceDetailResponse deviceResponse) {
                Device dev = deviceResponse.toDevice();
                Device device = DataManager.getInstance().getDevice(dev.getMac());
                if (device != null) {
                    dev.setChilds(device.getChilds());
                }
                DataManager.getInstance().saveDevice(dev);
                return dev;
            }
        }));
    }



    /**
     * 获取dataModel，根据deviceType
     *
     * @param accessToken
     * @param deviceType
     */
    public ApiObservable<DataModel> getDataModel(String accessToken, String deviceType) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("deviceType", deviceType);
        args.put("msgId", generateMsgId());
        // The fetched model is cached by saveDataModel before it is returned, so later lookups by
        // deviceType can be served locally.
        return new ApiObservable<DataModel>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new DataModelResponse()) : mApiService.getDataModel(args)).map(new Function<DataModelResponse, DataModel>() {
            @Override
            public DataModel apply(DataModelResponse modelResponse) {
                DataModel dataModel = modelResponse.getDataModel();
                DataManager.getInstance().saveDataModel(dataModel);
                return dataModel;
            }
        }));
    }

    /**
     * 获取某个Feedback的URL
     *
     * @param accessToken
     * @return
     */
    public ApiObservable<String> getFeedbackUrl(String accessToken, String fbNo, String url) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("fbNo", fbNo);
        args.put("url", url);

        return new ApiObservable<String>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new FeedbackUrlResponse()) : mApiService.getFeedbackUrl(args)).map(new Function<FeedbackUrlResponse, String>() {
            @Override
            public String apply(FeedbackUrlResponse feedbackUrlResponse) {
                return feedbackUrlResponse.getPresigned();
            }
        }));
    }

    /**
     * 获取Feedback列表
     *
     * @param accessToken
     * @return
     */
    public ApiObservable<List<FeedBack>> getFeedbackList(String accessToken) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());

        return new ApiObservable<List<FeedBack>>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new FeedbackListResponse()) : mApiService.getFeedbacks(args)).map(new Function<FeedbackListResponse, List<FeedBack>>() {
            @Override
            public List<FeedBack> apply(FeedbackListResponse feedbackListResponse) {
                return feedbackListResponse.getFeedbacks();
            }
        }));
    }

    /**
     * 获取某个Feedback的信息
     *
     * @param accessToken
     * @param fbNo
     * @return
     */
    public ApiObservable<FeedBackInfo> getFeedbackInfo(String accessToken, String fbNo) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("fbNo", fbNo);

        return new ApiObservable<FeedBackInfo>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new FeedBackInfoResponse()) : mApiService.getFeedbackInfo(args)).map(new Function<FeedBackInfoResponse, FeedBackInfo>() {
            @Override
            public FeedBackInfo apply(FeedBackInfoResponse feedbackInfoResponse) {
                return feedbackInfoResponse.getFeedbackInfo();
            }
        }));
    }

    /**
     * 获取Home下的所有内容。
     *
     * @param accessToken
     * @param areaCode
     * @param isShared
     */
    public ApiObservable<Home> getHomeWithDevices(String accessToken, String areaCode, int isShared) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("areaCode", areaCode);
        args.put("isShared", isShared);
        // This is the same getAreaWithDevices endpoint used for zones and rooms. The level is
        // decided only by which areaCode is sent.
        return new ApiObservable<Home>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new AreaResponse()) : mApiService.getAreaWithDevices(args))
                .map(new Function<AreaResponse, Home>() {
                    @Override
                    public Home apply(AreaResponse areaResponse) {
                        // The area tree is flattened two levels deep. Child areas of the home
                        // become zones tagged with the home's code, and their child areas become
                        // rooms tagged with the zone's code. For example, home H with zone Z1
                        // (rooms R1, R2) and zone Z2 (no children) gives zones [Z1, Z2] and rooms
                        // [R1, R2]. A null child list is skipped, and anything below room level is
                        // ignored.
                        Area home = areaResponse.toArea();
                        ArrayList<Zone> zones = new ArrayList<>();
                        ArrayList<Room> rooms = new ArrayList();
                        if (home.getChildAreas() != null) {
                            for (Area zone : home.getChildAreas()) {
                                zones.add(zone.toZone(home.getAreaCode()));
                                if (zone.getChildAreas() != null) {
                                    for (Area room : zone.getChildAreas()) {
                                        rooms.add(room.toRoom(zone.getAreaCode()));
                                    }
                                }
                            }
                        }
                        Home h = home.toHome();
                        // The home is saved before its zones and rooms, which are stored under
                        // h.getCode().
                        DataManager.getInstance().saveHome(h);
                        DataManager.getInstance().saveZoneListInHome(zones, h.getCode());
                        DataManager.getInstance().saveRoomListInHome(rooms, h.getCode());
                        return h;
                    }
                }));
    }

    /**
     * 根据login的用户，获取用户的所有设备，zone和Room。
     *
     * @param accessToken
     */
    public ApiObservable<List<ArrayList<? extends Serializable>>> getHomeZoneRoomWithDevices(String accessToken) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        // The result has a fixed positional layout: index 0 holds homes, 1 holds zones, 2 holds
        // rooms. Callers must cast each entry by position.
        return new ApiObservable<List<ArrayList<? extends Serializable>>>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new AreaListResponse()) : mApiService.getAreasWithDevices(args))
                .map(new Function<AreaListResponse, List<ArrayList<? extends Serializable>>>() {
                    @Override
                    public List<ArrayList<? extends Serializable>> apply(AreaListResponse areaListResponse) {
                        // The same flattening as getHomeWithDevices, repeated for every home in
                        // the list. Each zone carries its home's code and each room its zone's
                        // code.
                        ArrayList<Home> homes = new ArrayList<>();
                        ArrayList<Zone> zones = new ArrayList<>();
                        ArrayList<Room> rooms = new ArrayList();
                        // When the response has no area list, the three lists stay empty and are
                        // still passed to the save calls below.
                        if (areaListResponse.getAreas() != null) {
                            for (Area home : areaListResponse.getAreas()) {
                                homes.add(home.toHome());
                                if (home.getChildAreas() != null) {
                                    for (Area zone : home.getChildAreas()) {
                                        zones.add(zone.toZone(home.getAreaCode()));
                                        if (zone.getChildAreas() != null) {
                                            for (Area room : zone.getChildAreas()) {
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
                        // Arrays.asList returns a fixed-size list, so callers cannot add or remove
                        // entries from the outer list.
                        return Arrays.asList(homes, zones, rooms);
                    }
                }));
    }

    /**
     * 获取GDPR相关详情，根据提供的类型和版本号。
     * policyType和version为空时不作为参数发送。
     *
     * @param policyType
     * @param version
     */
    public ApiObservable<GdprPolicy> getPolicy(String policyType, String version) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("appCode", SDKConfig.APP_CODE);
        args.put("msgId", generateMsgId());
        // TextUtils.isEmpty treats null and "" alike, so either value leaves the field out of the
        // request entirely.
        if (!TextUtils.isEmpty(policyType)) {
            args.put("policyType", policyType);
        }
        if (!TextUtils.isEmpty(version)) {
            args.put("version", version);
        }

        return new ApiObservable<GdprPolicy>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new GdprPolicyResponse()) : mApiService.getPolicy(args)).map(new Function<GdprPolicyResponse, GdprPolicy>() {
            @Override
            public GdprPolicy apply(GdprPolicyResponse policyResponse) {
                // The type comes from the requested policyType, not from the response. valueOf
                // requires it to be the exact name of a GdprPolicyType constant, and it throws for
                // anything else, including null.
                return new GdprPolicy(GdprPolicyType.valueOf(policyType), policyResponse.getVersion(), policyResponse.getUrl());
            }
        }));
    }

    /**
     * 获取Push Configuration
     *
     * @param accessToken
     * @return
     */
    public ApiObservable<PushConfig> getPushConfig(String accessToken) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());

        return new ApiObservable<PushConfig>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new PushConfigResponse()) : mApiService.getPushConfig(args)).map(new Function<PushConfigResponse, PushConfig>() {
            @Override
            public PushConfig apply(PushConfigResponse pushConfigResponse) {
                return pushConfigResponse.getPushConfig();
            }
        }));
    }

    /**
     * 获取Room下的的设备，根据Room的区域。或者分享区域对应的设备。
     *
     * @param accessToken
     * @param roomCode
     * @param isShared
     */
    public ApiObservable<Room> getRoomWithDevices(String accessToken, String roomCode, int isShared) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        // The room code is sent under "areaCode" because rooms share the area endpoint with homes
        // and zones.
        args.put("areaCode", roomCode);
        args.put("isShared", isShared);

        return new ApiObservable<Room>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit( new AreaResponse()) : mApiService.getAreaWithDevices(args)).map(new Function<AreaResponse, Room>() {
            @Override
            public Room apply(AreaResponse areaResponse) {
                Area room = areaResponse.toArea();
                // Only a room already cached under roomCode is updated and saved again. Its code,
                // name, logo, devices and sharing fields are overwritten from the response, while
                // every other field keeps its cached value.
                Room areaRoom = DataManager.getInstance().getRoom(roomCode);
                if (areaRoom != null){
                    areaRoom.setCode(room.getAreaCode());
                    areaRoom.setName(room.getAreaName());
                    areaRoom.setLogo(room.getAreaLogo());
                    areaRoom.setDevices(room.getDevices());
                    areaRoom.setIsShared(room.getIsShared());
                    areaRoom.setSharedBy(room.getSharedBy());
                    DataManager.getInstance().saveRoom(areaRoom);
                }
                else{
                    // When no room is cached, nothing is stored. A blank Room with code "" is
                    // returned, so callers can tell this case apart by the empty code.
                    areaRoom = new Room();
                    areaRoom.setCode("");
                }
                return areaRoom;
            }
        }));
    }

    /**
     * 获取指定的Scene的详情。
     *
     * @param accessToken
     * @param sceneCode
     */
    public ApiObservable<Scene> getScene(String accessToken, String sceneCode) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("accessToken", sceneCode);
        args.put("msgId", generateMsgId());

        return new ApiObservable<Scene>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new SceneDetailResponse()) : mApiService.getScene(args)).map(new Function<SceneDetailResponse, Scene>() {
            @Override
            public Scene apply(SceneDetailResponse scene) {
                // The scene is saved first. Each timer in the detail response is then saved on its
                // own, and a null timer list saves none.
                Scene sce = scene.toScene();
                DataManager.getInstance().saveScene(sce);
                ArrayList<Timer> timers = scene.getTimers();
                if (timers != null) {
                    for (Timer t : timers) {
                        DataManager.getInstance().saveTimer(t);
                    }
                }
                return sce;
            }
        }));
    }

    /**
     * 获取场景面板的按键列表，根据设备的mac和deviceType。
     *
     * @param accessToken 用户token
     * @param page
     * @param mac         设备的macAddress。
     * @param deviceType
     */
    public ApiObservable<List<Key>> getScenePanel(String accessToken, final int page, String version, final String mac, String deviceType) {
        // Only accessToken, msgId, mac and deviceType are sent to the server.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("mac", mac);
        args.put("deviceType", deviceType);

        return new ApiObservable<List<Key>>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new KeyResponse()): mApiService.getScenePanelResponse(args)
        ).map(new Function<KeyResponse, List<Key>>() {
            @Override
            public List<Key> apply(KeyResponse keyResponse) {
                // The returned key list is passed through as received and is not written to
                // DataManager.
                DataManager.getInstance().getDevice(mac);
                return keyResponse.getKeyList();
            }
        }));
    }

    /**
     * 获取用户的所有的Scene.
     *
     * @param accessToken
     */
    public ApiObservable<ArrayList<Scene>> getScenes(String accessToken) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());

        return new ApiObservable<ArrayList<Scene>>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new SceneListResponse()) : mApiService.getScenes(args)).map(new Function<SceneListResponse, ArrayList<Scene>>() {
            @Override
            public ArrayList<Scene> apply(SceneListResponse resullt) {
                // The scene list is cached only when the response reports success, but it is
                // returned in either case.
                if (resullt.isSuccess())
                    DataManager.getInstance().saveSceneList(resullt.getScenes());

                return resullt.getScenes();
            }
        }));
    }

    /**
     * 获取分享码对应的信息
     *
     * @param shareCode
     * @param token
     * @return
     */
    public ApiObservable<ShareInfo> getShareCodeInfo(String shareCode, String token) {
        // The shareCode is sent together with the caller's accessToken.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("msgId", generateMsgId());
        args.put("shareCode", shareCode);
        args.put("accessToken", token);

        return new ApiObservable<ShareInfo>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new ShareInfoResponse()) : mApiService.getShareCodeInfo(args)).map(new Function<ShareInfoResponse, ShareInfo>() {
            @Override
            public ShareInfo apply(ShareInfoResponse shareInfo) {
                // The share info is converted and returned without being cached.
                return shareInfo.toshareInfo();
            }
        }));
    }

    /**
     * 获取用户subscription详情
     *
     * @param accessToken
     */
    public ApiObservable<String> getSubscription(String accessToken) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        return new ApiObservable<String>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new SubscriptionResponse()) : mApiService.getSubscription(args)).map(new Function<SubscriptionResponse, String>() {
            @Override
            public String apply(SubscriptionResponse SubscriptionResponse) {
                return SubscriptionResponse.getSubs();
            }
        }));
    }

    /**
     * 获取指定的Timer的详情
     *
     * @param accessToken
     * @param timerCode
     * @param areaCode
     */
    public ApiObservable<Timer> getTimer(String accessToken, String timerCode, String areaCode) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("timerCode", timerCode);
        args.put("areaCode", areaCode);
        args.put("msgId", generateMsgId());

        return new ApiObservable<Timer>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new TimerResponse()) : mApiService.getTimer(args)).map(new Function<TimerResponse, Timer>() {
            @Override
            public Timer apply(TimerResponse timerResponse) {
                // The timer is cached by saveTimer, the same call getScene uses for the timers
                // inside a scene.
                Timer timer = timerResponse.toTimer();
                DataManager.getInstance().saveTimer(timer);
                return timer;
            }
        }));
    }

    /**
     * 获取用户的所有的Timer.
     *
     * @param accessToken
     */
    public ApiObservable<ArrayList<Timer>> getTimers(String accessToken) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());

        return new ApiObservable<ArrayList<Timer>>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new TimerListResponse()) : mApiService.getTimers(args)).map(new Function<TimerListResponse, ArrayList<Timer>>() {
            @Override
            public ArrayList<Timer> apply(TimerListResponse resullt) {
                // The timer list is cached only when the response reports success, but it is
                // returned in either case.
                if (resullt.isSuccess())
                    DataManager.getInstance().saveTimerList(resullt.getTimers());

                return resullt.getTimers();
            }
        }));
    }

    /**
     * 获取转交码对应的内容
     *
     * @param accessToken
     * @param transferCode
     * @return
     */
    public ApiObservable<TransferInfo> getTransferCodeInfo(String accessToken, String transferCode) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("transferCode", transferCode);

        return new ApiObservable<TransferInfo>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new TransferResponse()) : mApiService.getTransferCodeInfo(args)).map(new Function<TransferResponse, TransferInfo>() {
            @Override
            public TransferInfo apply(TransferResponse transfer) {
                // The transfer info is converted and returned without being cached.
                return transfer.toTransferInfo();
            }
        }));
    }

    /**
     * 获取转交码对应的目标用户
     *
     * @param accessToken
     * @param transferCode
     * @return
     */
    public ApiObservable<String> getDestUserInTransfer(String accessToken, String transferCode) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("transferCode", transferCode);

        return new ApiObservable<String>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit( new DestUserResponse()) : mApiService.getDestUserInTransfer(args)).map(new Function<DestUserResponse, String>() {
            @Override
            public String apply(DestUserResponse destUserResponse) {
                return destUserResponse.getDestUser();
            }
        }));
    }

    /**
     * 获取转交码对应的转交结果
     *
     * @param accessToken
     * @param transferCode
     * @return
     */
    public ApiObservable<String> getTransferResult(String accessToken, String transferCode) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("transferCode", transferCode);

        return new ApiObservable<String>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new TransResultResponse()) : mApiService.getTransferResult(args)).map(new Function<TransResultResponse, String>() {
            @Override
            public String apply(TransResultResponse transResultResponse) {
                // Only the status string of the transfer result is passed on.
                return transResultResponse.getStatus();
            }
        }));
    }


    /**
     * 获取User Info
     *
     * @param accessToken
     */
    public ApiObservable<User> getUserInfo(String accessToken) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());


        return new ApiObservable<User>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new UserInfoResponse()) : mApiService.getUserInfo(args)).map(new Function<UserInfoResponse, User>() {
            @Override
            public User apply(UserInfoResponse userInfoResponse) {
                // The response is merged into the cached current user instead of building a new
                // User. When no user is cached, nothing is updated or stored.
                User user = DataManager.getInstance().getCurUser();
                if (user != null) {
                    user.updateUserInfo(userInfoResponse);
                    // The updated user is stored again as the current user.
                    DataManager.getInstance().setCurUser(user);
                }
                return user;
            }
        }));
    }

    /**
     * 获取用户的Push Msg信息列表
     *
     * @param accessToken
     */
    public ApiObservable<List<MsgData>> getUserMsgs(String accessToken) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());

        return new ApiObservable<List<MsgData>>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new MsgListResponse()) : mApiService.getUserMsgs(args)).map(new Function<MsgListResponse, List<MsgData>>() {
            @Override
            public List<MsgData> apply(MsgListResponse msgListResponse) {
                return msgListResponse.getMsgData();
            }
        }));
    }

    /**
     * 获取Zone下的的设备，根据Zone的区域。
     *
     * @param areaCode
     * @param isShared
     */
    public ApiObservable<Zone> getZoneWithDevices(String accessToken, String areaCode, int isShared) {
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("areaCode", areaCode);
        // isShared is sent as an int, the same way as for homes and rooms.
        args.put("isShared", isShared);


        return new ApiObservable<Zone>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new AreaResponse()) : mApiService.getAreaWithDevices(args)).map(areaResponse -> {
            Area zone1 = areaResponse.toArea();
            // Only a zone already cached under areaCode is updated and saved again. Its code,
            // name, logo, devices and sharing fields are overwritten from the response.
            Zone z = DataManager.getInstance().getZone(areaCode);
            if (z != null) {
                z.setCode(zone1.getAreaCode());
                z.setName(zone1.getAreaName());
                z.setLogo(zone1.getAreaLogo());
                z.setDevices(zone1.getDevices());
                z.setIsShared(zone1.getIsShared());
                z.setSharedBy(zone1.getSharedBy());
                DataManager.getInstance().saveZone(z);
            } else {
                // When no zone is cached, nothing is stored. A blank Zone with code "" is
                // returned, matching the room case.
                z = new Zone();
                z.setCode("");
            }
            return z;
        }));
    }

}
