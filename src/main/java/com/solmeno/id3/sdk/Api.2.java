package com.solmeno.id3.sdk;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.solmeno.id3.sdk.data.Amazon;
import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Rule;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Staff;
import com.solmeno.id3.sdk.data.Timer;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.data.Zone;
import com.solmeno.id3.sdk.data.response.AmazonResponse;
import com.solmeno.id3.sdk.data.response.AreaAddResponse;
import com.solmeno.id3.sdk.data.response.BaseResponse;
import com.solmeno.id3.sdk.data.response.SceneAddResponse;
import com.solmeno.id3.sdk.data.response.SmsResetPwdResponse;
import com.solmeno.id3.sdk.data.response.StaffResponse;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.service.ApiService;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.solmeno.id3.sdk.utils.MD5;
import com.orhanobut.logger.Logger;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.reactivestreams.Publisher;

class Api {

    private Flowable<User> autoLoginUser;
    private ApiService mApiService;

    public ApiObservable<Scene> addSceneWithDevicesAndTimers(String accessToken, final String sceneName, String sceneLogoBase64, final String areaCode, ArrayList<Rule> rules, ArrayList<Timer> timers) {
        if (sceneName == null) {
            return new ApiObservable<Scene>().observable(Flowable.<Scene>error(ApiException.error(new IllegalArgumentException("sceneName is null"))));
        }
        if (sceneName.length() > 32) {
            return new ApiObservable<Scene>().observable(Flowable.<Scene>error(ApiException.error("10101", null)));
        }

        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        params.put("accessToken", RequestBody.create(null, accessToken));
        params.put("sceneName", RequestBody.create(null, sceneName));
        if (!TextUtils.isEmpty(areaCode)) {
            params.put("areaCode", RequestBody.create(null, areaCode));
        }
        params.put("msgId", RequestBody.create(null, generateMsgId()));
        if (!TextUtils.isEmpty(sceneLogoBase64)) {
            // a digits-only logo is sent as a value, anything else is uploaded as an image file
            if (!TextUtils.isDigitsOnly(sceneLogoBase64)) {
                params.put("file\"; filename=\"image.png", RequestBody.create(MediaType.parse("multipart/form-data"), new File(sceneLogoBase64)));
            } else {
                params.put("logoValue", RequestBody.create(null, sceneLogoBase64));
            }
        }
        final ArrayList ruleListParam = new ArrayList();
        if (rules != null) {
            for (Rule rule : rules) {
                Map ruleParam = new LinkedHashMap();
                ruleParam.put("mac", rule.getMac());
                ruleParam.put("deviceType", rule.getDeviceType());
                for (Cmd.DataCmd cmd : rule.getCmdList()) {
                    ruleParam.put(cmd.getName(), cmd.getData());
                }
                ruleListParam.add(ruleParam);
            }
            params.put("rules", RequestBody.create(null, JSONUtils.toJson(ruleListParam)));
        }
        ArrayList timerListParam = new ArrayList();
        if (timers != null) {
            for (Timer timer : timers) {
                Map timerParam = new LinkedHashMap();
                timerParam.put("repeat", timer.getRepeat());
                timerParam.put("days", timer.getDays());
                timerParam.put("time", timer.getTime());
                timerParam.put("timeZone", timer.getTimeZone());
                timerParam.put("timerAlias", timer.getTimerAlias());
                timerParam.put("timeOffset", timer.getTimeOffset());
                timerParam.put("areaCode", areaCode);
                timerListParam.add(timerParam);
            }

            params.put("timers", RequestBody.create(null, JSONUtils.toJson(timerListParam)));
        }
        ApiService apiService = mApiService;
        return new ApiObservable<Scene>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new SceneAddResponse()) :
                                apiService.addSceneWithDevicesAndTimers(params))
                        .map(new Function<SceneAddResponse, Scene>() {
                            @Override
                            public Scene apply(SceneAddResponse result) {
                                Scene scene = new Scene();
                                scene.setSceneCode(result.getSceneCode());
                                if (!TextUtils.isEmpty(result.getSceneLogo())) {
                                    scene.setSceneLogo(result.getSceneLogo());
                                }
                                scene.setSceneName(sceneName);
                                scene.setAreaCode(areaCode);
                                scene.setRules(ruleListParam);
                                for (Scene item : DataManager.getInstance().getSceneList()) {
                                    item.setOrder(item.getOrder() + 1);
                                    DataManager.getInstance().saveScene(item);
                                }
                                DataManager.getInstance().saveScene(scene);

                                ArrayList<Timer> timerList = result.getTimers();
                                if (timerList != null && timerList.size() > 0) {
                                    int size = timerList.size();
                                    for (Timer timer : DataManager.getInstance().getTimerList()) {
                                        timer.setOrder(timer.getOrder() + size);
                                        DataManager.getInstance().saveTimer(timer);
                                    }
                                    for (int i = 0; i < size; i++) {
                                        Timer timer = timerList.get(i);
                                        timer.setAreaCode(areaCode);
                                        timer.setTimerStatus(1);
                                        timer.setOrder(i);
                                        timer.setRule(result.getSceneCode());
                                        DataManager.getInstance().saveTimer(timer);
                                    }
                                }

                                return scene;
                            }
                        }));
    }


    public ApiObservable<Boolean> addSlaveToDevice(String accessToken, String parentMac, String parentType, String slaveMac, String slaveType, String clientMsg) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("parentMac", parentMac == null ? "" : parentMac);
        params.put("parentType", parentType == null ? "" : parentType);
        params.put("slaveMac", slaveMac == null ? "" : slaveMac);
        params.put("slaveType", slaveType);
        params.put("clientMsg", clientMsg == null ? "" : clientMsg);
        params.put("msgId", generateMsgId());
        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(checkSuccess(
                mApiService == null ? apiServiceNotInit(new BaseResponse()) : apiService.deviceAddSlave(params))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        return Boolean.TRUE;
                    }
                }));
    }

    public ApiObservable<Zone> addZone(String accessToken, final String name, String logo, final String homeCode) {
        if (name == null) {
            return new ApiObservable<Zone>().observable(Flowable.<Zone>error(ApiException.error(new IllegalArgumentException("name is null"))));
        }
        if (name.length() > 32) {
            return new ApiObservable<Zone>().observable(Flowable.<Zone>error(ApiException.error("10101", null)));
        }
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        params.put("accessToken", RequestBody.create(null, accessToken));
        params.put("areaName", RequestBody.create(null, name));
        params.put("areaLevel", RequestBody.create(null, "2"));
        if (!TextUtils.isEmpty(logo)) {
            // a digits-only logo is sent as a value, anything else is uploaded as an image file
            if (!TextUtils.isDigitsOnly(logo)) {
                params.put("file\"; filename=\"image.png", RequestBody.create(MediaType.parse("multipart/form-data"), new File(logo)));
            } else {
                params.put("logoValue", RequestBody.create(null, logo));
            }
        }
        params.put("msgId", RequestBody.create(null, generateMsgId()));
        if (homeCode == null) {
            return new ApiObservable<Zone>().observable(Flowable.<Zone>error(ApiException.error(new IllegalArgumentException("homeCode is null"))));
        }
        params.put("parentAreaCode", RequestBody.create(null, homeCode));
        ApiService apiService = mApiService;
        return new ApiObservable<Zone>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new AreaAddResponse()) :
                                apiService.addArea(params))
                        .map(new Function<AreaAddResponse, Zone>() {
                            @Override
                            public Zone apply(AreaAddResponse result) {
                                Zone zone = new Zone();
                                zone.setCode(result.getAreaCode());
                                zone.setName(name);
                                if (!TextUtils.isEmpty(result.getAreaLogo())) {
                                    zone.setLogo(result.getAreaLogo());
                                }
                                zone.setHomeCode(homeCode);
                                for (Zone item : DataManager.getInstance().getZoneListInHome(homeCode)) {
                                    item.setOrder(item.getOrder() + 1);
                                    DataManager.getInstance().saveZone(item);
                                }
                                DataManager.getInstance().saveZone(zone);
                                return zone;
                            }
                        }));
    }

    public ApiObservable<Boolean> applyRestPwdByEmail(String email) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", email);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new BaseResponse()) :
                                apiService.forgetPwd(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                return Boolean.TRUE;
                            }
                        }));

    }

    public ApiObservable<Boolean> applyRestPwdByPhone(String mobileNo) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", mobileNo);
        params.put("noticeType", 0);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new BaseResponse()) :
                                apiService.applyRestPwd(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                return Boolean.TRUE;
                            }
                        }));
    }

    public ApiObservable<Boolean> authorize(String code, String accountId) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("code", code);
        params.put("msgId", generateMsgId());
        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(
                checkSuccess(mApiService == null ?
                        apiServiceNotInit(new BaseResponse()) :
                        apiService.authorize(SDKConfig.DOMAIN, accountId, params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                return Boolean.TRUE;
                            }
                        }));
    }

    public ApiObservable<Amazon> bindAmazon(String accessToken, String authCode, String clientId, String redirectUri) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("authCode", authCode);
        params.put("clientId", clientId);
        params.put("redirectUri", redirectUri);

        ApiService apiService = mApiService;
        return new ApiObservable<Amazon>().observable(
                checkSuccess(mApiService == null ?
                        apiServiceNotInit(new AmazonResponse()) :
                        apiService.bindAmazonResponse(SDKConfig.DOMAIN, params))
                        .map(new Function<AmazonResponse, Amazon>() {
                            @Override
                            public Amazon apply(AmazonResponse amazonResponse) {
                                return amazonResponse.toAmazon();
                            }
                        }));
    }

    public ApiObservable<Boolean> bindDeviceToArea(String accessToken, final String areaCode, final int areaLevel, final String mac, final String deviceType) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("areaCode", areaCode);
        ArrayList list = new ArrayList();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("mac", mac);
        map.put("deviceType", deviceType);
        list.add(map);
        params.put("devices", JSONUtils.toJsonTree(list));
        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(
                checkSuccess(mApiService == null ?
                        apiServiceNotInit(new BaseResponse()) :
                        apiService.bindDevice(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                Device device = DataManager.getInstance().getDevice(mac);
                                if (device == null) {
                                    device = new Device();
                                    device.setMac(mac);
                                    device.setDeviceType(deviceType);
                                }
                                if (areaLevel == 1) {
                                    DataManager.getInstance().updateHomeDevice(areaCode, device);
                                } else if (areaLevel == 3) {
                                    DataManager.getInstance().updateRoomDevice(areaCode, device);
                                }
                                return Boolean.TRUE;
                            }
                        }));

    }

    public ApiObservable<Boolean> cancelDeviceAuthority(String accessToken, String toAccountId,
                                                        final ArrayList<Device> toDeleteList) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("destAccount", toAccountId);
        params.put("resourceType", 1);

        ArrayList list = new ArrayList();
        if (toDeleteList != null)
            for (Device device : toDeleteList) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("mac", device.getMac());
                map.put("deviceType", device.getDeviceType());
                list.add(map);
            }
        params.put("devices", JSONUtils.toJson(list));

        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new BaseResponse()) :
                                apiService.cancelAuthority(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse response) {
                                for (Device device : toDeleteList) {
                                    device.setIsShared(0);
                                    device.setSharedBy("");
                                    DataManager.getInstance().saveDevice(device);
                                }
                                return Boolean.TRUE;
                            }
                        }));
    }

    public ApiObservable<Boolean> cancelRoomAuthority(String accessToken, String toAccountId, final ArrayList<Home> homeList) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("destAccount", toAccountId);
        params.put("resourceType", 0);

        ArrayList list = new ArrayList();
        if (homeList != null)
            for (Home home : homeList) {
                list.add(home.getCode());
            }
        params.put("areas", JSONUtils.toJson(list));

        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new BaseResponse()) :
                                apiService.cancelAuthority(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse response) {
                                for (Home home : homeList) {
                                    home.setIsShared(0);
                                    home.setSharedBy("");
                                    DataManager.getInstance().saveHome(home);
                                }
                                return Boolean.TRUE;
                            }
                        }));


    }

    public ApiObservable<Boolean> changePwdByToken(String forgetToken, String userCode, String password) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("password", MD5.encode(password));
        params.put("forgetToken", forgetToken);
        params.put("userCode", userCode);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new BaseResponse()) :
                                apiService.updatePwdByToken(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                return Boolean.TRUE;
                            }
                        }));
    }

    public ApiObservable<Timer> changeTimerStatus(String accessToken, final String timerCode, final int value) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("timerCode", timerCode);
        params.put("timerStatus", value);
        params.put("msgId", generateMsgId());

        ApiService apiService = mApiService;
        return new ApiObservable<Timer>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new BaseResponse()) :
                                apiService.changeTimerStatus(params))
                        .map(new Function<BaseResponse, Timer>() {
                            @Override
                            public Timer apply(BaseResponse baseResponse) {
                                Timer timer = DataManager.getInstance().getTimer(timerCode);

                                if (timer != null) {
                                    timer.setTimerStatus(value);
                                    DataManager.getInstance().saveTimer(timer);
                                }
                                return timer;
                            }
                        }));
    }

    public ApiObservable<Staff> checkCode(String code, String accountId) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("msgId", generateMsgId());
        params.put("code", code);
        ApiService apiService = mApiService;
        return new ApiObservable<Staff>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new StaffResponse()) :
                                apiService.checkCode(SDKConfig.DOMAIN, accountId, params))
                        .map(new Function<StaffResponse, Staff>() {
                            @Override
                            public Staff apply(StaffResponse response) {
                                return response.toStaff();
                            }
                        }));
    }

    public ApiObservable<Boolean> checkRegistCode(String code, String email) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("email", email);
        params.put("code", code);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new BaseResponse()) :
                                apiService.checkRegistCodeEmail(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                return Boolean.TRUE;
                            }
                        }));
    }

    public ApiObservable<Boolean> checkSms(String mobileNo, String smsCode) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("smsCode", smsCode);
        params.put("msgId", generateMsgId());
        params.put("mobileNo", mobileNo);
        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new BaseResponse()) :
                                apiService.checkSms(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                return Boolean.TRUE;
                            }
                        }));
    }

    public ApiObservable<String> checkSmsResetPwd(String mobileNo, String smsCode) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", mobileNo);
        params.put("smsCode", smsCode);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        ApiService apiService = mApiService;
        return new ApiObservable<String>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new SmsResetPwdResponse()) :
                                apiService.checkSmsResetPwd(params))
                        .map(new Function<SmsResetPwdResponse, String>() {
                            @Override
                            public String apply(SmsResetPwdResponse result) {
                                return result.getNoticeCode();
                            }
                        }));

    }

    public ApiObservable<User> checkToken() {
        ApiService apiService = mApiService;
        return new ApiObservable<User>().observable(
                (mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : apiService.connectionTest(new ArrayMap<>()))
                        .flatMap(new Function<BaseResponse, Flowable<User>>() {
                            @Override
                            public Flowable<User> apply(BaseResponse response) {
                                if (response.isSuccess()) {
                                    Logger.i(" Cloud connect test is success,set Lan false");
                                    DataManager.getInstance().setLan(false);
                                    autoLoginUser = checkTokenIn().getObservable();
                                } else {
                                    autoLoginUser = loginWithSmallLoopMode();
                                }
                                return autoLoginUser;
                            }
                        }, new Function<Throwable, Flowable<? extends User>>() {
                            @Override
                            public Flowable<? extends User> apply(Throwable throwable) {
                                Logger.i(" Cloud connect test is fail, error : %s", throwable);
                                autoLoginUser = loginWithSmallLoopMode();
                                return autoLoginUser;
                            }
                        }, new Callable<Flowable<? extends User>>() {
                            @Override
                            public Flowable<? extends User> call() {
                                return autoLoginUser;
                            }
                        })
                        .flatMap(new Function<User, Publisher<User>>() {
                            @Override
                            public Publisher<User> apply(User user) {
                                autoLoginUser = Flowable.just(user);
                                return autoLoginUser;
                            }
                        }, new Function<Throwable, Publisher<? extends User>>() {
                            @Override
                            public Publisher<? extends User> apply(Throwable throwable) throws Exception {
                                Logger.i(" Refresh user info failed, error : %s", throwable);
                                if (throwable instanceof ApiException) {
                                    ApiException exception = (ApiException) throwable;
                                    if (exception.isNeedReLogin()) {
                                        throw exception;
                                    } else {
                                        autoLoginUser = loginWithSmallLoopMode();
                                    }
                                } else {
                                    autoLoginUser = loginWithSmallLoopMode();
                                }
                                return autoLoginUser;
                            }
                        }, new Callable<Publisher<? extends User>>() {
                            @Override
                            public Publisher<? extends User> call() {
                                return autoLoginUser;
                            }
                        }));
    }

}
