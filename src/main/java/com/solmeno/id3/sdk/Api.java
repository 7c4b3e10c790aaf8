/*
 * Wraps the cloud endpoints of ApiService as calls that return ApiObservable, covering accounts,
 * homes, zones, rooms, devices, scenes, timers, sharing, transfers and feedback. Each call builds
 * a parameter map, usually with a fresh msgId, and picks either the ApiService request or, while
 * mApiService is still null, a locally made response carrying retCode 100. That source then passes
 * through checkSuccess or one of its variants, which turn failed responses into ApiException and
 * can post didNeedReLogin through uiHandler. Successful results are mirrored into the DataManager
 * cache, and control calls also send the same command through LanControl. The singleton needs
 * init, then initHttpsApiService or initHttpApiService, and setSDKListener for re-login callbacks;
 * login paths connect MQManager and logout paths disconnect it.
 */
package com.solmeno.id3.sdk;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;
import androidx.collection.ArrayMap;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Timer;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.data.Zone;
import com.solmeno.id3.sdk.data.response.AccountExistResponse;
import com.solmeno.id3.sdk.data.response.AreaAddResponse;
import com.solmeno.id3.sdk.data.response.BaseResponse;
import com.solmeno.id3.sdk.data.response.FeedBackAddResponse;
import com.solmeno.id3.sdk.data.response.TimerBaseResponse;
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.service.ApiService;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.solmeno.id3.sdk.utils.MD5;
import com.solmeno.id3.sdk.utils.Utils;
import com.solmeno.id3.sdk.utils.wifi.Wifi;
import com.orhanobut.logger.Logger;
import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import com.solmeno.id3.sdk.data.Amazon;
import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Rule;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Staff;
import com.solmeno.id3.sdk.data.response.AmazonResponse;
import com.solmeno.id3.sdk.data.response.SceneAddResponse;
import com.solmeno.id3.sdk.data.response.SmsResetPwdResponse;
import com.solmeno.id3.sdk.data.response.StaffResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.reactivestreams.Publisher;
import com.solmeno.id3.sdk.data.response.AreaDeleteResponse;
import com.solmeno.id3.sdk.data.response.SceneConfigResponse;
import com.solmeno.id3.sdk.data.response.SceneDeleteResponse;
import com.solmeno.id3.sdk.data.response.ShareCodeResponse;
import com.solmeno.id3.sdk.data.response.UserInfoResponse;
import com.solmeno.id3.sdk.data.response.UserTokenResponse;
import io.reactivex.annotations.NonNull;
import com.solmeno.id3.sdk.data.Area;
import com.solmeno.id3.sdk.data.DataModel;
import com.solmeno.id3.sdk.data.Scope;
import com.solmeno.id3.sdk.data.ShareState;
import com.solmeno.id3.sdk.data.StaffCase;
import com.solmeno.id3.sdk.data.StaffCode;
import com.solmeno.id3.sdk.data.gdpr.GdprPolicyType;
import com.solmeno.id3.sdk.data.response.AreaListResponse;
import com.solmeno.id3.sdk.data.response.CasesResponse;
import com.solmeno.id3.sdk.data.response.CloudStorageResponse;
import com.solmeno.id3.sdk.data.response.CodeResponse;
import com.solmeno.id3.sdk.data.response.DataModelListResponse;
import com.solmeno.id3.sdk.data.response.DeviceListResponse;
import com.solmeno.id3.sdk.data.response.DeviceUpdateResponse;
import com.solmeno.id3.sdk.data.response.GetAuthorizedResponse;
import com.solmeno.id3.sdk.data.response.GetAuthorizesResponse;
import com.solmeno.id3.sdk.data.response.ShareStateResponse;
import com.solmeno.id3.sdk.data.response.StaffCodeResponse;
import com.solmeno.id3.sdk.data.response.TransferCodeResponse;
import java.util.Iterator;
import com.solmeno.id3.sdk.data.FeedBack;
import com.solmeno.id3.sdk.data.FeedBackInfo;
import com.solmeno.id3.sdk.data.Key;
import com.solmeno.id3.sdk.data.MsgData;
import com.solmeno.id3.sdk.data.MsgListResponse;
import com.solmeno.id3.sdk.data.PushConfig;
import com.solmeno.id3.sdk.data.ShareInfo;
import com.solmeno.id3.sdk.data.TransferInfo;
import com.solmeno.id3.sdk.data.gdpr.GdprPolicy;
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
import com.solmeno.id3.sdk.data.response.gdpr.GdprPolicyResponse;
import java.io.Serializable;
import java.util.Arrays;
import android.util.Base64;
import com.solmeno.id3.sdk.data.AppVersion;
import com.solmeno.id3.sdk.data.MsgState;
import com.solmeno.id3.sdk.data.response.AppVersionResponse;
import com.solmeno.id3.sdk.data.response.AuthorizeTokenResponse;
import com.solmeno.id3.sdk.data.response.BackupCodeResponse;
import com.solmeno.id3.sdk.data.response.MsgStateResponse;
import com.solmeno.id3.sdk.data.response.ResetPwdResponse;
import com.solmeno.id3.sdk.service.RetrofitBuilder;
import com.google.gson.JsonElement;
import io.reactivex.functions.Action;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import com.solmeno.id3.sdk.data.response.SceneUpdateResponse;
import com.solmeno.id3.sdk.data.response.SlaveListResponse;
import io.reactivex.functions.Function5;
import com.solmeno.id3.sdk.data.response.AreaUpdateResponse;
import com.solmeno.id3.sdk.data.response.LogoResponse;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Single shared instance reached through getInstance. Every public method builds its request when
 * it is called, but the cache updates sit in map steps that only run once the returned chain is
 * subscribed and the response has passed its success check.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
class Api {

    // Uses the holder idiom: SingletonHolder is loaded on the first getInstance call, and the
    // JVM's class-initialization rules then construct exactly one Api, even when several threads
    // make that first call at the same moment.
    public static Api getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        /**
         * Building this instance runs the private constructor, which installs a process-wide
         * RxJava error handler, so the first getInstance call has that global side effect as well.
         */
        private static final Api INSTANCE = new Api();

        private SingletonHolder() {}
    }

    // Set by init. loginWithSmallLoopMode reads it for the network checks and initHttpsApiService
    // passes it to RetrofitBuilder, so init must run before either of them.
    private Application application;
    // Null until initHttpsApiService or initHttpApiService runs. Request methods test it at call
    // time, not at subscription time, so a chain built before initialization keeps its retCode-100
    // response even if the service is set later.
    private ApiService mApiService;
    // Created by setSDKListener and used only to post didNeedReLogin. While it or sdkListener is
    // null, re-login notifications are skipped and only the ApiException reaches the subscriber.
    private Handler uiHandler;
    // Holds whichever Flowable the latest checkToken step chose: the cloud path, the cached local
    // path, or the re-wrapped user. checkToken overwrites it on each step.
    private Flowable<User> autoLoginUser;

    // Receives didNeedReLogin whenever a response reports that a new login is needed. Every call
    // to it is posted through uiHandler, never made directly.
    private SDKListener sdkListener;

    /**
     * LAN mode: marks the connection as local and loads the cached data of the current user.
     */
    private Flowable<User> loginWithSmallLoopMode() {
        // Both branches switch DataManager into LAN mode and emit the current user. The Wi-Fi
        // branch differs only in logging the SSID at debug level.
        if (Wifi.getCurrentNetworkType(application) == ConnectivityManager.TYPE_WIFI) {
            Logger.d("Current  network type is Wifi(%s),set lan true", Wifi.getCurrentWifiSSID(application));
            DataManager.getInstance().setLan(true);
            // getCurUser is read when this method runs, and Flowable.just rejects null, so a
            // current user must exist at that moment. getAllCache runs later, inside map, once the
            // Flowable is subscribed.
            return Flowable.just(DataManager.getInstance().getCurUser())
                    .map(new Function<User, User>() {
                        @Override
                        public User apply(User user) {
                            DataManager.getInstance().getAllCache();
                            return user;
                        }
                    });
        } else {
            Logger.w("No active network or current network type is not wifi ");
            DataManager.getInstance().setLan(true);
            // Same emission as the Wi-Fi branch: the cached current user, with the full cache
            // loaded before the user is passed on.
            return Flowable.just(DataManager.getInstance().getCurUser())
                    .map(new Function<User, User>() {
                        @Override
                        public User apply(User user) {

                            DataManager.getInstance().getAllCache();
                            return user;
                        }
                    });
        }
    }

    // Gate used by most request chains. Because it throws inside map, the map steps callers add
    // after it only ever receive successful responses, and every failure arrives as an
    // ApiException error instead.
    private <T extends BaseResponse> Flowable<T> checkSuccess(Flowable<T> upstream) {
        return upstream.map(new Function<T, T>() {
            @Override
            public T apply(T tBaseResponse) throws Exception {
                // A null response becomes error 20009 with no message, before the LAN flag is
                // touched.
                if (tBaseResponse == null) {
                    throw ApiException.error("20009", null);
                }
                // Runs before the success test, so any response that arrives, even a failed one,
                // switches DataManager out of LAN mode.
                DataManager.getInstance().setLan(false);
                if (!tBaseResponse.isSuccess()) {
                    // The listener is posted to the handler's thread and runs later, so its call
                    // is not ordered with the subscriber's onError, which the throw below starts
                    // at once.
                    if (tBaseResponse.isNeedReLogin() && uiHandler != null && sdkListener != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sdkListener.didNeedReLogin();
                            }
                        });
                    }
                    // Carries the server's retCode and retMsg, so subscribers can branch on the
                    // exact code, for example 10101 for the length checks used elsewhere in this
                    // class.
                    throw ApiException.error(tBaseResponse.getRetCode(), tBaseResponse.getRetMsg());
                }
                return tBaseResponse;
            }
        });
    }

    /**
     * Like {@link #checkSuccess(Flowable)}, but also accepts the ret codes 20011, 20007 and 20010.
     */
    private <T extends BaseResponse> Flowable<T> checkDeviceDeleteSuccess(Flowable<T> upstream) {
        // Used by deleteSlave and deviceDelete. A response with retCode 20010, for example,
        // returns normally here, so deviceDelete's map still runs and removes the mac from the
        // cache instead of failing.
        return upstream.map(new Function<T, T>() {
            @Override
            public T apply(T tBaseResponse) throws Exception {
                if (tBaseResponse == null) {
                    throw ApiException.error("20009", null);
                }
                DataManager.getInstance().setLan(false);
                String errorCode = tBaseResponse.getRetCode();
                // Any one of the success test and the three listed codes lets the response through
                // unchanged; every other code takes the same re-login and throw path as
                // checkSuccess.
                if (tBaseResponse.isSuccess() || "20011".equals(errorCode) || "20007".equals(errorCode) || "20010".equals(errorCode)) {
                    return tBaseResponse;
                } else {
                    if (tBaseResponse.isNeedReLogin() && uiHandler != null && sdkListener != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sdkListener.didNeedReLogin();
                            }
                        });
                    }
                    throw ApiException.error(tBaseResponse.getRetCode(), tBaseResponse.getRetMsg());
                }
            }
        });
    }

    // Lets each caller keep a single chain shape when the service is not built. The caller
    // supplies a fresh response of the exact type its chain expects; the only field set is retCode
    // 100, and checkSuccess or the caller's own isSuccess test then decides what happens from that
    // code.
    private <T extends BaseResponse> Flowable<T> apiServiceNotInit(T t) {
        t.setRetCode("100");
        return Flowable.just(t);
    }


    // Same as checkSuccess but never posts didNeedReLogin. refreshToken uses it, so a failed token
    // refresh reaches the caller only as an ApiException.
    private <T extends BaseResponse> Flowable<T> checkTokenSuccess(Flowable<T> upstream) {
        return upstream.map(new Function<T, T>() {
            @Override
            public T apply(T tBaseResponse) throws Exception {
                if (tBaseResponse == null) {
                    throw ApiException.error("20009", null);
                }
                DataManager.getInstance().setLan(false);
                // Failure is decided by isSuccess alone; isNeedReLogin is not consulted here.
                if (!tBaseResponse.isSuccess()) {
                    throw ApiException.error(tBaseResponse.getRetCode(), tBaseResponse.getRetMsg());
                }
                return tBaseResponse;
            }
        });
    }


    // Every request gets its own id from Utils. deviceControl, deviceBatchControl, triggerScene,
    // getAreasWithDevices and syncData generate one id and reuse it for both the LanControl call
    // and the cloud request.
    private String generateMsgId() {
        return Utils.generateTimeBasedMsgId();
    }

    // The yesOrNo string is sent unchanged as accept. A successful response maps to true; any
    // failure arrives as an error, never as false.
    public ApiObservable<Boolean> acceptAuthority(String shareCode, String yesOrNo, String accessToken) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("msgId", generateMsgId());
        params.put("shareCode", shareCode);
        params.put("accessToken", accessToken);
        params.put("accept", yesOrNo);
        return new ApiObservable<Boolean>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.acceptAuthority(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                return true;
                            }
                        }));
    }

    /**
     * 账号删除
     *
     * @param accessToken access token
     * @param account     账号
     * @param password    密码
     * @param force       是否删除云端数据
     */
    public ApiObservable<Boolean> accountDel(String accessToken, String account, String password, boolean force) {
        // The account password is hashed with MD5 before it is sent.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("loginName", account);
        params.put("password", MD5.encode(password));
        // The boolean becomes 1 when force is true and 0 otherwise.
        params.put("delAllMsg", force ? 1 : 0);
        params.put("appCode", SDKConfig.APP_CODE);
        return new ApiObservable<Boolean>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.accountDel(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                // Only a successful deletion clears all user data held by
                                // DataManager.
                                if (baseResponse.isSuccess()) {
                                    DataManager.getInstance().clearAllUserData();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        })
        );
    }


    /**
     * 用户名是否已注册
     *
     * @param loginName 需要检验的用户名
     * @return 是否已注册
     */
    public ApiObservable<Boolean> accountExist(String loginName) {
        // An unauthenticated check: it sends only loginName, appCode and msgId.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new AccountExistResponse()) : mApiService.accountExist(params))
                        .map(new Function<AccountExistResponse, Boolean>() {
                            @Override
                            public Boolean apply(AccountExistResponse accountExistResponse) {
                                // Only an isRegistered value of exactly 1 counts as registered; 0,
                                // 2 or any other value gives false.
                                return accountExistResponse.getIsRegistered() == 1;
                            }
                        }));
    }

    /**
     * 问题/意见反馈（用户）
     *
     * @param accessToken 当前用户的accessToken
     * @param content     内容
     * @param fbTopic     主题
     * @param fbType      问题/意见类型
     * @param filePaths   Image path
     * @return 问题编码
     */
    public ApiObservable<String> addFeedback(
            String accessToken, Context ctx, String content, String fbTopic, String fbType, List<String> filePaths) {
        // Every text field goes as its own multipart part with a JSON UTF-8 media type; ctx is not
        // read.
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        MediaType jsonMediaType = MediaType.Companion.parse("application/json;charset=utf-8");
        params.put("accessToken", RequestBody.Companion.create(
                accessToken,
                jsonMediaType)
        );
        params.put("msgId", RequestBody.Companion.create(generateMsgId(), jsonMediaType));
        params.put("content", RequestBody.Companion.create(content, jsonMediaType));
        params.put("fbTopic", RequestBody.Companion.create(fbTopic, jsonMediaType));
        params.put("fbType", RequestBody.Companion.create(fbType, jsonMediaType));

        // filePaths must not be null, because its size is read here. Each image is compressed by
        // Utils toward 200 * 1024 = 204800 bytes synchronously, on the calling thread, before the
        // request exists. Each image is then sent as a files part named after the compressed file.
        List<MultipartBody.Part> images = new ArrayList<MultipartBody.Part>(filePaths.size());
        for (String filePath : filePaths) {
            File file = Utils.compressBmpFileToTargetSize(new File(filePath), 200 * 1024);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/png"), file);
            MultipartBody.Part formDataPart = MultipartBody.Part.createFormData("files", file.getName(), requestBody);
            images.add(formDataPart);
        }
        // Returns the problem code (fbNo) that the server assigned, which is the value
        // addFeedbackRecord, closeFeedback and getFeedbackInfo take.
        return new ApiObservable<String>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new FeedBackAddResponse()) : mApiService.addFeedback(params, images))
                        .map(new Function<FeedBackAddResponse, String>() {
                            @Override
                            public String apply(FeedBackAddResponse feedBackAddResponse) {
                                return feedBackAddResponse.getFbNo();
                            }
                        })
        );
    }

    /**
     * 问题/意见反馈（已登录）
     *
     * @param accessToken 当前用户的accessToken
     * @param content     内容
     * @param fbNo        问题编码
     * @param filePaths   Image path
     */
    public ApiObservable<Boolean> addFeedbackRecord(
            String accessToken, String content, String fbNo, List<String> filePaths) {
        // Same multipart layout as addFeedback, but it appends to an existing problem identified
        // by fbNo and carries no topic or type.
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        MediaType jsonMediaType = MediaType.Companion.parse("application/json;charset=utf-8");
        params.put("accessToken", RequestBody.Companion.create(
                accessToken,
                jsonMediaType)
        );
        params.put("msgId", RequestBody.Companion.create(generateMsgId(), jsonMediaType));
        params.put("content", RequestBody.Companion.create(content, jsonMediaType));
        params.put("fbNo", RequestBody.Companion.create(fbNo, jsonMediaType));

        // The images go through the same 204800-byte compression loop and files part name as
        // addFeedback, again at call time.
        List<MultipartBody.Part> images = new ArrayList<MultipartBody.Part>(filePaths.size());
        for (String filePath : filePaths) {
            File file = Utils.compressBmpFileToTargetSize(new File(filePath), 200 * 1024);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/png"), file);
            MultipartBody.Part formDataPart = MultipartBody.Part.createFormData("files", file.getName(), requestBody);
            images.add(formDataPart);
        }
        return new ApiObservable<Boolean>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new FeedBackAddResponse()) : mApiService.addFeedbackRecord(params, images))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                return true;
                            }
                        })
        );
    }

    // Feedback without a session: it sends appCode and the email as form parts where the logged-in
    // variants send accessToken.
    public ApiObservable<String> addFeedbackUnlogin(String email, String content, String fbTopic, String fbType,
                                                    List<String> filePaths) {
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        MediaType jsonMediaType = MediaType.Companion.parse("application/json;charset=utf-8");
        // Built with the same JSON media type as the other text parts of this request.
        params.put("appCode", RequestBody.Companion.create(
                SDKConfig.APP_CODE,
                jsonMediaType)
        );
        params.put("email", RequestBody.Companion.create(
                email,
                jsonMediaType)
        );
        params.put("msgId", RequestBody.Companion.create(generateMsgId(), jsonMediaType));
        params.put("content", RequestBody.Companion.create(content, jsonMediaType));
        params.put("fbTopic", RequestBody.Companion.create(fbTopic, jsonMediaType));
        params.put("fbType", RequestBody.Companion.create(fbType, jsonMediaType));

        List<MultipartBody.Part> images = new ArrayList<MultipartBody.Part>(filePaths.size());
        for (String filePath : filePaths) {
            File file = Utils.compressBmpFileToTargetSize(new File(filePath), 200 * 1024);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/png"), file);
            MultipartBody.Part formDataPart = MultipartBody.Part.createFormData("files", file.getName(), requestBody);
            images.add(formDataPart);
        }
        return new ApiObservable<String>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new FeedBackAddResponse()) : mApiService.addFeedbackUnlogin(params, images))
                        .map(new Function<FeedBackAddResponse, String>() {
                            @Override
                            public String apply(FeedBackAddResponse feedBackAddResponse) {
                                return feedBackAddResponse.getFbNo();
                            }
                        })
        );
    }

    /**
     * Add home
     *
     * @param accessToken Access token
     * @param name        区域名称
     * @param logo        区域logo：图片文件路径或logo编码（纯数字）
     * @param timeZone    时区
     * @param lng         经度
     * @param lat         纬度
     * @return 新建的Home
     */
    public ApiObservable<Home> addHome(String accessToken, String name,
                                       String logo, String timeZone, double lng, double lat) {
        // Both checks run before any parameter is built. A null name fails with a wrapped
        // IllegalArgumentException; a 33-character name fails with ApiException 10101; neither
        // sends a request.
        if (name == null) {
            return new ApiObservable<Home>().observable(Flowable.error(ApiException.error(new IllegalArgumentException("name is null"))));
        }
        if (name.length() > 32) {
            return new ApiObservable<Home>().observable(Flowable.error(ApiException.error("10101", null)));
        }
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        // Text parts are created with a null media type, so they carry only the raw string.
        params.put("accessToken", RequestBody.create(null, accessToken));
        params.put("areaName", RequestBody.create(null, name));
        // areaLevel 1 marks a home. addZone sends 2 and addRoom sends 3, and the level-based cache
        // updates elsewhere in this class follow the same numbering.
        params.put("areaLevel", RequestBody.create(null, "1"));
        // An empty logo sends nothing. A digits-only value such as "12" is sent as logoValue;
        // anything else is read as a file path and uploaded, with the map key closing the part
        // name and appending a filename of image.png.
        if (!TextUtils.isEmpty(logo)) {
            if (!TextUtils.isDigitsOnly(logo)) {
                params.put("file\"; filename=\"image.png", RequestBody.create(MediaType.parse("multipart/form-data"), new File(logo)));
            } else {
                params.put("logoValue", RequestBody.create(null, logo));
            }
        }
        params.put("msgId", RequestBody.create(null, generateMsgId()));
        // Only a null time zone is left out; an empty string is still sent.
        if (timeZone != null) {
            params.put("timeZone", RequestBody.create(null, timeZone));
        }
        // A coordinate of exactly 0.0 is treated as absent and not sent, and the same test applies
        // to lat below.
        if (lng != 0.0) {
            params.put("lng", RequestBody.create(null, String.valueOf(lng)));
        }
        if (lat != 0.0) {
            params.put("lat", RequestBody.create(null, String.valueOf(lat)));
        }
        // The request goes to the same addArea endpoint as addZone and addRoom; only the areaLevel
        // part and the parent code tell them apart.
        return new ApiObservable<Home>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new AreaAddResponse()) : mApiService.addArea(params))
                        .map(new Function<AreaAddResponse, Home>() {
                            @Override
                            public Home apply(AreaAddResponse areaAddResponse) {
                                // The cached Home is assembled from the request values plus the
                                // server's code and logo; the logo is kept only when the server
                                // returns a non-empty one.
                                Home home = new Home();
                                home.setCode(areaAddResponse.getAreaCode());
                                if (!TextUtils.isEmpty(areaAddResponse.getAreaLogo())) {
                                    home.setLogo(areaAddResponse.getAreaLogo());
                                }
                                home.setName(name);
                                home.setLng(lng);
                                home.setLat(lat);
                                DataManager.getInstance().saveHome(home);
                                // When the response carries a childCode, a Zone with that code
                                // under the new home is cached as well, with no name set.
                                if(!TextUtils.isEmpty(areaAddResponse.getChildCode())){
                                    Zone zone = new Zone();
                                    zone.setCode(areaAddResponse.getChildCode());
                                    zone.setHomeCode(areaAddResponse.getAreaCode());
                                    DataManager.getInstance().saveZone(zone);
                                }
                                return home;
                            }
                        }));
    }


    // Creates a timer when timer has no timerCode and updates it otherwise; both paths share the
    // parameter map built here.
    public ApiObservable<String> addOrUpdateTimer(String accessToken, Timer timer) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        // repeat and days are put first and then may be overwritten below. With empty days or
        // "[]", repeat becomes 2 while days keeps its earlier value, so "[]" is still sent as
        // days.
        params.put("repeat", timer.getRepeat());
        params.put("days", timer.getDays());
        params.put("timeOffset", timer.getTimeOffset());
        if (TextUtils.isEmpty(timer.getDays()) || "[]".equals(timer.getDays())) {
            params.put("repeat", 2);
        } else {
            params.put("repeat", timer.getRepeat());
            params.put("days", timer.getDays());
        }
        params.put("time", timer.getTime());
        // A missing time zone falls back to the device's current zone from Utils.
        if (!TextUtils.isEmpty(timer.getTimeZone())) {
            params.put("timeZone", timer.getTimeZone());
        } else {
            params.put("timeZone", Utils.getCurrentTimeZone());
        }
        if (!TextUtils.isEmpty(timer.getTimerAlias())) {
            // The 32-character limit is checked after part of the map is built; an alias longer
            // than that returns error 10101 without sending anything.
            if (timer.getTimerAlias().length() > 32) {
                return new ApiObservable<String>().observable(Flowable.error(ApiException.error("10101", null)));
            }
            params.put("timerAlias", timer.getTimerAlias());
        }
        if (!TextUtils.isEmpty(timer.getAreaCode())) {
            params.put("areaCode", timer.getAreaCode());
        }
        if (!TextUtils.isEmpty(timer.getLogoValue())) {
            params.put("logoValue", timer.getLogoValue());
        }
        if (!TextUtils.isEmpty(timer.getTimerLogo())) {
            params.put("timerLogo", timer.getTimerLogo());
        }
        // Rules are sent as one JSON string made by JSONUtils.
        if (timer.getRules() != null) {
            params.put("rules", JSONUtils.toJson(timer.getRules()));
        }
        // The presence of a timer code alone chooses update versus add.
        if (!TextUtils.isEmpty(timer.getTimerCode())) {
            params.put("timerCode", timer.getTimerCode());
            return new ApiObservable<String>().observable(
                    checkSuccess(mApiService == null ? apiServiceNotInit(new TimerBaseResponse()) : mApiService.updateTimer(params))
                            .map(new Function<TimerBaseResponse, String>() {
                                @Override
                                public String apply(TimerBaseResponse timerBaseResponse) {
                                    // The passed Timer object itself receives the code the server
                                    // returns and is then saved to the cache.
                                    timer.setTimerCode(timerBaseResponse.getTimerCode());
                                    DataManager.getInstance().saveTimer(timer);
                                    return timerBaseResponse.getTimerCode();
                                }
                            }));
        } else {
            // The caller's Timer is set to status 1 when this method runs, before the add request
            // is even sent.
            timer.setTimerStatus(1);
            return new ApiObservable<String>().observable(
                    checkSuccess(mApiService == null ? apiServiceNotInit(new TimerBaseResponse()) : mApiService.addTimer(params))
                            .map(new Function<TimerBaseResponse, String>() {
                                @Override
                                public String apply(TimerBaseResponse timerBaseResponse) {
                                    // Every cached timer moves back one place before the new one
                                    // is saved; orders 0, 1, 2 become 1, 2, 3, and the new timer
                                    // keeps whatever order the passed object already holds.
                                    for (Timer t : DataManager.getInstance().getTimerList()) {
                                        t.setOrder(t.getOrder() + 1);
                                        DataManager.getInstance().saveTimer(t);
                                    }
                                    timer.setTimerCode(timerBaseResponse.getTimerCode());
                                    DataManager.getInstance().saveTimer(timer);
                                    return timerBaseResponse.getTimerCode();
                                }
                            }));
        }
    }

    /**
     * 添加房间
     *
     * @param accessToken Access token
     * @param name        区域名称
     * @param logo        区域logo：图片文件路径或logo编码（纯数字）
     * @param zoneCode    上级区域code
     * @return 新建的Room
     */
    public ApiObservable<Room> addRoom(String accessToken, String name,
                                       String logo,
                                       String zoneCode) {
        // Same null and 32-character name checks as addHome, with the same error types.
        if (name == null) {
            return new ApiObservable<Room>().observable(Flowable.error(ApiException.error(new IllegalArgumentException("name is null"))));
        }
        if (name.length() > 32) {
            return new ApiObservable<Room>().observable(Flowable.error(ApiException.error("10101", null)));
        }

        // areaLevel 3 marks the new area as a room.
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        params.put("accessToken", RequestBody.create(null, accessToken));
        params.put("areaName", RequestBody.create(null, name));
        params.put("areaLevel", RequestBody.create(null, "3"));

        if (!TextUtils.isEmpty(logo)) {
            if (!TextUtils.isDigitsOnly(logo)) {
                params.put("file\"; filename=\"image.png", RequestBody.create(MediaType.parse("multipart/form-data"), new File(logo)));
            } else {
                params.put("logoValue", RequestBody.create(null, logo));
            }
        }
        params.put("msgId", RequestBody.create(null, generateMsgId()));
        // The zone check runs after the logo part is built, but a null zoneCode still returns an
        // error before any request is made.
        if (zoneCode == null) {
            return new ApiObservable<Room>().observable(Flowable.error(ApiException.error(new IllegalArgumentException("zoneCode is null"))));
        }
        params.put("parentAreaCode", RequestBody.create(null, zoneCode));
        return new ApiObservable<Room>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new AreaAddResponse()) : mApiService.addArea(params))
                        .map(new Function<AreaAddResponse, Room>() {
                            @Override
                            public Room apply(AreaAddResponse areaAddResponse) {
                                // The room is built from the request values plus the server's code
                                // and logo.
                                Room room = new Room();
                                room.setCode(areaAddResponse.getAreaCode());
                                room.setZoneCode(zoneCode);
                                if (!TextUtils.isEmpty(areaAddResponse.getAreaLogo())) {
                                    room.setLogo(areaAddResponse.getAreaLogo());
                                }
                                room.setName(name);
                                // Each room returned by getRoomListInHome moves back one place
                                // before the new room is saved, so orders 0 and 1 become 1 and 2.
                                for (Room r : DataManager.getInstance().getRoomListInHome()) {
                                    r.setOrder(r.getOrder() + 1);
                                    DataManager.getInstance().saveRoom(r);
                                }
                                DataManager.getInstance().saveRoom(room);
                                return room;
                            }
                        }));
    }




    public ApiObservable<Scene> addSceneWithDevicesAndTimers(String accessToken, final String sceneName, String sceneLogoBase64, final String areaCode, ArrayList<Rule> rules, ArrayList<Timer> timers) {
        // Same null and 32-character checks as the area methods, applied to the scene name.
        if (sceneName == null) {
            return new ApiObservable<Scene>().observable(Flowable.<Scene>error(ApiException.error(new IllegalArgumentException("sceneName is null"))));
        }
        if (sceneName.length() > 32) {
            return new ApiObservable<Scene>().observable(Flowable.<Scene>error(ApiException.error("10101", null)));
        }

        // All values travel as multipart parts because the logo may be a file upload.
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
        // Each rule is flattened into one ordered map: mac, deviceType, then one entry per command
        // name. A rule with mac A, type T and one command named on with data 1 becomes
        // {"mac":"A","deviceType":"T","on":1}.
        final ArrayList ruleListParam = new ArrayList();
        if (rules != null) {
            for (Rule rule : rules) {
                // Each rule's command list is iterated without a null check, so every Rule passed
                // must carry one.
                Map ruleParam = new LinkedHashMap();
                ruleParam.put("mac", rule.getMac());
                ruleParam.put("deviceType", rule.getDeviceType());
                for (Cmd.DataCmd cmd : rule.getCmdList()) {
                    ruleParam.put(cmd.getName(), cmd.getData());
                }
                ruleListParam.add(ruleParam);
            }
            // The rules part is sent only for a non-null list; an empty list still sends "[]".
            params.put("rules", RequestBody.create(null, JSONUtils.toJson(ruleListParam)));
        }
        // Each timer is copied field by field into a map; its own area code is replaced by the
        // scene's areaCode.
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
        // The null test reads the field and the request uses this local copy, both at call time.
        ApiService apiService = mApiService;
        return new ApiObservable<Scene>().observable(
                checkSuccess(
                        mApiService == null ?
                                apiServiceNotInit(new SceneAddResponse()) :
                                apiService.addSceneWithDevicesAndTimers(params))
                        .map(new Function<SceneAddResponse, Scene>() {
                            @Override
                            public Scene apply(SceneAddResponse result) {
                                // The local Scene is built from the request values plus the
                                // server's code and logo.
                                Scene scene = new Scene();
                                scene.setSceneCode(result.getSceneCode());
                                if (!TextUtils.isEmpty(result.getSceneLogo())) {
                                    scene.setSceneLogo(result.getSceneLogo());
                                }
                                scene.setSceneName(sceneName);
                                scene.setAreaCode(areaCode);
                                // The scene keeps the flattened rule maps, not the Rule objects
                                // that were passed in.
                                scene.setRules(ruleListParam);
                                // Every cached scene moves back one place before the new scene is
                                // saved.
                                for (Scene item : DataManager.getInstance().getSceneList()) {
                                    item.setOrder(item.getOrder() + 1);
                                    DataManager.getInstance().saveScene(item);
                                }
                                DataManager.getInstance().saveScene(scene);

                                // Timers created on the server are added to the cache. With 2
                                // returned timers and cached orders 0 and 1, the cached ones
                                // become 2 and 3 and the new ones take orders 0 and 1.
                                ArrayList<Timer> timerList = result.getTimers();
                                if (timerList != null && timerList.size() > 0) {
                                    int size = timerList.size();
                                    for (Timer timer : DataManager.getInstance().getTimerList()) {
                                        timer.setOrder(timer.getOrder() + size);
                                        DataManager.getInstance().saveTimer(timer);
                                    }
                                    // Each returned timer is tied to the new scene through setRule
                                    // with its code, enabled with status 1 and placed in the
                                    // scene's area.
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
        // Null parent mac, parent type, slave mac and client message are replaced by empty
        // strings; slaveType is sent exactly as given.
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
        // Same null and 32-character name checks as addHome and addRoom.
        if (name == null) {
            return new ApiObservable<Zone>().observable(Flowable.<Zone>error(ApiException.error(new IllegalArgumentException("name is null"))));
        }
        if (name.length() > 32) {
            return new ApiObservable<Zone>().observable(Flowable.<Zone>error(ApiException.error("10101", null)));
        }
        // areaLevel 2 marks the new area as a zone under homeCode.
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
        // homeCode is checked after the logo part is built, and a null value still stops the call
        // before any request.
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
                                // The zone is built from the request values plus the server's code
                                // and logo.
                                Zone zone = new Zone();
                                zone.setCode(result.getAreaCode());
                                zone.setName(name);
                                if (!TextUtils.isEmpty(result.getAreaLogo())) {
                                    zone.setLogo(result.getAreaLogo());
                                }
                                zone.setHomeCode(homeCode);
                                // Only the zones of this home, looked up by homeCode, move back
                                // one place before the new zone is saved.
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
        // The email is sent as loginName to the forgetPwd endpoint; the phone variant uses a
        // different endpoint.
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
        // noticeType 0 goes with the phone path here, and updatePwdUnLoginByPhone sends the same
        // 0; the email password update sends 1.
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
        // No accessToken goes in the map. The domain and accountId are passed as separate
        // arguments of the request instead.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("code", code);
        params.put("msgId", generateMsgId());
        // Success maps to Boolean.TRUE; any failure comes through checkSuccess as an error.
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
        // Sends the authorization code with its client id and redirect URI; the response object
        // converts itself into the value returned.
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
        // Binds exactly one device to the area; the list-based overload further down takes
        // several.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("areaCode", areaCode);
        ArrayList list = new ArrayList();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("mac", mac);
        map.put("deviceType", deviceType);
        list.add(map);
        // The device list is sent as a JsonElement tree, whereas the sharing calls send JSON
        // strings.
        params.put("devices", JSONUtils.toJsonTree(list));
        ApiService apiService = mApiService;
        return new ApiObservable<Boolean>().observable(
                checkSuccess(mApiService == null ?
                        apiServiceNotInit(new BaseResponse()) :
                        apiService.bindDevice(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                // The cached device is used when there is one; otherwise a new
                                // Device holding only the mac and type is made.
                                Device device = DataManager.getInstance().getDevice(mac);
                                if (device == null) {
                                    device = new Device();
                                    device.setMac(mac);
                                    device.setDeviceType(deviceType);
                                }
                                // Level 1 updates a home's devices and level 3 a room's; level 2
                                // or any other level leaves the local area lists unchanged.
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
        // resourceType 1 marks a device grant, matching shareDeviceAuthority; the area variants
        // send 0.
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
        // A null list sends "[]".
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
                                // Each device passed in is marked as not shared, with an empty
                                // sharedBy, and saved back to the cache.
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
        // resourceType 0 marks an area grant; only the home codes are sent.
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
        // Home codes are sent as a JSON string array; a null list sends "[]".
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
                                // Each home is marked as not shared with an empty sharedBy and
                                // saved.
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
        // Completes a password reset with the forget token and user code; the new password is
        // hashed with MD5 first.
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
        // Sends only the timer code and the new status value.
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
                                // The timer is looked up in the cache after success; only a cached
                                // timer gets the new status and is saved again.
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
        // Verifies a code against the domain and accountId passed as arguments; the response
        // converts itself into a Staff.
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
        // Checks an email registration code; success maps to TRUE.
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
        // Checks an SMS code for the mobile number; success maps to TRUE.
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
        // Checks the SMS code in the password-reset flow and returns the noticeCode from the
        // response.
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
        // Startup check in two stages. The first flatMap picks the cloud path or the cached path;
        // the second passes users on and decides which errors fall back.
        ApiService apiService = mApiService;
        // connectionTest is called with an empty map and no msgId, and its result is not sent
        // through checkSuccess, so a failed test neither raises ApiException nor posts
        // didNeedReLogin.
        return new ApiObservable<User>().observable(
                (mApiService == null ? apiServiceNotInit(new BaseResponse())
                        : apiService.connectionTest(new ArrayMap<>()))
                        .flatMap(new Function<BaseResponse, Flowable<User>>() {
                            @Override
                            public Flowable<User> apply(BaseResponse response) {
                                // A successful test leaves LAN mode and runs checkTokenIn, which
                                // refreshes the token when needed, loads the user info and
                                // connects MQManager.
                                if (response.isSuccess()) {
                                    Logger.i(" Cloud connect test is success,set Lan false");
                                    DataManager.getInstance().setLan(false);
                                    autoLoginUser = checkTokenIn().getObservable();
                                } else {
                                    // Any other response code falls back to the cached user in LAN
                                    // mode.
                                    autoLoginUser = loginWithSmallLoopMode();
                                }
                                return autoLoginUser;
                            }
                        }, new Function<Throwable, Flowable<? extends User>>() {
                            @Override
                            public Flowable<? extends User> apply(Throwable throwable) {
                                // A transport error in the connection test also falls back to the
                                // cached user.
                                Logger.i(" Cloud connect test is fail, error : %s", throwable);
                                autoLoginUser = loginWithSmallLoopMode();
                                return autoLoginUser;
                            }
                        }, new Callable<Flowable<? extends User>>() {
                            @Override
                            public Flowable<? extends User> call() {
                                // If the test completes without emitting, the result is empty and
                                // no user is emitted.
                                return Flowable.<User>empty();
                            }
                        })
                        .flatMap(new Function<User, Publisher<User>>() {
                            @Override
                            public Publisher<User> apply(User user) {
                                // Each user from either path is re-emitted on its own and kept in
                                // autoLoginUser.
                                autoLoginUser = Flowable.just(user);
                                return autoLoginUser;
                            }
                        }, new Function<Throwable, Publisher<? extends User>>() {
                            @Override
                            public Publisher<? extends User> apply(Throwable throwable) throws Exception {
                                Logger.i(" Refresh user info failed, error : %s", throwable);
                                // Only an ApiException that asks for a new login is rethrown to
                                // the subscriber. A network timeout in checkTokenIn, for example,
                                // ends in the cached user instead.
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
                                return Flowable.<User>empty();
                            }
                        }));
    }




    /**
     * 校验用户token，accessToken无效时请求接口刷新token，然后获取用户信息。
     *
     * @return User
     */
    public ApiObservable<User> checkTokenIn() {
        String accessToken = DataManager.getInstance().getAccessToken();
        // 检查accessToken的有效性；必要时刷新token
        Flowable<UserTokenResponse> tokenFlowable;
        // A token that DataManager still considers valid skips the network; otherwise refreshToken
        // is requested with both stored tokens.
        if (DataManager.getInstance().isTokenValid(accessToken)) {
            // accessToken有效，不请求刷新token接口。
            String refreshToken = DataManager.getInstance().getRefreshToken();
            // The locally built response carries retCode 20000 and the stored tokens. The
            // concatMap below treats it like a server reply, so its save branch runs only if
            // isSuccess accepts that code.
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
            // With the service not built, the retCode-100 response takes the failure path of the
            // concatMap.
            tokenFlowable = mApiService == null ? apiServiceNotInit(new UserTokenResponse()) : mApiService.refreshToken(requestParameter);
        }
        // 保存accessToken、refreshToken，获取用户信息
        return new ApiObservable<User>().observable(tokenFlowable.concatMap(new Function<UserTokenResponse, Publisher<UserInfoResponse>>() {
                    // One field per checkTokenIn call, shared by every subscription to the
                    // returned chain. Once set, later items skip saving the token and request user
                    // info straight away; volatile makes the write visible across threads.
                    public volatile boolean isSuccess = false;

                    @Override
                    public Publisher<UserInfoResponse> apply(@NonNull UserTokenResponse userTokenResponse) throws Exception {
                        if (userTokenResponse == null) {
                            throw ApiException.error("20009", null);
                        } else {
                            // Reads the access token from the current user, so a current user must
                            // be set at this point.
                            if (isSuccess) {
                                ArrayMap<String, Object> requestParameter = new ArrayMap<>();
                                requestParameter.put("accessToken", DataManager.getInstance().getCurUser().getAccessToken());
                                requestParameter.put("msgId", generateMsgId());
                                return mApiService.getUserInfo(requestParameter);
                            }
                            // On success both tokens and the token time are saved and the current
                            // user is updated from the response before user info is requested with
                            // the new token.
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
                        // Reached by every token response that is not successful, whether or not
                        // it asked for a new login.
                        throw ApiException.error(userTokenResponse.getRetCode(), userTokenResponse.getRetMsg());
                    }
                })
                .map(new Function<UserInfoResponse, User>() {

                    @Override
                    public User apply(@NonNull UserInfoResponse userInfoResponse) throws Exception {
                        // This chain has no checkSuccess around it, so the user-info response is
                        // tested here.
                        if (userInfoResponse.isSuccess()) {
                            User curUser = DataManager.getInstance().getCurUser();
                            if (curUser != null) {
                                curUser.updateUserInfo(userInfoResponse);
                                DataManager.getInstance().setCurUser(curUser);
                            }
                            // After the user is updated, the whole cache is loaded and the
                            // MQManager connection opened, the same steps login takes.
                            DataManager.getInstance().getAllCache();
                            MQManager.getInstance().connect();
                            return curUser;
                        } else
                            throw ApiException.error(userInfoResponse.getRetCode(), userInfoResponse.getRetMsg());
                    }
                }));
    }
    public ApiObservable<Boolean> closeCasesByUser(String csaeCode, String accessToken) {
        // The csaeCode argument is sent as caseNo; the token travels as a separate request
        // argument with the domain, not in the map.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("caseNo", csaeCode);
        requestParameter.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.closeCasesByUser(SDKConfig.DOMAIN, accessToken, requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse commonResponse) throws Exception {
                return true;
            }
        }));
    }
    public ApiObservable<Boolean> closeFeedback(String accessToken, String fbNo) {
        // Closes the problem record given by fbNo; success maps to true.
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

    public ApiObservable<Boolean> commandUploadDeviceLog(String accessToken, ArrayList<Device> deviceList) {
        // Asks the listed devices to upload their logs.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());

        // devices
        ArrayList<Object> devices = new ArrayList<>();
        // A null list sends an empty device array.
        if (deviceList != null) {
            for (Device device : deviceList) {
                Map<String, String> deviceMap = new LinkedHashMap<>();
                deviceMap.put("mac", device.getMac());
                deviceMap.put("deviceType", device.getDeviceType());
                devices.add(deviceMap);
            }
        }
        // Sent as a JsonElement tree rather than as a JSON string.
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

        // Grants devices to one account with resourceType 1. timeSpan and authAlias must not be
        // null, because isEmpty is called on both.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("destAccount", account);
        requestParameter.put("resourceType", 1);
        // A non-empty timeSpan sends limitSecs together with authAlias. With timeSpan "3600" and
        // authAlias "", both limitSecs 3600 and an empty authAlias are sent; with timeSpan "" and
        // authAlias "x", only authAlias x is sent.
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
        // The devices go as a JSON string of mac and deviceType pairs.
        requestParameter.put("devices", JSONUtils.toJson(devices));

        // The retCode-100 response used here is a ShareCodeResponse, but only its base fields are
        // read.
        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new ShareCodeResponse()) : mApiService.configAuth(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                // Each device is marked shared, with the current user's email as sharedBy, and
                // saved; this reads getCurUser, so a user must be set.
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

        // Grants homes with resourceType 0. authAlias and effectiveTime must not be null; either
        // one is sent only when it is non-empty.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("destAccount", account);
        requestParameter.put("resourceType", 0);
        // Unlike configAuthDevice, the alias here does not depend on the time value.
        if (!authAlias.isEmpty()) {
            requestParameter.put("authAlias", authAlias);
        }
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
        // Only the home codes are sent, as a JSON string array.
        requestParameter.put("areas", JSONUtils.toJson(areaCodeList));
        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new ShareCodeResponse()) : mApiService.configAuth(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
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

        // Replaces the rules of an existing scene; msgId is added after the rules.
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
                for (Cmd.DataCmd dataCmd : cmdList) {
                    ruleMap.put(dataCmd.getName(), dataCmd.getData());
                }
                ruleList.add(ruleMap);
            }
        }

        // Rules are flattened the same way as in addSceneWithDevicesAndTimers: mac, deviceType and
        // one key per command name.
        requestParameter.put("rules", JSONUtils.toJson(ruleList));
        requestParameter.put("msgId", generateMsgId());

        return new ApiObservable<Scene>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new SceneConfigResponse()) : mApiService.configScene(requestParameter)).map(new Function<SceneConfigResponse, Scene>() {
            @Override
            public Scene apply(@NonNull SceneConfigResponse sceneConfigResponse) throws Exception {
                // The cached scene, or a new one holding only the code, receives the flattened
                // rules; this method makes no saveScene call.
                Scene scene = DataManager.getInstance().getScene(sceneCode);
                if (scene == null) {
                    scene = new Scene();
                    scene.setSceneCode(sceneCode);
                }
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

        // The confirmed string is sent unchanged; success maps to true.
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

        // Confirms the transfer identified by transferCode; success maps to true.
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
        // Sends an empty map with no msgId or token. Unlike checkToken, the result passes through
        // checkSuccess, so any response clears LAN mode and a failure becomes an error.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.connectionTest(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                return true;
            }
        }));
    }

    public ApiObservable<String> deleteHome(String accessToken, final String code) {

        // Homes, zones and rooms are all removed through the same delArea endpoint; only the cache
        // method called afterwards differs.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("areaCode", code);
        requestParameter.put("msgId", generateMsgId());

        return new ApiObservable<String>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new AreaDeleteResponse()) : mApiService.delArea(requestParameter)).map(new Function<AreaDeleteResponse, String>() {
            @Override
            public String apply(@NonNull AreaDeleteResponse areaDeleteResponse) throws Exception {
                // The home is removed from the cache by the code that was passed in, and the code
                // the server returned is emitted.
                DataManager.getInstance().deleteHome(code);
                return areaDeleteResponse.getAreaCode();
            }
        }));
    }
    // Removes the home from the cache alone; no request is sent.
    public void deleteHomeByHomeCode(String homeCode) {
        DataManager.getInstance().deleteHome(homeCode);
    }

    public ApiObservable<String> deleteRoom(String accessToken, final String code) {

        // The same delArea request as deleteHome, followed by deleteRoom on the cache.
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

        // Revokes room grants with resourceType 0, like cancelRoomAuthority, but takes rooms and
        // updates rooms in the cache.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("destAccount", account);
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
                // Each room is marked as not shared with an empty sharedBy and saved.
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

        // Deletes the scene identified by sceneCode on the server.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("sceneCode", sceneCode);
        requestParameter.put("msgId", generateMsgId());

        return new ApiObservable<String>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new SceneDeleteResponse()) : mApiService.delScene(requestParameter)).map(new Function<SceneDeleteResponse, String>() {
            @Override
            public String apply(@NonNull SceneDeleteResponse sceneDeleteResponse) throws Exception {
                // The cache entry removed is the one named by the response's scene code, not the
                // argument.
                DataManager.getInstance().deleteScene(sceneDeleteResponse.getSceneCode());
                return sceneDeleteResponse.getSceneCode();
            }
        }));
    }

    public ApiObservable<Boolean> deleteSlave(String accessToken, String parentMac, String parentType, String slaveMac, String slaveType) {
        // Sends the parent and slave identities exactly as given, including nulls, unlike
        // addSlaveToDevice.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("parentMac", parentMac);
        requestParameter.put("parentType", parentType);
        requestParameter.put("slaveMac", slaveMac);
        requestParameter.put("slaveType", slaveType);
        requestParameter.put("msgId", generateMsgId());

        // Uses the tolerant device-delete check, so the extra codes it accepts also map to true.
        // The cache is not changed.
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

        // Removes the timer named by the argument from the cache and emits the code the server
        // returned.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        requestParameter.put("accessToken", accessToken);
        requestParameter.put("msgId", generateMsgId());
        requestParameter.put("timerCode", timerCode);

        return new ApiObservable<String>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new TimerBaseResponse()) : mApiService.delTimer(requestParameter)).map(new Function<TimerBaseResponse, String>() {
            @Override
            public String apply(@NonNull TimerBaseResponse timerBaseResponse) throws Exception {
                // Deletion uses the argument code, unlike deleteScene, which uses the code in the
                // response.
                DataManager.getInstance().deleteTimer(timerCode);
                return timerBaseResponse.getTimerCode();
            }
        }));
    }

    public ApiObservable<String> deleteZone(String accessToken, final String code) {

        // The same delArea request as deleteHome, followed by deleteZone on the cache.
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
        // Controls several devices under one request and one msgId.
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();
        // The same id goes to every LAN command and to the cloud request.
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
                // Each rule's command list must be non-null; its name and data pairs become keys
                // in that device's map.
                for (Cmd.DataCmd dataCmd : cmdList) {
                    deviceMap.put(dataCmd.getName(), dataCmd.getData());
                }
                deviceList.add(deviceMap);

                // The LAN command is sent inside this loop, at call time, so it goes out even if
                // the returned chain is never subscribed or the cloud request fails. type reaches
                // only LanControl.
                LanControl.deviceControl(rule.getMac(), rule.getDeviceType(), cmdList, msgId, type);
            }
        }

        // The flattened device list is sent as one JSON string.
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

        // One id is shared by the LAN command and the cloud request.
        String msgId = generateMsgId();
        ArrayMap<String, Object> requestParameter = new ArrayMap<>();

        requestParameter.put("accessToken", accessToken);
        requestParameter.put("mac", mac);
        requestParameter.put("deviceType", deviceType);
        requestParameter.put("msgId", msgId);
        // Command name and data pairs are merged into the top level of the request next to mac and
        // deviceType. A null list sends no commands.
        Map<String, Object> cmdMap = new LinkedHashMap<>();
        if (cmdList != null) {
            for (Cmd.DataCmd datacmd : cmdList) {
                cmdMap.put(datacmd.getName(), datacmd.getData());
            }
        }
        requestParameter.putAll(cmdMap);

        // The LAN command is sent immediately, before subscription and whatever the cloud result
        // turns out to be.
        LanControl.deviceControl(mac, deviceType, cmdList, msgId, type);

        return new ApiObservable<Boolean>().observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.deviceControl(requestParameter)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(@NonNull BaseResponse baseResponse) throws Exception {
                return true;
            }
        }));

    }


    public ApiObservable<Boolean> deviceDelete(String accessToken, final String mac, String deviceType) {
        // Deletes one device; the tolerant check also accepts its three extra codes.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("mac", mac);
        map.put("deviceType", deviceType);
        map.put("msgId", generateMsgId());
        ApiObservable<Boolean> api = new ApiObservable<>();
        return api.observable(checkDeviceDeleteSuccess(
                mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.deviceDelete(map))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        // The mac is removed from the cache whenever the tolerant check lets the
                        // response through.
                        DataManager.getInstance().deleteDevice(mac);
                        return true;
                    }
                }));
    }

    public ApiObservable<ArrayList<Device>> deviceListWithSlaves(String accessToken) {
        // Loads every device with its slaves and stores them as one flat list.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        ApiObservable<ArrayList<Device>> api = new ApiObservable<>();
        return api.observable(checkSuccess(
                mApiService == null ? apiServiceNotInit(new DeviceListResponse()) : mApiService.deviceListWithSlaves(map))
                .map(new Function<DeviceListResponse, ArrayList<Device>>() {

                    @Override
                    public ArrayList<Device> apply(DeviceListResponse deviceListResponse) {
                        ArrayList<Device> devices;
                        // Children are appended to the top-level list, so two parents with one and
                        // two children give a list of five entries.
                        if (deviceListResponse.isSuccess()) {
                            devices = deviceListResponse.getDevices();

                            // Children are gathered into a separate list first because the list
                            // being iterated cannot be grown during the loop.
                            ArrayList<Device> temp = new ArrayList<>();
                            if (devices != null) {
                                for (Device device : devices) {
                                    if (null != device.getChilds()) {
                                        temp.addAll(device.getChilds());
                                    }
                                }
                                devices.addAll(temp);
                            }

                            DataManager.getInstance().saveDeviceList(devices);
                        } else {
                            devices = null;
                        }
                        // A null list from the server is returned as an empty list.
                        if (null == devices) {
                            devices = new ArrayList<>();
                        }
                        return devices;
                    }
                }));
    }

    public ApiObservable<Boolean> deviceReboot(String accessToken, String mac, String deviceType) {
        // Reboots one device; success maps to true.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("mac", mac);
        map.put("deviceType", deviceType);
        map.put("msgId", generateMsgId());

        ApiObservable<Boolean> api = new ApiObservable<>();
        return api.observable(checkSuccess(
                mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.deviceReboot(map))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        return true;
                    }
                }));
    }

    public ApiObservable<Boolean> deviceReset(String accessToken, String mac, String deviceType) {
        // Resets one device; success maps to true.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("mac", mac);
        map.put("deviceType", deviceType);
        map.put("msgId", generateMsgId());

        ApiObservable<Boolean> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.deviceReset(map))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        return true;
                    }
                }));
    }

    public ApiObservable<Boolean> deviceStartCommission(String accessToken, String mac, String deviceType, String clientMsg) {
        // Starts commissioning with the client message sent unchanged.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("mac", mac);
        map.put("deviceType", deviceType);
        map.put("clientMsg", clientMsg);
        map.put("msgId", generateMsgId());

        ApiObservable<Boolean> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.deviceStartCommission(map))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        return true;
                    }
                }));
    }

    public ApiObservable<Device> deviceUpdate(String accessToken, final String mac, final String deviceType, final String deviceAlias,
                                              final String areaCode, final int areaLevel, final String logo) {
        // Validation is interleaved with building the parts. Any failed check returns an error
        // before a request is made.
        ArrayMap<String, RequestBody> map = new ArrayMap<>();
        map.put("accessToken", RequestBody.create(null, accessToken));
        // An empty or null mac is rejected, and deviceType is checked the same way below.
        if (TextUtils.isEmpty(mac)) {
            return new ApiObservable<Device>()
                    .observable(Flowable.<Device>error(ApiException.error(new IllegalArgumentException("mac is null"))));
        }
        map.put("mac", RequestBody.create(null, mac));
        if (TextUtils.isEmpty(deviceType)) {
            return new ApiObservable<Device>()
                    .observable(Flowable.<Device>error(ApiException.error(new IllegalArgumentException("deviceType is null"))));
        }
        map.put("deviceType", RequestBody.create(null, deviceType));
        // An empty alias is left out; an alias over 32 characters fails with 10101.
        if (!TextUtils.isEmpty(deviceAlias)) {
            if (deviceAlias.length() > 32) {
                return new ApiObservable<Device>()
                        .observable(Flowable.<Device>error(ApiException.error("10101", null)));
            }
            map.put("deviceAlias", RequestBody.create(null, deviceAlias));
        }
        // An empty areaCode is not sent, but it is still used for the cache update after success.
        if (!TextUtils.isEmpty(areaCode)) {
            map.put("areaCode", RequestBody.create(null, areaCode));
        }
        map.put("msgId", RequestBody.create(null, generateMsgId()));
        if (!TextUtils.isEmpty(logo)) {
            // A non-numeric logo is a local image path sent as a multipart file part
            if (!TextUtils.isDigitsOnly(logo)) {
                map.put("file\"; filename=\"image.png", RequestBody.create(MediaType.parse("multipart/form-data"), new File(logo)));
            } else {
                map.put("logoValue", RequestBody.create(null, logo));
            }
        }
        ApiObservable<Device> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new DeviceUpdateResponse()) : mApiService.deviceUpdate(map))
                .map(new Function<DeviceUpdateResponse, Device>() {
                    @Override
                    public Device apply(DeviceUpdateResponse deviceUpdateResponse) {
                        // The cached device, or a new one, gets the mac and type and, when given,
                        // the alias.
                        Device device = DataManager.getInstance().getDevice(mac);
                        if (device == null) {
                            device = new Device();
                        }
                        device.setMac(mac);
                        device.setDeviceType(deviceType);
                        if (!TextUtils.isEmpty(deviceAlias)) {
                            device.setDeviceAlias(deviceAlias);
                        }
                        // A non-null logo, even an empty one that was not sent, copies the logo
                        // the server returned.
                        if (null != logo) {
                            device.setDeviceLogo(deviceUpdateResponse.getDeviceLogo());
                        }
                        DataManager.getInstance().saveDevice(device);
                        // Level 1 updates the home's list, 2 the zone's and 3 the room's; other
                        // levels only save the device.
                        if (areaLevel == 1) {
                            DataManager.getInstance().updateHomeDevice(areaCode, device);
                        } else if (areaLevel == 2) {
                            DataManager.getInstance().updateZoneDevice(areaCode, device);
                        } else if (areaLevel == 3) {
                            DataManager.getInstance().updateRoomDevice(areaCode, device);
                        }
                        return device;
                    }
                }));
    }

    public ApiObservable<Boolean> deviceVersionUpdate(String accessToken, String mac, String deviceType, String versionCode) {
        // Starts a firmware update to versionCode for one device.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("mac", mac);
        map.put("deviceType", deviceType);
        map.put("versionCode", versionCode);
        map.put("msgId", generateMsgId());
        ApiObservable<Boolean> api = new ApiObservable<>();
        return api.observable(checkSuccess(
                mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.deviceVersionUpdate(map))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse baseResponse) {
                        return true;
                    }
                }));
    }

    public ApiObservable<Boolean> disableAmazonSkill(String accessToken, String clientId){
        // Disables the skill for clientId, calling the domain endpoint.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        map.put("clientId", clientId);

        ApiObservable<Boolean> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new CodeResponse()) : mApiService.disableAmazonSkillResponse(SDKConfig.DOMAIN, map))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse response) {
                        return response.isSuccess();
                    }
                }));
    }

    public ApiObservable<Boolean> gdprAuthorizeSet(String accessToken, Map<GdprPolicyType, Boolean> policyTypeBooleanMap){
        // Sends one 1 or 0 flag for each policy type.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        // Each key's enum name() becomes the parameter name, so a type mapped to true is sent as
        // name()=1. A null Boolean value would fail when unboxed.
        Iterator<GdprPolicyType> iterator = policyTypeBooleanMap.keySet().iterator();
        while (iterator.hasNext()){
            GdprPolicyType type = iterator.next();
            // The ternary unboxes the Boolean value to choose 1 or 0.
            map.put(type.name(), policyTypeBooleanMap.get(type)? 1 : 0);
        }

        ApiObservable<Boolean> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.gdprAuthorizeSet(map))
                .map(new Function<BaseResponse, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse response) {
                        return response.isSuccess();
                    }
                }));
    }

    public ApiObservable<StaffCode> generateCode(String accessToken){
        // Only msgId goes in the map; the token is a separate argument with the domain.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("msgId", generateMsgId());

        ApiObservable<StaffCode> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new StaffCodeResponse()) : mApiService.generateCode(SDKConfig.DOMAIN, accessToken, map))
                .map(new Function<StaffCodeResponse, StaffCode>() {
                    @Override
                    public StaffCode apply(StaffCodeResponse response) {
                        return response.toStaffCode();
                    }
                }));
    }

    public ApiObservable<List<StaffCase>> getAllCasesByUser(String accessToken){
        // Lists every case of the user; the token travels outside the map.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("msgId", generateMsgId());

        ApiObservable<List<StaffCase>> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new CasesResponse()) : mApiService.getAllCasesByUser(SDKConfig.DOMAIN, accessToken, map))
                .map(new Function<CasesResponse, List<StaffCase>>() {
                    @Override
                    public List<StaffCase> apply(CasesResponse casesResponse) {
                        return casesResponse.getCases();
                    }
                }));
    }

    public ApiObservable<String> getAmazonSkillCode(String loginName, String password, String clientId){
        // Exchanges the login name and MD5-hashed password for a code tied to clientId.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("msgId", generateMsgId());
        map.put("clientId", clientId);
        map.put("appCode", SDKConfig.APP_CODE);
        map.put("loginName", loginName);
        map.put("password", MD5.encode(password));

        ApiObservable<String> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new CodeResponse()) : mApiService.getAmazonSkillCode(SDKConfig.DOMAIN, map))
                .map(new Function<CodeResponse, String>() {
                    @Override
                    public String apply(CodeResponse response) {
                        return response.getCode();
                    }
                }));
    }

    public ApiObservable<Amazon> getAmazonSkillStatus(String accessToken, String clientId){
        // Reads the skill status for clientId; the response converts itself into the returned
        // type.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        map.put("clientId", clientId);

        ApiObservable<Amazon> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new AmazonResponse()) : mApiService.getAmazonSkillStatusResponse(SDKConfig.DOMAIN, map))
                .map(new Function<AmazonResponse, Amazon>() {
                    @Override
                    public Amazon apply(AmazonResponse response) {
                        return response.toAmazon();
                    }
                }));
    }

    public ApiObservable<Boolean> getAreasWithDevices(String accessToken){
        // Loads the home, zone and room tree and replaces the cached lists with it.
        ArrayMap<String, Object> map = new ArrayMap<>();
        // The same id is used for the LAN device query below and for the cloud request.
        String msgId = generateMsgId();
        map.put("accessToken", accessToken);
        map.put("msgId", msgId);
        // Also query the device list over the local network with the same message id
        LanControl.getDeviceList(msgId);

        ApiObservable<Boolean> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new AreaListResponse()) : mApiService.getAreasWithDevices(map))
                .map(new Function<AreaListResponse, Boolean>() {
                    @Override
                    public Boolean apply(AreaListResponse response) {
                        // LAN mode is cleared again here, on top of the clearing done in
                        // checkSuccess.
                        DataManager.getInstance().setLan(false);
                        if (response.isSuccess()) {
                            // Only three levels are read: top-level areas become homes, their
                            // children zones tagged with the home code, and the grandchildren
                            // rooms tagged with the zone code. One home with two zones holding one
                            // room each gives lists of 1, 2 and 2.
                            ArrayList<Home> homes = new ArrayList<>();
                            ArrayList<Zone> zones = new ArrayList<>();
                            ArrayList<Room> rooms = new ArrayList<>();
                            if (null != response.getAreas()) {
                                for (Area homeArea : response.getAreas()) {
                                    homes.add(homeArea.toHome());
                                    if (null != homeArea.getChildAreas()) {
                                        for (Area zoneArea : homeArea.getChildAreas()) {
                                            zones.add(zoneArea.toZone(homeArea.getAreaCode()));
                                            if (null != zoneArea.getChildAreas()) {
                                                for (Area roomArea : zoneArea.getChildAreas()) {
                                                    rooms.add(roomArea.toRoom(zoneArea.getAreaCode()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            DataManager.getInstance().saveHomeList(homes);
                            DataManager.getInstance().saveZoneList(zones);
                            DataManager.getInstance().saveRoomList(rooms);
                            return true;
                        }
                        return false;
                    }
                }));
    }

    public ApiObservable<ShareState> getAuthorityStatus(String shareCode, String accessToken){
        // Reads the status of a share code for the given token.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("msgId", generateMsgId());
        map.put("shareCode", shareCode);
        map.put("accessToken", accessToken);

        ApiObservable<ShareState> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new ShareStateResponse()) : mApiService.getAuthorityStatus(map))
                .map(new Function<ShareStateResponse, ShareState>() {
                    @Override
                    public ShareState apply(ShareStateResponse response) {
                        return response.toShareState();
                    }
                }));
    }

    public ApiObservable<ArrayList<GetAuthorizedResponse.DestAccount>> getAuthorized(String accessToken, int resourceType, String areaCode, String mac, String deviceType){
        // Lists the accounts that hold a grant on one resource.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        map.put("resourceType", resourceType);
        // resourceType 1 identifies a device by mac and type; any other value identifies an area
        // by areaCode.
        if (resourceType == 1) {
            map.put("mac", mac);
            map.put("deviceType", deviceType);
        } else {
            map.put("areaCode", areaCode);
        }

        ApiObservable<ArrayList<GetAuthorizedResponse.DestAccount>> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new GetAuthorizedResponse()) : mApiService.getAuthorized(map))
                .map(new Function<GetAuthorizedResponse, ArrayList<GetAuthorizedResponse.DestAccount>>() {
                    @Override
                    public ArrayList<GetAuthorizedResponse.DestAccount> apply(GetAuthorizedResponse response) {
                        // Copies the accounts into a new list, which is empty when the server
                        // sends none.
                        ArrayList<GetAuthorizedResponse.DestAccount> list = new ArrayList<>();
                        if (null != response.getDestAccounts()) {
                            list.addAll(response.getDestAccounts());
                        }
                        return list;
                    }
                }));
    }

    public ApiObservable<ArrayList<Area>> getAuthorizes(String accessToken, final int resourceType, final int accountType){
        // Sends both type filters unchanged and returns the granted areas.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        map.put("resourceType", resourceType);
        map.put("accountType", accountType);

        ApiObservable<ArrayList<Area>> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new GetAuthorizesResponse()) : mApiService.getAuthorizes(map))
                .map(new Function<GetAuthorizesResponse, ArrayList<Area>>() {
                    @Override
                    public ArrayList<Area> apply(GetAuthorizesResponse response) {
                        // Returns a new list, empty when the server sends no areas.
                        ArrayList<Area> list = new ArrayList<>();
                        if (null != response.getAreas()) {
                            list.addAll(response.getAreas());
                        }
                        return list;
                    }
                }));

    }

    public ApiObservable<ArrayList<DataModel>> getBatchDataModel(String accessToken){
        // Loads the data models of all device types.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());

        ApiObservable<ArrayList<DataModel>> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new DataModelListResponse()) : mApiService.getBatchDataModel(map))
                .map(new Function<DataModelListResponse, ArrayList<DataModel>>() {
                    @Override
                    public ArrayList<DataModel> apply(DataModelListResponse response) {
                        // The models are cached only on success, and the response's list is
                        // returned as it is.
                        if (response.isSuccess()) {
                            DataManager.getInstance().saveDataModelList(response.getModels());
                        }
                        return response.getModels();
                    }
                }));
    }

    public ApiObservable<LinkedHashMap<String, Object>> getCloudStorage(String accessToken, String mac, String deviceType, String attrName){
        // Reads the custom values stored in the cloud for one attribute of a device.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        map.put("mac", mac);
        map.put("deviceType", deviceType);
        map.put("attrName", attrName);

        ApiObservable<LinkedHashMap<String, Object>> api = new ApiObservable<>();
        // On the service path, the raw map is turned into a CloudStorageResponse before
        // checkSuccess, so the usual success test applies; the retCode-100 path skips that
        // conversion.
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new CloudStorageResponse()) : mApiService.getCloudStorage(map)
                .map(new Function<LinkedHashMap<String, Object>, CloudStorageResponse>() {
                    @Override
                    public CloudStorageResponse apply(LinkedHashMap<String, Object> map) {
                        // A missing map becomes retCode 20009.
                        CloudStorageResponse response = new CloudStorageResponse();
                        if (map == null) {
                            response.setRetCode("20009");
                        } else {
                            // retCode and retMsg are removed from the map, and both keys must be
                            // present. The rest is the custom data: {retCode, retMsg, color:"red"}
                            // leaves {color:"red"}.
                            response.setRetCode(map.remove("retCode").toString());
                            response.setRetMsg(map.remove("retMsg").toString());
                            response.setDeviceCustomInfoMap(map);
                        }
                        return response;
                    }
                })).map(new Function<CloudStorageResponse, LinkedHashMap<String, Object>>() {
                    @Override
                    public LinkedHashMap<String, Object> apply(CloudStorageResponse response) {
                        // Returns the remaining entries, or an empty map when there are none.
                        return response.getDeviceCustomInfoMap()== null?
                                new LinkedHashMap<String, Object>() :
                                response.getDeviceCustomInfoMap();

                    }
                }));
    }

    public ApiObservable<String> getConfigTransferCode(String accessToken, int accountType, String areaCode, Scope scope){
        // Requests a transfer code for an area within the given scope.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        map.put("accountType", accountType);
        map.put("areaCode", areaCode);
        // The scope object is sent as a JSON string.
        map.put("scope", JSONUtils.toJson(scope));

        ApiObservable<String> api = new ApiObservable<String>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new TransferCodeResponse()) : mApiService.getConfigTransferCode(map))
                .map(new Function<TransferCodeResponse, String>() {
                    @Override
                    public String apply(TransferCodeResponse response) {
                        return response.getTransferCode();
                    }
                }));
    }



    /**
     * 获取设备详情。
     *
     * @param accessToken
     * @param mac
     * @param deviceType
     */
    public ApiObservable<Device> getDeviceInfo(String accessToken, String mac, String deviceType) {
        // Loads full device details and caches them.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("mac", mac);
        args.put("deviceType", deviceType);
        args.put("msgId", generateMsgId());

        return new ApiObservable<Device>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new DeviceDetailResponse()) : mApiService.getDeviceInfo(args)).map(new Function<DeviceDetailResponse, Device>() {
            @Override
            public Device apply(DeviceDetailResponse deviceResponse) {
                // The detail response creates a new Device, so the cached child list is copied
                // over to keep the device's slaves.
                Device dev = deviceResponse.toDevice();
                Device device = DataManager.getInstance().getDevice(dev.getMac());
                // Only a device already in the cache passes its children on.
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
        // Loads and caches the data model of one device type.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("deviceType", deviceType);
        args.put("msgId", generateMsgId());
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
        // Requests a presigned address for a file belonging to the problem fbNo.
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
        // Returns the user's problem list unchanged.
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
        // Returns the details of the problem fbNo.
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
        // Loads one home with its zones and rooms.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("areaCode", areaCode);
        args.put("isShared", isShared);
        return new ApiObservable<Home>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new AreaResponse()) : mApiService.getAreaWithDevices(args))
                .map(new Function<AreaResponse, Home>() {
                    @Override
                    public Home apply(AreaResponse areaResponse) {
                        // The same three-level walk as getAreasWithDevices, applied to one area.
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
                        // Zones and rooms are stored per home code here, rather than replacing the
                        // global lists.
                        Home h = home.toHome();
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
        // The same tree walk as getAreasWithDevices, but with no LAN query and with the lists
        // returned.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        return new ApiObservable<List<ArrayList<? extends Serializable>>>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new AreaListResponse()) : mApiService.getAreasWithDevices(args))
                .map(new Function<AreaListResponse, List<ArrayList<? extends Serializable>>>() {
                    @Override
                    public List<ArrayList<? extends Serializable>> apply(AreaListResponse areaListResponse) {
                        // Rooms are tagged with their zone's code and zones with their home's
                        // code.
                        ArrayList<Home> homes = new ArrayList<>();
                        ArrayList<Zone> zones = new ArrayList<>();
                        ArrayList<Room> rooms = new ArrayList();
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
                        // The result always holds three lists in this order: homes, zones, rooms;
                        // callers pick them by position.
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
        // appCode and msgId are always sent; the two filters only when non-empty.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("appCode", SDKConfig.APP_CODE);
        args.put("msgId", generateMsgId());
        if (!TextUtils.isEmpty(policyType)) {
            args.put("policyType", policyType);
        }
        if (!TextUtils.isEmpty(version)) {
            args.put("version", version);
        }

        return new ApiObservable<GdprPolicy>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new GdprPolicyResponse()) : mApiService.getPolicy(args)).map(new Function<GdprPolicyResponse, GdprPolicy>() {
            @Override
            public GdprPolicy apply(GdprPolicyResponse policyResponse) {
                // The type comes from the requested policyType, not from the response. A non-empty
                // value must be the exact name of a GdprPolicyType constant or valueOf throws; a
                // null or empty value gives a null type.
                return new GdprPolicy(TextUtils.isEmpty(policyType) ? null : GdprPolicyType.valueOf(policyType), policyResponse.getVersion(), policyResponse.getUrl());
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
        // Returns the user's push settings.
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
        // Loads one room, or a shared area when isShared says so.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("areaCode", roomCode);
        args.put("isShared", isShared);

        return new ApiObservable<Room>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit( new AreaResponse()) : mApiService.getAreaWithDevices(args)).map(new Function<AreaResponse, Room>() {
            @Override
            public Room apply(AreaResponse areaResponse) {
                // The server data is merged only into a room already cached under roomCode.
                Area room = areaResponse.toArea();
                Room areaRoom = DataManager.getInstance().getRoom(roomCode);
                // The code, name, logo, devices and sharing fields are all overwritten from the
                // response before saving.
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
                    // An uncached room yields a new Room with an empty code and nothing saved;
                    // callers can test for that empty code.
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
        // Loads one scene and its timers.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("sceneCode", sceneCode);
        args.put("msgId", generateMsgId());

        return new ApiObservable<Scene>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new SceneDetailResponse()) : mApiService.getScene(args)).map(new Function<SceneDetailResponse, Scene>() {
            @Override
            public Scene apply(SceneDetailResponse scene) {
                // The scene is cached, then each timer from the response is saved too.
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
        // Sends only the token, mac, type and msgId, and returns the panel's key list.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("mac", mac);
        args.put("deviceType", deviceType);

        return new ApiObservable<List<Key>>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new KeyResponse()): mApiService.getScenePanelResponse(args)
        ).map(new Function<KeyResponse, List<Key>>() {
            @Override
            public List<Key> apply(KeyResponse keyResponse) {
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
        // Loads all scenes of the user.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());

        return new ApiObservable<ArrayList<Scene>>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new SceneListResponse()) : mApiService.getScenes(args)).map(new Function<SceneListResponse, ArrayList<Scene>>() {
            @Override
            public ArrayList<Scene> apply(SceneListResponse resullt) {
                // Scenes are cached only on success, and the server's list is returned as it is.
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
        // Resolves a share code for the given token.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("msgId", generateMsgId());
        args.put("shareCode", shareCode);
        args.put("accessToken", token);

        return new ApiObservable<ShareInfo>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new ShareInfoResponse()) : mApiService.getShareCodeInfo(args)).map(new Function<ShareInfoResponse, ShareInfo>() {
            @Override
            public ShareInfo apply(ShareInfoResponse shareInfo) {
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
        // Returns the subscription details as the server's string.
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
        // Loads and caches one timer of an area.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("timerCode", timerCode);
        args.put("areaCode", areaCode);
        args.put("msgId", generateMsgId());

        return new ApiObservable<Timer>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new TimerResponse()) : mApiService.getTimer(args)).map(new Function<TimerResponse, Timer>() {
            @Override
            public Timer apply(TimerResponse timerResponse) {
                // The converted timer replaces the cached one.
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
        // Loads all timers of the user.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());

        return new ApiObservable<ArrayList<Timer>>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new TimerListResponse()) : mApiService.getTimers(args)).map(new Function<TimerListResponse, ArrayList<Timer>>() {
            @Override
            public ArrayList<Timer> apply(TimerListResponse resullt) {
                // The list is cached only on success and returned as it is.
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
        // Resolves a transfer code into its contents.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("transferCode", transferCode);

        return new ApiObservable<TransferInfo>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new TransferResponse()) : mApiService.getTransferCodeInfo(args)).map(new Function<TransferResponse, TransferInfo>() {
            @Override
            public TransferInfo apply(TransferResponse transfer) {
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
        // Returns the target user of a transfer.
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
        // Returns the status of a transfer.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("transferCode", transferCode);

        return new ApiObservable<String>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new TransResultResponse()) : mApiService.getTransferResult(args)).map(new Function<TransResultResponse, String>() {
            @Override
            public String apply(TransResultResponse transResultResponse) {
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
        // Refreshes the profile of the current user.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());


        return new ApiObservable<User>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new UserInfoResponse()) : mApiService.getUserInfo(args)).map(new Function<UserInfoResponse, User>() {
            @Override
            public User apply(UserInfoResponse userInfoResponse) {
                // Only the cached user is updated. Unlike login, no cache load or MQManager
                // connection follows.
                User user = DataManager.getInstance().getCurUser();
                if (user != null) {
                    user.updateUserInfo(userInfoResponse);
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
        // Returns the user's push messages.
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
        // Loads one zone, or a shared area when isShared says so.
        ArrayMap<String, Object> args = new ArrayMap<>();
        args.put("accessToken", accessToken);
        args.put("msgId", generateMsgId());
        args.put("areaCode", areaCode);
        args.put("isShared", isShared);


        return new ApiObservable<Zone>().observable(checkSuccess((mApiService == null) ? apiServiceNotInit(new AreaResponse()) : mApiService.getAreaWithDevices(args)).map(areaResponse -> {
            // Like getRoomWithDevices, only a cached zone is updated and saved.
            Area zone1 = areaResponse.toArea();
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
                // An uncached zone yields a new Zone with an empty code, and nothing is saved.
                z = new Zone();
                z.setCode("");
            }
            return z;
        }));
    }






    // Only stores the application and returns this so the init calls can be chained.
    public Api init(Application application) {
        this.application = application;
        return this;
    }

    // Uses the stored application, so init must be called first; the new service replaces any
    // earlier one.
    public void initHttpsApiService() {
        mApiService = RetrofitBuilder.buildHttps(0, application).create(ApiService.class);
    }

    // The plain variant does not need the application.
    public void initHttpApiService() {
        mApiService = RetrofitBuilder.build(0).create(ApiService.class);
    }

    // The listener is replaced on each call.
    public void setSDKListener(SDKListener sdkListener) {
        this.sdkListener = sdkListener;
        // The handler is created once, on the first caller's thread, which must have a Looper.
        // Later calls keep that first handler.
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
    }

    // Logs in, stores the tokens and user, then loads the user info.
    public ApiObservable<User> login(final String loginName, final String password, boolean canPasswordForLogin) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        // When true, the password is sent as an MD5 hash.
        if (canPasswordForLogin) {
            params.put("password", MD5.encode(password));
        } else {
            // Otherwise the request is marked version v2, and the password goes through MD5,
            // encodeLow16 and Base64 without line breaks before BCrypt.
            params.put("version", "v2");
            String md516Str = MD5.encode(password);
            String byteToBase64 = MD5.encodeLow16(md516Str);
            String base64Str = Base64.encodeToString(byteToBase64.getBytes(), Base64.NO_WRAP);
            // BCryptPasswordEncoder adds a random salt, so each login sends a different hash for
            // the same password.
            String encodePwd = new BCryptPasswordEncoder().encode(base64Str);
            params.put("password", encodePwd);
        }
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());

        // checkSuccess wraps the whole chain, so it tests the user-info response; the token
        // response is tested inside flatMap.
        return new ApiObservable<User>()
                .observable(checkSuccess(mApiService == null ? apiServiceNotInit(new UserInfoResponse())
                        : mApiService.login(params)
                        .flatMap(new Function<UserTokenResponse, Publisher<UserInfoResponse>>() {
                            @Override
                            public Publisher<UserInfoResponse> apply(UserTokenResponse userTokenResponse) throws Exception {
                                // A null token response becomes error 20009, and any other failure
                                // throws its own code.
                                if (userTokenResponse == null) {
                                    throw ApiException.error("20009", null);
                                } else if (userTokenResponse.isSuccess()) {
                                    // Stores the login name and the password argument exactly as
                                    // the caller gave it, before any hashing.
                                    DataManager.getInstance().saveLoginInfo(loginName, password);
                                    DataManager.getInstance().saveToken(userTokenResponse.getAccessToken(),
                                            userTokenResponse.getRefreshToken());
                                    DataManager.getInstance().saveTokenTime(userTokenResponse.getAccessToken());
                                    // A new User built from the token response replaces the
                                    // current user.
                                    User curUser = new User();
                                    curUser.updateUserToken(userTokenResponse);
                                    DataManager.getInstance().setCurUser(curUser);

                                    ArrayMap<String,Object> params = new ArrayMap<>();
                                    params.put("accessToken", userTokenResponse.getAccessToken());
                                    params.put("msgId", generateMsgId());
                                    // The user info is requested with the new access token.
                                    return mApiService.getUserInfo(params);
                                } else {
                                    throw ApiException.error(userTokenResponse.getRetCode(), userTokenResponse.getRetMsg());
                                }
                            }
                        })
                        ).map(new Function<UserInfoResponse, User>() {
                    @Override
                    public User apply(UserInfoResponse userInfoResponse) {
                        // The new user is updated from the info, the cache is loaded and MQManager
                        // is connected.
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
        // Logs in with a share code instead of a password.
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
                                // The same token handling as login, except that no login
                                // information is stored.
                                if (authorizeTokenResponse == null) {
                                    throw ApiException.error("20009", null);
                                } else if (authorizeTokenResponse.isSuccess()) {
                                    DataManager.getInstance().saveToken(authorizeTokenResponse.getAccessToken(),
                                            authorizeTokenResponse.getRefreshToken());
                                    DataManager.getInstance().saveTokenTime(authorizeTokenResponse.getAccessToken());
                                    // The user is built from the access token, refresh token and
                                    // user code alone.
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
                        // As in login, the user is updated, the cache is loaded and MQManager is
                        // connected.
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
        // The teardown runs when this method is called, even if the returned chain is never
        // subscribed or the server call fails.
        MQManager.getInstance().disConnect();
        // The token argument is still sent, because clearing the stored token does not affect it.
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
        // The same request as logout, but nothing local changes until the server confirms.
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
                                // Runs only after a successful response, so a failed logout leaves
                                // the session intact.
                                DataManager.getInstance().clearToken();
                                DataManager.getInstance().destroy();
                                MQManager.getInstance().disConnect();
                                return true;
                            }
                        }));
    }

    public ApiObservable<AppVersion> recentVersion(String productLineCode, String ownerCode, String mac, int versionType) {
        // Looks up the latest version for a product line and owner.
        ArrayMap<String, Object> params = new ArrayMap<>();
        // A null product line is sent as an empty string.
        params.put("productLineCode", productLineCode == null ? "" : productLineCode);
        params.put("ownerCode", ownerCode);
        params.put("versionType", versionType);
        // mac is sent only when it is non-empty.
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
        // Refreshes the tokens with both current values.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("refreshToken", refreshToken);
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());

        // Uses checkTokenSuccess, so a failed refresh never posts didNeedReLogin.
        return new ApiObservable<User>()
                .observable(checkTokenSuccess(mApiService == null ? apiServiceNotInit(new UserTokenResponse())
                        : mApiService.refreshToken(params))
                        .map(new Function<UserTokenResponse, User>() {
                            @Override
                            public User apply(UserTokenResponse userTokenResponse) {
                                // The new tokens and the token time are saved before the user is
                                // updated.
                                DataManager.getInstance().saveToken(userTokenResponse.getAccessToken(),
                                        userTokenResponse.getRefreshToken());
                                DataManager.getInstance().saveTokenTime(userTokenResponse.getAccessToken());
                                User curUser = DataManager.getInstance().getCurUser();
                                // A new User is created when none is cached.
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
        // Registers an account with an MD5-hashed password.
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
        // Registers by name and returns the backup code.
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
                        // An empty string is returned when no response object is present.
                        if (backupCodeResponse != null) {
                            return backupCodeResponse.getBackupCode();
                        } else {
                            return "";
                        }
                    }
                }));
    }

    public ApiObservable<Boolean> sendRegistCodeEmail(String email) {
        // Sends a registration code to the email address.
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
        // Sends an SMS code to the mobile number.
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
        // The password argument is replaced by its MD5 hash before use.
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
        // Records whether the user grants log collection.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        // The boolean is sent as is, not converted to 1 or 0.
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
        // Checks a backup code during a password reset.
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
        // Marks the message msgCode as read.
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
        // Calls the hasMsgToRead endpoint and returns its message state.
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
        // Grants devices with resourceType 1 but, unlike startShareDeviceAuthority, returns no
        // share code.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("destAccount", userCodeDest);
        params.put("resourceType", 1);

        ArrayList<Map<String, String>> deviceLists = new ArrayList<>();
        // A null list sends "[]".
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
                                // Each device is marked shared by the current user's email and
                                // saved.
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
        // operateOpCode and i are not sent.
        ArrayMap<String, Object> params = new ArrayMap<>();
        List arrayList = new ArrayList<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("mac", mac);
        params.put("deviceType", deviceType);
        Map<String, String> map = new LinkedHashMap<>();
        // Each string becomes a one-entry map keyed key_N with a 1-based N: ["a","b"] becomes
        // [{"key_1":"a"},{"key_2":"b"}]. list must be non-null.
        for (int index = 0; index < list.size(); index++) {
            Map<String, String> map2 = new LinkedHashMap<>();
            map2.put("key_" + (index + 1), (String) list.get(index));
            arrayList.add(map2);
        }
        // The key list goes as a JsonElement tree.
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
        // Hides the case caseNo; the token travels outside the map.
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
        // The parts are plain text except the zip file, which is added on subscription.
        Map<String, RequestBody> map = new ArrayMap<>();
        map.put("accessToken", RequestBody.create(null, accessToken));
        map.put("msgId", RequestBody.create(null, generateMsgId()));
        map.put("logLevel", RequestBody.create(null, "0"));
        // The log time is taken at call time, in the default locale.
        map.put("logTime",  RequestBody.create(null, new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())));
        map.put("simpleContent",RequestBody.create(null, "Log"));

        // getLogFile is called at call time, but its value is not used in the flatMap.
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(Flowable.just(LogManager.getInstance().getLogFile())
                        .flatMap(new Function<File, Publisher<BaseResponse>>() {
                            @Override
                            public Publisher<BaseResponse> apply(File file) throws Exception {
                                // The logs are zipped on subscription, and the zip is put into the
                                // shared map under the file part key.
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
                                // Runs on every termination, including errors and cancellation, so
                                // the log files are removed even after a failed upload.
                                if (!Utils.INSTANCE.deleteFile(LogManager.getInstance().getLogFiles())) {
                                    Logger.e("doFinally delete log File error");
                                }
                            }
                        })
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                // After success the files are also deleted here, before doFinally
                                // runs.
                                if (!Utils.INSTANCE.deleteFile(LogManager.getInstance().getLogFiles())) {
                                    Logger.e("delete log File error ");
                                }
                                return true;
                            }
                        }));
    }


    // share home/zone/room

    public ApiObservable<Boolean> shareHomeAuthority(String accessToken, String destAccount, ArrayList<Home> areaList) {
        // Grants homes with resourceType 0 and no expiry; only the home codes are sent.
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
        paramMap.put("areas", JSONUtils.toJson(areaCodes));
        ApiObservable<Boolean> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.shareAuthority(paramMap)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(BaseResponse response) {
                // Each home is marked shared by the current user's email and saved.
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
        // The same grant as shareHomeAuthority, but for rooms.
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
                // Each room is marked shared by the current user's email and saved.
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
        // Loads the slaves of one device.
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("mac", mac);
        paramMap.put("deviceType", deviceType);
        paramMap.put("msgId", generateMsgId());
        ApiObservable<ArrayList<Device>> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new SlaveListResponse()) : mApiService.slaveListInDevice(paramMap)).map(new Function<SlaveListResponse, ArrayList<Device>>() {
            @Override
            public ArrayList<Device> apply(SlaveListResponse response) {
                // The slaves are stored under the parent mac; a null list is returned as an empty
                // one.
                DataManager.getInstance().saveChildInDevice(response.getSlaves(), mac);
                return response.getSlaves() == null ? new ArrayList<Device>() : response.getSlaves();
            }
        }));
    }
    public ApiObservable<String> startShareDeviceAuthority(String accessToken, String destAccount, ArrayList<Device> deviceList, String expireTime) {
        // Grants devices and returns the share code.
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("destAccount", destAccount);
        paramMap.put("resourceType", 1);
        // A non-empty expireTime also sends tempAuth 1. expireTime must not be null.
        if (!expireTime.isEmpty()) {
            paramMap.put("expireTime", expireTime);
            paramMap.put("tempAuth", "1");
        }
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
                // Each device is marked shared by the current user's email and saved.
                for (Device device : deviceList
                ) {
                    device.setIsShared(1);
                    device.setSharedBy(DataManager.getInstance().getCurUser().getEmail());
                    DataManager.getInstance().saveDevice(device);
                }
                return response.getShareCode();
            }
        }));
    }
    public ApiObservable<String> startShareHomeAuthority(String accessToken, String destAccount, ArrayList<Home> areaList, String expireTime) {
        // The same flow as startShareDeviceAuthority, for homes with resourceType 0.
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("destAccount", destAccount);
        paramMap.put("resourceType", 0);
        // A non-empty expireTime sends tempAuth 1 as well.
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
        // The same flow for rooms.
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
        // Starts the transfer for transferCode.
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("transferCode", transferCode);
        ApiObservable<Boolean> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.startTransfer(paramMap)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(BaseResponse response) {
                return true;
            }
        }));
    }

    public ApiObservable<Boolean> subscribe(String subs, String accessToken) {
        // Subscribes to subs unchanged.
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
        // Loads models, areas, devices, scenes and timers in parallel.
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        // Uses the current user's token, or "" when no user is set.
        paramMap.put("accessToken", DataManager.getInstance().getCurUser() != null ? DataManager.getInstance().getCurUser().getAccessToken() : "");
        String msgId = generateMsgId();
        paramMap.put("msgId", msgId);
        // The LAN device query goes out at call time with the same id as the five requests.
        LanControl.getDeviceList(msgId);

        ApiObservable<Boolean> observable = new ApiObservable<>();
        // The same map is sent to all five requests. zip waits for all of them, and a transport
        // error in any one fails the whole result before apply runs.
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
                        // Every successful response is saved before any failure is checked.
                        if (modelsResponse.isSuccess())
                            DataManager.getInstance().saveDataModelList(modelsResponse.getModels());

                        if (areaListResponse.isSuccess()) {
                            // areas string to home/zone/room
                            ArrayList<Home> homes = new ArrayList<>();
                            ArrayList<Zone> zones = new ArrayList<>();
                            ArrayList<Room> rooms = new ArrayList<>();

                            // The same three-level tree walk as getAreasWithDevices.
                            if (areaListResponse.getAreas() != null) {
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
                        // Children are flattened into the device list, as in deviceListWithSlaves.
                        if (deviceListResponse.isSuccess()) {
                            ArrayList<Device> devices = deviceListResponse.getDevices();
                            ArrayList<Device> childs = new ArrayList<>();
                            if (devices != null) {
                                for (Device device : devices
                                ) {
                                    if (device.getChilds() != null)
                                        childs.addAll(device.getChilds());
                                }
                                devices.addAll(childs);
                            }

                            DataManager.getInstance().saveDeviceList(devices);
                        }
                        // Scenes and timers are saved when they succeed.
                        if (sceneListResponse.isSuccess())
                            DataManager.getInstance().saveSceneList(sceneListResponse.getScenes());
                        if (timerListResponse.isSuccess())
                            DataManager.getInstance().saveTimerList(timerListResponse.getTimers());

                        // check all data success or not
                        if (!areaListResponse.isSuccess()) {
                            // Failures are checked in the order areas, devices, scenes, timers.
                            // The first one throws, so if only scenes failed, everything else is
                            // saved and 30107 is raised; a failed model load raises nothing.
                            if (areaListResponse.isNeedReLogin() && uiHandler != null && sdkListener != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkListener.didNeedReLogin();
                                    }
                                });
                            // Each check posts re-login when asked and throws its own fixed code.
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
        // One id is shared by the LAN scene run and the cloud request.
        String msgId = generateMsgId();
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("sceneCode", sceneCode);
        paramMap.put("msgId", msgId);
        // The scene is run over the LAN at call time, with areaLevel, before subscription.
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
        // Unbinds one device; the list overload below handles several.
        ArrayMap<String, Object> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("msgId", generateMsgId());
        paramMap.put("areaCode", areaCode);
        ArrayList<Map> devices = new ArrayList<>();
        Map<String, String> devInfo = new LinkedHashMap<>();
        devInfo.put("mac", mac);
        devInfo.put("deviceType", deviceType);
        devices.add(devInfo);
        // The device list goes as a JsonElement tree.
        paramMap.put("devices", JSONUtils.toJsonTree(devices));
        ApiObservable<Boolean> observable = new ApiObservable<>();
        return observable.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse())
                : mApiService.unbindDevice(paramMap)).map(new Function<BaseResponse, Boolean>() {
            @Override
            public Boolean apply(BaseResponse response) {
                // update room devices
                Device device = DataManager.getInstance().getDevice(mac);
                if (device == null) {
                    // may child device
                    device = new Device();
                    device.setMac(mac);
                    device.setDeviceType(deviceType);
                }
                // Level 1 removes the device from the home and 3 from the room; any other level
                // changes nothing.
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
        // Validation is interleaved with building the parts, and every failure returns before any
        // request.
        ArrayMap<String, RequestBody> paramMap = new ArrayMap<>();
        paramMap.put("accessToken", RequestBody.create(null, accessToken));
        // A sceneCode is required; sceneName is optional but limited to 32 characters.
        if (TextUtils.isEmpty(sceneCode)) {
            return new ApiObservable<Scene>().observable(Flowable.<Scene>error(ApiException.error(new IllegalArgumentException("sceneCode is null"))));
        }
        paramMap.put("sceneCode", RequestBody.create(null, sceneCode));
        if (!TextUtils.isEmpty(sceneName)) {
            if (sceneName.length() > 32) {
                return new ApiObservable<Scene>().observable(Flowable.<Scene>error(ApiException.error("10101", null)));
            } else {
                paramMap.put("sceneName", RequestBody.create(null, sceneName));
            }
        }
        // A homeCode is required and is sent as areaCode.
        if (TextUtils.isEmpty(homeCode)) {
           return new ApiObservable<Scene>().observable(Flowable.<Scene>error(ApiException.error(new IllegalArgumentException("homeCode is null"))));
        } else {
            paramMap.put("areaCode", RequestBody.create(null, homeCode));
        }
        paramMap.put("msgId", RequestBody.create(null, generateMsgId()));
        if (!TextUtils.isEmpty(logo)) {
            if (!TextUtils.isDigitsOnly(logo)) {
                paramMap.put("file\"; filename=\"image.png", RequestBody.create(MediaType.parse("multipart/form-data"), new File(logo)));
            } else {
                paramMap.put("logoValue", RequestBody.create(null, logo));
            }
        }
        // Rules are flattened as in configScene and sent only when the list is non-null.
        final ArrayList rulesData = new ArrayList<>();
        if (rules != null) {
            for (Rule rule :
                    rules) {
                Map<String, Object> dataMap = new LinkedHashMap<>();
                dataMap.put("mac", rule.getMac());
                dataMap.put("deviceType", rule.getDeviceType());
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
                // The cached scene, or a new one, is updated only from the values that were sent,
                // then saved.
                Scene scene = DataManager.getInstance().getScene(sceneCode);
                if (scene == null) {
                    scene = new Scene();
                }
                if (!TextUtils.isEmpty(sceneName)) {
                    scene.setSceneName(sceneName);
                }
                if (!TextUtils.isEmpty(response.getSceneLogo())) {
                    scene.setSceneLogo(response.getSceneLogo());
                }
                scene.setSceneCode(sceneCode);
                if (!TextUtils.isEmpty(homeCode)) {
                    scene.setAreaCode(homeCode);
                }
                // The rules are replaced only when a rule list was passed.
                if (rules != null)
                scene.setRules(rulesData);
                DataManager.getInstance().saveScene(scene);
                return scene;
            }
        }));
    }



    // 更新设备信息
    public ApiObservable<Boolean> updateDeviceMsg(String accessToken, final String mac, final String deviceType) {
        // Requests a refresh of one device's information.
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
    /**
     * id3 接口类
     */
    private Api() {
        // Process-wide: this replaces any RxJava error handler already set. Errors that cannot be
        // delivered to a subscriber are logged here.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                Logger.e("RxJavaPlugins exposed excepton %s", e);
            }
        });
    }

    public ApiObservable<Home> updateHome(String token, String code, String name, String logo, String timeZone, double lng, double lat) {
        // Only a code is required; every other field is sent when it is present.
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        params.put("accessToken", RequestBody.create(null, token));
        // A null code returns an error before anything is sent.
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
        // Coordinates of exactly 0.0 are not sent, and they are not stored locally either.
        if (lng != 0.0) {
            params.put("lng", RequestBody.create(null, String.valueOf(lng)));
        }
        if (lat != 0.0) {
            params.put("lat", RequestBody.create(null, String.valueOf(lat)));
        }
        // A digits-only logo is sent as logoValue; any other value is uploaded as a file.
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
                                // The cached home, or a new one, takes only the fields that were
                                // sent; timeZone is not stored.
                                Home home = DataManager.getInstance().getHome(code);
                                if (home == null) {
                                    home = new Home();
                                }
                                home.setCode(code);
                                if (!TextUtils.isEmpty(name)) {
                                    home.setName(name);
                                }
                                // The logo is updated only from a non-empty server value.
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
        // The four status strings are sent as given.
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
        // Both the new and old passwords are hashed with MD5.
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
                                // The stored login name is kept, and the new raw password replaces
                                // the stored one.
                                DataManager.getInstance().saveLoginInfo(DataManager.getInstance().getLoginInfo()[0], pwd);
                                return true;
                            }
                        }));
    }


    public ApiObservable<Boolean> updatePwdUnLoginByEmail(String loginName, String Pwd, String noticeCode) {
        // Sets a new password without a session, using a noticeCode.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("password", MD5.encode(Pwd));
        params.put("noticeCode", noticeCode);
        // noticeType 1 marks the email path.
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
        // noticeType 0 marks the phone path.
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
        // The same pattern as updateHome, without location data.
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
                                // The cached room, or a new one, takes the name and the server
                                // logo when present.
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
        // Only non-empty fields are sent.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", token);
        params.put("msgId", generateMsgId());
        // A nickname over 32 characters fails with 10101.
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
            // Several argument names are renamed on the way: birthDay to birthday, address to
            // location, securityId to securityNum and comment to remark.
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
        // The update response is tested inside flatMap, and checkSuccess tests the info that
        // follows.
        return new ApiObservable<User>()
                .observable(checkSuccess(mApiService == null ? Api.this.<UserInfoResponse>apiServiceNotInit(new UserInfoResponse()) : mApiService.updateUserInfo(params).flatMap(new Function<BaseResponse, Publisher<UserInfoResponse>>() {
                    @Override
                    public Publisher<UserInfoResponse> apply(BaseResponse baseResponse) throws Exception {
                        if (baseResponse == null) {
                            throw ApiException.error("20009", null);
                        }
                        // On success the info is reloaded with the same token.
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
                            // On failure, re-login is posted when asked and the error is returned
                            // as a Flowable.
                            return Flowable.error(ApiException.error(baseResponse.getRetCode(), baseResponse.getRetMsg()));
                        }
                    }
                })).map(new Function<UserInfoResponse, User>() {
                    @Override
                    public User apply(UserInfoResponse userInfoResponse) {
                        // Only the cached user is updated.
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
        // The same pattern as updateRoom, for zones.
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
                                // The cached zone, or a new one, takes the name and the server
                                // logo when present.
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
        // A null file returns an error before any request.
        if(file==null){
            return new ApiObservable<String>().observable(Flowable.<String>error(ApiException.error(new IllegalAccessException("file is null"))));
        }
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        params.put("accessToken", RequestBody.create(null, token));
        params.put("msgId", RequestBody.create(null, generateMsgId()));
        // fileType 0 is sent with the image part.
        params.put("fileType",RequestBody.create(null,String.valueOf(0)));
        MediaType mediaType = MediaType.parse("multipart/form-data");
        params.put("file\"; filename=\"image.png", RequestBody.create(mediaType, file));
        return new ApiObservable<String>()
                .observable(checkSuccess(mApiService == null ? Api.this.<LogoResponse>apiServiceNotInit(new LogoResponse()) : mApiService.uploadImg(params))
                        .map(new Function<LogoResponse, String>() {
                            @Override
                            public String apply(LogoResponse data) {
                                // The server's logoUrl is turned into a full address by
                                // SDKConfig.imageUrl.
                                String url=SDKConfig.imageUrl(data.getLogoUrl());
                                User user= DataManager.getInstance().getCurUser();
                                if(user!=null){
                                    // The logo is set on the user object only; no setCurUser call
                                    // follows.
                                    user.setLogo(url);
                                }
                                return url;
                            }
                        }));
    }

    public ApiObservable<Boolean> userFeedback(String token,String feedBack){
        // Sends free-text feedback with the token.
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


    public ApiObservable<Boolean> sendRegistCodeEmail(String email, String subs, String subsEmail) {
        // Adds the subs and subsEmail fields to the registration email.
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
        // Adds lang and backupCodeEmail to the registration.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("password", MD5.encode(pwd));
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        // lang is sent as a number.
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
        // Binds several devices; a null list sends an empty array.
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
        // The devices go as a JsonElement tree.
        params.put("devices", JSONUtils.toJsonTree(list));
        return new ApiObservable<Boolean>()
                .observable(checkSuccess(mApiService == null ? Api.this.<BaseResponse>apiServiceNotInit(new BaseResponse()) : mApiService.bindDevice(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse data) {
                                // A null list changes nothing in the cache.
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
        // Unbinds several devices; a null list sends an empty array.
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
                                // Each device is looked up or created, then removed from the home
                                // or room by level.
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
