package com.solmeno.id3.sdk;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.ArrayMap;
import com.solmeno.id3.sdk.data.AppVersion;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.MsgState;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.data.response.AppVersionResponse;
import com.solmeno.id3.sdk.data.response.AuthorizeTokenResponse;
import com.solmeno.id3.sdk.data.response.BackupCodeResponse;
import com.solmeno.id3.sdk.data.response.BaseResponse;
import com.solmeno.id3.sdk.data.response.MsgStateResponse;
import com.solmeno.id3.sdk.data.response.ResetPwdResponse;
import com.solmeno.id3.sdk.data.response.UserInfoResponse;
import com.solmeno.id3.sdk.data.response.UserTokenResponse;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.service.ApiService;
import com.solmeno.id3.sdk.service.RetrofitBuilder;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.solmeno.id3.sdk.utils.MD5;
import com.google.gson.JsonElement;
import com.orhanobut.logger.Logger;

import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.reactivestreams.Publisher;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

class Api {

    private Handler uiHandler;

    private Application application;

    private ApiService mApiService;
    private SDKListener sdkListener;


    public Api init(Application application) {
        this.application = application;
        return this;
    }

    public void initHttpsApiService() {
        mApiService = RetrofitBuilder.buildHttps(0, application).create(ApiService.class);
    }

    public void initHttpApiService() {
        mApiService = RetrofitBuilder.build(0).create(ApiService.class);
    }

    public void setSDKListener(SDKListener sdkListener) {
        this.sdkListener = sdkListener;
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
    }

    public ApiObservable<User> login(final String loginName, final String password, boolean canPasswordForLogin) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        if (canPasswordForLogin) {
            params.put("password", MD5.encode(password));
        } else {
            params.put("version", "v2");
            String md516Str = MD5.encode(password);
            String byteToBase64 = MD5.encodeLow16(md516Str);
            String base64Str = Base64.encodeToString(byteToBase64.getBytes(), Base64.NO_WRAP);
            String encodePwd = new BCryptPasswordEncoder().encode(base64Str);
            params.put("password", encodePwd);
        }
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());

        return new ApiObservable<User>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new UserInfoResponse())
                        : mApiService.login(params)
                        .flatMap(new Function<UserTokenResponse, Publisher<UserInfoResponse>>() {
                            @Override
                            public Publisher<UserInfoResponse> apply(UserTokenResponse userTokenResponse) throws Exception {
                                if (userTokenResponse == null) {
                                    throw ApiException.error("20009", null);
                                } else if (userTokenResponse.isSuccess()) {
                                    DataManager.getInstance().saveLoginInfo(loginName, password);
                                    DataManager.getInstance().saveToken(userTokenResponse.getAccessToken(),
                                            userTokenResponse.getRefreshToken());
                                    DataManager.getInstance().saveTokenTime(userTokenResponse.getAccessToken());
                                    User curUser = new User();
                                    curUser.updateUserToken(userTokenResponse);
                                    DataManager.getInstance().setCurUser(curUser);

                                    ArrayMap<String,Object> params = new ArrayMap<>();
                                    params.put("accessToken", userTokenResponse.getAccessToken());
                                    params.put("msgId", generateMsgId());
                                    return mApiService.getUserInfo(params);
                                } else {
                                    throw ApiException.error(userTokenResponse.getRetCode(), userTokenResponse.getRetMsg());
                                }
                            }
                        })
                        ).map(new Function<UserInfoResponse, User>() {
                    @Override
                    public User apply(UserInfoResponse userInfoResponse) {
                        User user = DataManager.getInstance().getCurUser();
                        if (user != null) {
                            user.updateUserInfo(userInfoResponse);
                            DataManager.getInstance().setCurUser(user);
                        }
                        DataManager.getInstance().getAllCache();
                        MQManager.getInstance().connect();
                        return user;
                    }
                }));
    }

    public ApiObservable<User> loginByShareCode(final String shareCode) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("shareCode", shareCode);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());

        return new ApiObservable<User>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new UserInfoResponse())
                        : mApiService.loginByShareCode(params)
                        .flatMap(new Function<AuthorizeTokenResponse, Publisher<UserInfoResponse>>() {
                            @Override
                            public Publisher<UserInfoResponse> apply(AuthorizeTokenResponse authorizeTokenResponse) throws Exception {
                                if (authorizeTokenResponse == null) {
                                    throw ApiException.error("20009", null);
                                } else if (authorizeTokenResponse.isSuccess()) {
                                    DataManager.getInstance().saveToken(authorizeTokenResponse.getAccessToken(),
                                            authorizeTokenResponse.getRefreshToken());
                                    DataManager.getInstance().saveTokenTime(authorizeTokenResponse.getAccessToken());
                                    User curUser = new User();
                                    curUser.setAccessToken(authorizeTokenResponse.getAccessToken());
                                    curUser.setRefreshToken(authorizeTokenResponse.getRefreshToken());
                                    curUser.setUserCode(authorizeTokenResponse.getUserCode());
                                    DataManager.getInstance().setCurUser(curUser);

                                    ArrayMap<String, Object> params = new ArrayMap<>();
                                    params.put("accessToken", authorizeTokenResponse.getAccessToken());
                                    params.put("msgId", generateMsgId());
                                    return mApiService.getUserInfo(params);
                                } else {
                                    throw ApiException.error(authorizeTokenResponse.getRetCode(), authorizeTokenResponse.getRetMsg());
                                }
                            }
                        })
                ).map(new Function<UserInfoResponse, User>() {
                    @Override
                    public User apply(UserInfoResponse user) {
                        User curUser = DataManager.getInstance().getCurUser();
                        if (curUser != null) {
                            curUser.updateUserInfo(user);
                            DataManager.getInstance().setCurUser(curUser);
                        }
                        DataManager.getInstance().getAllCache();
                        MQManager.getInstance().connect();

                        return curUser;
                    }
                }));
    }

    public ApiObservable<Boolean> logout(String loginName, String accessToken) {
        // local session is cleared before the server call is made
        DataManager.getInstance().clearToken();
        DataManager.getInstance().destroy();
        MQManager.getInstance().disConnect();
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.logout(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {

                                return true;
                            }
                        }));
    }

    public ApiObservable<Boolean> logoutSync(String loginName, String accessToken) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.logout(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                DataManager.getInstance().clearToken();
                                DataManager.getInstance().destroy();
                                MQManager.getInstance().disConnect();
                                return true;
                            }
                        }));
    }

    public ApiObservable<AppVersion> recentVersion(String productLineCode, String ownerCode, String mac, int versionType) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("productLineCode", productLineCode == null ? "" : productLineCode);
        params.put("ownerCode", ownerCode);
        params.put("versionType", versionType);
        if(!TextUtils.isEmpty(mac)) {
            params.put("mac", mac);
        }
        params.put("msgId", generateMsgId());

        return new ApiObservable<AppVersion>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new AppVersionResponse())
                        : mApiService.recentVersion(params))
                        .map(new Function<AppVersionResponse, AppVersion>() {
                            @Override
                            public AppVersion apply(AppVersionResponse appVersionResponse) {
                                return appVersionResponse.getAppVersion();
                            }
                        }));
    }

    public ApiObservable<User> refreshToken(String refreshToken,String accessToken) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("refreshToken", refreshToken);
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());

        return new ApiObservable<User>()
                .observable(checkTokenSuccess(mApiService == null ? apiServiceNotInit(new UserTokenResponse())
                        : mApiService.refreshToken(params))
                        .map(new Function<UserTokenResponse, User>() {
                            @Override
                            public User apply(UserTokenResponse userTokenResponse) {
                                DataManager.getInstance().saveToken(userTokenResponse.getAccessToken(),
                                        userTokenResponse.getRefreshToken());
                                DataManager.getInstance().saveTokenTime(userTokenResponse.getAccessToken());
                                User curUser = DataManager.getInstance().getCurUser();
                                if (curUser == null) {
                                    curUser = new User();
                                }
                                curUser.updateUserToken(userTokenResponse);
                                DataManager.getInstance().setCurUser(curUser);
                                return curUser;
                            }
                        }));
    }

    public ApiObservable<Boolean> regist(String loginName, String password) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("password", MD5.encode(password));
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());

        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.regist(params))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        return true;
                    }
                }));
    }

    public ApiObservable<String> registByName(String loginName, String password) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("password", MD5.encode(password));
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());

        return new ApiObservable<String>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BackupCodeResponse())
                        : mApiService.registByName(params))
                .map(new Function<BackupCodeResponse, String>() {
                    @Override
                    public String apply(BackupCodeResponse backupCodeResponse) {
                        if (backupCodeResponse != null) {
                            return backupCodeResponse.getBackupCode();
                        } else {
                            return "";
                        }
                    }
                }));
    }

    public ApiObservable<Boolean> sendRegistCodeEmail(String email) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("email", email);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());

        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.sendRegistCodeEmail(params))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        return true;
                    }
                }));
    }

    public ApiObservable<Boolean> sendSms(String mobileNo) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("mobileNo", mobileNo);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());

        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.sendSms(params))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        return true;
                    }
                }));
    }

    public ApiObservable<Boolean> registForCode(String registCode, String email, String password) {
        password = MD5.encode(password);
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("code", registCode);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());

        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.registForCodeEmail(params))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        return true;
                    }
                }));
    }


    public ApiObservable<Boolean> logAuthorize(String accessToken, boolean isAuthorize) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("authorize", isAuthorize);

        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.logAuthorize(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                return baseResponse.isSuccess();
                            }
                        }));
    }

    public ApiObservable<ResetPwdData> resetPwdCheckCode(String loginName, String backupCode) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("backupCode", backupCode);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());

        return new ApiObservable<ResetPwdData>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new ResetPwdResponse())
                        : mApiService.resetPwdCheckCode(params))
                        .map(new Function<ResetPwdResponse, ResetPwdData>() {
                            @Override
                            public ResetPwdData apply(ResetPwdResponse resetPwdResponse) {
                                return resetPwdResponse.toResetPwdData();
                            }
                        }));
    }

    public ApiObservable<Boolean> setReaded(String accessToken,String msgCode) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("msgCode", msgCode);

        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.setReaded(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                return true;
                            }
                        }));
    }

    public ApiObservable<MsgState> hasNewFeedBackReply(String accessToken) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());

        return new ApiObservable<MsgState>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new MsgStateResponse())
                        : mApiService.hasMsgToRead(params))
                        .map(new Function<MsgStateResponse, MsgState>() {
                            @Override
                            public MsgState apply(MsgStateResponse baseResponse) {
                                return baseResponse.getMsgState();
                            }
                        }));
    }

    public ApiObservable<Boolean> shareDeviceAuthority(String accessToken, String userCodeDest,
                                                       ArrayList<Device> dataList) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("destAccount", userCodeDest);
        params.put("resourceType", 1);

        ArrayList<Map<String, String>> deviceLists = new ArrayList<>();
        if (dataList != null) {
            for (Device device : dataList) {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("mac", device.getMac());
                map.put("deviceType", device.getDeviceType());
                deviceLists.add(map);
            }
        }
        String deviceStrList = JSONUtils.toJson(deviceLists);
        params.put("devices", deviceStrList);

        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.shareAuthority(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                if (dataList != null) {
                                    for (Device device : dataList) {
                                        device.setIsShared(1);
                                        device.setSharedBy(DataManager.getInstance().getCurUser().getEmail());
                                        DataManager.getInstance().saveDevice(device);
                                    }
                                }
                                return true;
                            }
                        }));
    }

    public ApiObservable<Boolean> setScenePanel(String accessToken,
                                                String operateOpCode,
                                                int i,
                                                String mac,
                                                String deviceType,
                                                List<String> list) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        List arrayList = new ArrayList<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("mac", mac);
        params.put("deviceType", deviceType);
        Map<String, String> map = new LinkedHashMap<>();
        for (int index = 0; index < list.size(); index++) {
            Map<String, String> map2 = new LinkedHashMap<>();
            map2.put("key_" + (index + 1), (String) list.get(index));
            arrayList.add(map2);
        }
        JsonElement jsonElement = JSONUtils.toJsonTree(arrayList);
        params.put("keyList", jsonElement);

        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.addScenePanelResponse(params))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse response) {
                        return response.isSuccess();
                    }
                }));
    }

    public ApiObservable<Boolean> hideCasesByUser(String caseNo,String accessToken) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("caseNo", caseNo);
        params.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : mApiService.hideCasesByUser(SDKConfig.DOMAIN,accessToken,params))
                        .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        return true;
                    }
                }));
    }

    public ApiObservable<Boolean> logUpload(String accessToken) {
        Map<String, RequestBody> map = new ArrayMap<>();
        map.put("accessToken", RequestBody.create(null, accessToken));
        map.put("msgId", RequestBody.create(null, generateMsgId()));
        map.put("logLevel", RequestBody.create(null, "0"));
        map.put("logTime",  RequestBody.create(null, new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())));
        map.put("simpleContent",RequestBody.create(null, "Log"));

        return new ApiObservable<Boolean>()
                .observable(checkSuccess(Flowable.just(LogManager.getInstance().getLogFile())
                        .flatMap(new Function<File, Publisher<BaseResponse>>() {
                            @Override
                            public Publisher<BaseResponse> apply(File file) throws Exception {
                                LogManager.getInstance().zipLogFile();
                                // the part name carries the file name of the multipart upload
                                map.put("file\"; filename=\"logs.zip", RequestBody.create(MediaType.parse("multipart/form-data"), LogManager.getInstance().getZipLogFile()));
                                return mApiService == null ? apiServiceNotInit(new BaseResponse())
                                        : mApiService.logUpload(map);
                            }
                        }))
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                if (!Utils.INSTANCE.deleteFile(LogManager.getInstance().getLogFiles())) {
                                    Logger.e("doFinally delete log File error");
                                }
                            }
                        })
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                if (!Utils.INSTANCE.deleteFile(LogManager.getInstance().getLogFiles())) {
                                    Logger.e("delete log File error ");
                                }
                                return true;
                            }
                        }));
    }
}
