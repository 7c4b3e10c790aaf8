package com.solmeno.id3.sdk;
import android.os.Handler;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.data.Zone;
import com.solmeno.id3.sdk.data.response.AreaUpdateResponse;
import com.solmeno.id3.sdk.data.response.BackupCodeResponse;
import com.solmeno.id3.sdk.data.response.BaseResponse;
import com.solmeno.id3.sdk.data.response.LogoResponse;
import com.solmeno.id3.sdk.data.response.UserInfoResponse;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.service.ApiService;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.solmeno.id3.sdk.utils.MD5;
import com.orhanobut.logger.Logger;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.reactivestreams.Publisher;

/**
 * id3 接口类
 */
class Api {
    private ApiService mApiService;
    private Handler uiHandler;
    private SDKListener sdkListener;
    private Api() {
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                Logger.e("RxJavaPlugins exposed excepton %s", e);
            }
        });
    }

    public ApiObservable<Home> updateHome(String token, String code, String name, String logo, String timeZone, double lng, double lat) {
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        params.put("accessToken", RequestBody.create(null, token));
        if (code != null) {
            params.put("areaCode", RequestBody.create(null, code));
        } else {
            return new ApiObservable<Home>().observable(Flowable.<Home>error(ApiException.error(new IllegalArgumentException("code is null"))));
        }
        if (!TextUtils.isEmpty(name)) {
            if(name.length()>32){
                return new ApiObservable<Home>().observable(Flowable.<Home>error(ApiException.error("10101", null)));
            }
            params.put("areaName", RequestBody.create(null, name));
        }
        if (!TextUtils.isEmpty(timeZone)) {
            params.put("timeZone", RequestBody.create(null, timeZone));
        }
        if (lng != 0.0) {
            params.put("lng", RequestBody.create(null, String.valueOf(lng)));
        }
        if (lat != 0.0) {
            params.put("lat", RequestBody.create(null, String.valueOf(lat)));
        }
        if (!TextUtils.isEmpty(logo)) {
            if (TextUtils.isDigitsOnly(logo)) {
                params.put("logoValue", RequestBody.create(null, logo));
            } else {
                MediaType mediaType = MediaType.parse("multipart/form-data");
                params.put("file\"; filename=\"image.png", RequestBody.create(mediaType, new File(logo)));
            }
        }
        params.put("msgId", RequestBody.create(null, generateMsgId()));
        return new ApiObservable<Home>()
                .observable(checkSuccess(mApiService == null ? Api.this.<AreaUpdateResponse>apiServiceNotInit(new AreaUpdateResponse()) : mApiService.updateArea(params))
                        .map(new Function<AreaUpdateResponse, Home>() {
                            @Override
                            public Home apply(AreaUpdateResponse data) {
                                Home home = DataManager.getInstance().getHome(code);
                                if (home == null) {
                                    home = new Home();
                                }
                                home.setCode(code);
                                if (!TextUtils.isEmpty(name)) {
                                    home.setName(name);
                                }
                                if (!TextUtils.isEmpty(data.getAreaLogo())) {
                                    home.setLogo(data.getAreaLogo());
                                }
                                if (lng != 0.0) {
                                    home.setLng(lng);
                                }
                                if (lat != 0.0) {
                                    home.setLat(lat);
                                }
                                DataManager.getInstance().saveHome(home);
                                return home;
                            }
                        }));
    }


    public ApiObservable<Boolean> updatePushConfig(String token, String appPushStatus, String smsPushStatus, String weixinPushStatus, String emailPushStatus) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", token);
        params.put("appPushStatus", appPushStatus);
        params.put("smsPushStatus", smsPushStatus);
        params.put("weixinPushStatus", weixinPushStatus);
        params.put("emailPushStatus", emailPushStatus);
        params.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? Api.this.<BaseResponse>apiServiceNotInit(new BaseResponse()) : mApiService.updatePushConfig(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse data) {
                                return true;
                            }
                        }));
    }

    public ApiObservable<Boolean> updatePwd(String token, String pwd, String oldPwd) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("password", MD5.encode(pwd));
        params.put("oldPwd", MD5.encode(oldPwd));
        params.put("accessToken", token);
        params.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? Api.this.<BaseResponse>apiServiceNotInit(new BaseResponse()) : mApiService.updatePwd(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse data) {
                                DataManager.getInstance().saveLoginInfo(DataManager.getInstance().getLoginInfo()[0], pwd);
                                return true;
                            }
                        }));
    }


    public ApiObservable<Boolean> updatePwdUnLoginByEmail(String loginName, String Pwd, String noticeCode) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("password", MD5.encode(Pwd));
        params.put("noticeCode", noticeCode);
        params.put("noticeType", 1);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? Api.this.<BaseResponse>apiServiceNotInit(new BaseResponse()) : mApiService.updatePwdUnlogin(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse data) {
                                return true;
                            }
                        }));
    }


    public ApiObservable<Boolean> updatePwdUnLoginByPhone(String loginName, String Pwd, String noticeCode) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("password", MD5.encode(Pwd));
        params.put("noticeCode", noticeCode);
        params.put("noticeType", 0);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? Api.this.<BaseResponse>apiServiceNotInit(new BaseResponse()) : mApiService.updatePwdUnlogin(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse data) {
                                return true;
                            }
                        }));
    }

    public ApiObservable<Room> updateRoom(String token, String code, String name, String logo) {
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        params.put("accessToken", RequestBody.create(null, token));
        if (code != null) {
            params.put("areaCode", RequestBody.create(null, code));
        } else {
            return new ApiObservable<Room>().observable(Flowable.<Room>error(ApiException.error(new IllegalArgumentException("Room code is null"))));
        }
        if (!TextUtils.isEmpty(name)) {
            if(name.length()>32){
                return new ApiObservable<Room>().observable(Flowable.<Room>error(ApiException.error("10101", null)));
            }
            params.put("areaName", RequestBody.create(null, name));
        }
        if (!TextUtils.isEmpty(logo)) {
            if (TextUtils.isDigitsOnly(logo)) {
                params.put("logoValue", RequestBody.create(null, logo));
            } else {
                MediaType mediaType = MediaType.parse("multipart/form-data");
                params.put("file\"; filename=\"image.png", RequestBody.create(mediaType, new File(logo)));
            }

        }
        params.put("msgId", RequestBody.create(null, generateMsgId()));
        return new ApiObservable<Room>()
                .observable(checkSuccess(mApiService == null ? Api.this.<AreaUpdateResponse>apiServiceNotInit(new AreaUpdateResponse()) : mApiService.updateArea(params))
                        .map(new Function<AreaUpdateResponse, Room>() {
                            @Override
                            public Room apply(AreaUpdateResponse data) {
                                Room room = DataManager.getInstance().getRoom(code);
                                if (room == null) {
                                    room = new Room();
                                }
                                room.setCode(code);
                                if (!TextUtils.isEmpty(name)) {
                                    room.setName(name);
                                }
                                if (!TextUtils.isEmpty(data.getAreaLogo())) {
                                    room.setLogo(data.getAreaLogo());
                                }
                                DataManager.getInstance().saveRoom(room);
                                return room;
                            }
                        }));
    }

    public ApiObservable<User> updateUserInfo(String token, String nickName, String email, String mobileNo, String sex, String realName, String birthDay, String address, String securityId, String comment) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", token);
        params.put("msgId", generateMsgId());
        if (!TextUtils.isEmpty(nickName)) {
            if(nickName.length()>32){
                return new ApiObservable<User>().observable(Flowable.<User>error(ApiException.error("10101", null)));
            }
            params.put("nickName", nickName);
        }
        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }
        if (!TextUtils.isEmpty(mobileNo)) {
            params.put("mobileNo", mobileNo);
        }
        if (!TextUtils.isEmpty(sex)) {
            params.put("sex", sex);
        }
        if (!TextUtils.isEmpty(realName)) {
            params.put("realName", realName);
        }
        if (!TextUtils.isEmpty(birthDay)) {
            params.put("birthday", birthDay);
        }
        if (!TextUtils.isEmpty(address)) {
            params.put("location", address);
        }
        if (!TextUtils.isEmpty(securityId)) {
            params.put("securityNum", securityId);
        }
        if (!TextUtils.isEmpty(comment)) {
            params.put("remark", comment);
        }
        return new ApiObservable<User>()
                .observable(checkSuccess(mApiService == null ? Api.this.<UserInfoResponse>apiServiceNotInit(new UserInfoResponse()) : mApiService.updateUserInfo(params).flatMap(new Function<BaseResponse, Publisher<UserInfoResponse>>() {
                    @Override
                    public Publisher<UserInfoResponse> apply(BaseResponse baseResponse) throws Exception {
                        if (baseResponse == null) {
                            throw ApiException.error("20009", null);
                        }
                        if (baseResponse.isSuccess()) {
                            ArrayMap<String, Object> params = new ArrayMap<>();
                            params.put("accessToken", token);
                            params.put("msgId", generateMsgId());
                            return mApiService.getUserInfo(params);
                        } else {
                            if (baseResponse.isNeedReLogin() && uiHandler != null && sdkListener != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkListener.didNeedReLogin();
                                    }
                                });
                            }
                            return Flowable.error(ApiException.error(baseResponse.getRetCode(), baseResponse.getRetMsg()));
                        }
                    }
                })).map(new Function<UserInfoResponse, User>() {
                    @Override
                    public User apply(UserInfoResponse userInfoResponse) {
                        User user = DataManager.getInstance().getCurUser();
                        if (user != null) {
                            user.updateUserInfo(userInfoResponse);
                            DataManager.getInstance().setCurUser(user);
                        }
                        return user;
                    }
                }));
    }

    public ApiObservable<Zone> updateZone(String token, String code, String name, String logo) {
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        params.put("accessToken", RequestBody.create(null, token));
        if (code != null) {
            params.put("areaCode", RequestBody.create(null, code));
        } else {
            return new ApiObservable<Zone>().observable(Flowable.<Zone>error(ApiException.error(new IllegalArgumentException("Zone code is null"))));
        }
        if (!TextUtils.isEmpty(name)) {
            if(name.length()>32){
                return new ApiObservable<Zone>().observable(Flowable.<Zone>error(ApiException.error("10101", null)));
            }
            params.put("areaName", RequestBody.create(null, name));
        }
        if (!TextUtils.isEmpty(logo)) {
            if (TextUtils.isDigitsOnly(logo)) {
                params.put("logoValue", RequestBody.create(null, logo));
            } else {
                MediaType mediaType = MediaType.parse("multipart/form-data");
                params.put("file\"; filename=\"image.png", RequestBody.create(mediaType, new File(logo)));
            }
        }
        params.put("msgId", RequestBody.create(null, generateMsgId()));
        return new ApiObservable<Zone>()
                .observable(checkSuccess(mApiService == null ? Api.this.<AreaUpdateResponse>apiServiceNotInit(new AreaUpdateResponse()) : mApiService.updateArea(params))
                        .map(new Function<AreaUpdateResponse, Zone>() {
                            @Override
                            public Zone apply(AreaUpdateResponse data) {
                                Zone zone = DataManager.getInstance().getZone(code);
                                if (zone == null) {
                                    zone = new Zone();
                                }
                                zone.setCode(code);
                                if (!TextUtils.isEmpty(name)) {
                                    zone.setName(name);
                                }
                                if (!TextUtils.isEmpty(data.getAreaLogo())) {
                                    zone.setLogo(data.getAreaLogo());
                                }
                                DataManager.getInstance().saveZone(zone);
                                return zone;
                            }
                        }));
    }


    public ApiObservable<String> uploadUserLogo(String token,File file) {
        if(file==null){
            return new ApiObservable<String>().observable(Flowable.<String>error(ApiException.error(new IllegalAccessException("file is null"))));
        }
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        params.put("accessToken", RequestBody.create(null, token));
        params.put("msgId", RequestBody.create(null, generateMsgId()));
        params.put("fileType",RequestBody.create(null,String.valueOf(0)));
        MediaType mediaType = MediaType.parse("multipart/form-data");
        params.put("file\"; filename=\"image.png", RequestBody.create(mediaType, file));
        return new ApiObservable<String>()
                .observable(checkSuccess(mApiService == null ? Api.this.<LogoResponse>apiServiceNotInit(new LogoResponse()) : mApiService.uploadImg(params))
                        .map(new Function<LogoResponse, String>() {
                            @Override
                            public String apply(LogoResponse data) {
                                String url=SDKConfig.imageUrl(data.getLogoUrl());
                                User user= DataManager.getInstance().getCurUser();
                                if(user!=null){
                                    user.setLogo(url);
                                }
                                return url;
                            }
                        }));
    }

    public ApiObservable<Boolean> userFeedback(String token,String feedBack){
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", token);
        params.put("feedBack",feedBack);
        params.put("msgId",generateMsgId());
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? Api.this.<BaseResponse>apiServiceNotInit(new BaseResponse()) : mApiService.userFeedback(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse data) {
                                return true;
                            }
                        }));
    }

    public static class SingletonHolder {
        private static final Api INSTANCE = new Api();

        private SingletonHolder() {}
    }

    public ApiObservable<Boolean> sendRegistCodeEmail(String email, String subs, String subsEmail) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("subs", subs);
        params.put("email", email);
        params.put("subsEmail", subsEmail);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? Api.this.<BaseResponse>apiServiceNotInit(new BaseResponse()) : mApiService.sendRegistCodeEmail(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse data) {
                                return true;
                            }
                        }));

    }


    public ApiObservable<String> registByName(String loginName, String pwd, int lang, String backupCodeEmail) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("password", MD5.encode(pwd));
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        params.put("lang", lang);
        params.put("backupCodeEmail", backupCodeEmail);
        return new ApiObservable<String>()
                .observable(checkSuccess(mApiService == null ? Api.this.<BackupCodeResponse>apiServiceNotInit(new BackupCodeResponse()) : mApiService.registByName(params))
                        .map(new Function<BackupCodeResponse, String>() {
                            @Override
                            public String apply(BackupCodeResponse data) {
                                return data != null ? data.getBackupCode() : "";
                            }
                        }));
    }


    public ApiObservable<Boolean> bindDeviceToArea(String token, String areaCode, int areaLevel, ArrayList<Device> devices) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", token);
        params.put("msgId", generateMsgId());
        params.put("areaCode", areaCode);
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        if (devices != null) {
            for (Device device : devices) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("mac", device.getMac());
                item.put("deviceType", device.getDeviceType());
                list.add(item);
            }
        }
        params.put("devices", JSONUtils.toJsonTree(list));
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? Api.this.<BaseResponse>apiServiceNotInit(new BaseResponse()) : mApiService.bindDevice(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse data) {
                                if(devices!=null){
                                    for(Device device:devices){
                                        Device tmp= DataManager.getInstance().getDevice(device.getMac());
                                        if(tmp==null){
                                            tmp=new Device();
                                            tmp.setMac(device.getMac());
                                            tmp.setDeviceType(device.getDeviceType());
                                        }
                                        // area level 1 is a home, 3 is a room
                                        if(areaLevel== 1){
                                            DataManager.getInstance().updateHomeDevice(areaCode,tmp);
                                        }else if(areaLevel==3){
                                            DataManager.getInstance().updateRoomDevice(areaCode,tmp);
                                        }
                                    }
                                }
                                return true;
                            }
                        }));
    }


    public ApiObservable<Boolean> unBindDeviceInArea(String token, String areaCode, int areaLevel, ArrayList<Device> devices) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", token);
        params.put("msgId", generateMsgId());
        params.put("areaCode", areaCode);
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        if (devices != null) {
            for (Device device : devices) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("mac", device.getMac());
                item.put("deviceType", device.getDeviceType());
                list.add(item);
            }
        }
        params.put("devices", JSONUtils.toJsonTree(list));
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? Api.this.<BaseResponse>apiServiceNotInit(new BaseResponse()) : mApiService.unbindDevice(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse data) {
                                if(devices!=null){
                                    for(Device device:devices){
                                        Device tmp= DataManager.getInstance().getDevice(device.getMac());
                                        if(tmp==null){
                                            tmp=new Device();
                                            tmp.setMac(device.getMac());
                                            tmp.setDeviceType(device.getDeviceType());
                                        }
                                        // area level 1 is a home, 3 is a room
                                        if(areaLevel== 1){
                                            DataManager.getInstance().deleteHomeDevice(areaCode,tmp);
                                        }else if(areaLevel==3){
                                            DataManager.getInstance().deleteRoomDevice(areaCode,tmp);
                                        }
                                    }
                                }
                                return true;
                            }
                        }));
    }
}
