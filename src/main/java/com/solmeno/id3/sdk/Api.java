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

@SuppressWarnings({"unused", "WeakerAccess"})
class Api {

    // The holder class creates the single instance lazily and thread-safely on first use.
    public static Api getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        private static final Api INSTANCE = new Api();

        private SingletonHolder() {}
    }

    private Application application;
    private ApiService mApiService;
    private Handler uiHandler;
    private Flowable<User> autoLoginUser;

    private SDKListener sdkListener;

    /**
     * LAN mode: marks the connection as local and loads the cached data of the current user.
     */
    private Flowable<User> loginWithSmallLoopMode() {
        if (Wifi.getCurrentNetworkType(application) == ConnectivityManager.TYPE_WIFI) {
            Logger.d("Current  network type is Wifi(%s),set lan true", Wifi.getCurrentWifiSSID(application));
            DataManager.getInstance().setLan(true);
            // getCurUser() is read when this method is called, but getAllCache() runs only on
            // subscription. Flowable.just rejects null, so a current user must exist.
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

    // Any non-null response, even a failed one, switches the SDK out of LAN mode. A failure always
    // ends as an ApiException. The re-login callback is posted to the UI handler only when both
    // the handler and the listener are set.
    private <T extends BaseResponse> Flowable<T> checkSuccess(Flowable<T> upstream) {
        return upstream.map(new Function<T, T>() {
            @Override
            public T apply(T tBaseResponse) throws Exception {
                if (tBaseResponse == null) {
                    throw ApiException.error("20009", null);
                }
                // This runs before the success test, so a server error still clears the LAN flag.
                DataManager.getInstance().setLan(false);
                if (!tBaseResponse.isSuccess()) {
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
                return tBaseResponse;
            }
        });
    }

    /**
     * Like {@link #checkSuccess(Flowable)}, but also accepts the ret codes 20011, 20007 and 20010.
     */
    private <T extends BaseResponse> Flowable<T> checkDeviceDeleteSuccess(Flowable<T> upstream) {
        return upstream.map(new Function<T, T>() {
            @Override
            public T apply(T tBaseResponse) throws Exception {
                if (tBaseResponse == null) {
                    throw ApiException.error("20009", null);
                }
                DataManager.getInstance().setLan(false);
                String errorCode = tBaseResponse.getRetCode();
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

    // Used when the service is not set up. It gives the caller a response with ret code "100" that
    // goes through the same check path as a real reply, so no network call is made.
    private <T extends BaseResponse> Flowable<T> apiServiceNotInit(T t) {
        t.setRetCode("100");
        return Flowable.just(t);
    }


    // Same checks as checkSuccess, except it never triggers the re-login callback.
    private <T extends BaseResponse> Flowable<T> checkTokenSuccess(Flowable<T> upstream) {
        return upstream.map(new Function<T, T>() {
            @Override
            public T apply(T tBaseResponse) throws Exception {
                if (tBaseResponse == null) {
                    throw ApiException.error("20009", null);
                }
                DataManager.getInstance().setLan(false);
                if (!tBaseResponse.isSuccess()) {
                    throw ApiException.error(tBaseResponse.getRetCode(), tBaseResponse.getRetMsg());
                }
                return tBaseResponse;
            }
        });
    }


    // Each request gets a new time-based message id.
    private String generateMsgId() {
        return Utils.generateTimeBasedMsgId();
    }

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
                                // Success maps to true. A refusal or failure arrives as an error,
                                // never as false.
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
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("loginName", account);
        // Only the MD5 of the password is sent. delAllMsg is 1 when force is true and 0 otherwise.
        params.put("password", MD5.encode(password));
        params.put("delAllMsg", force ? 1 : 0);
        params.put("appCode", SDKConfig.APP_CODE);
        return new ApiObservable<Boolean>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new BaseResponse()) : mApiService.accountDel(params))
                        .map(new Function<BaseResponse, Boolean>() {
                            @Override
                            public Boolean apply(BaseResponse baseResponse) {
                                // Local user data is cleared only after the server confirms the
                                // deletion.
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
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginName", loginName);
        params.put("appCode", SDKConfig.APP_CODE);
        params.put("msgId", generateMsgId());
        return new ApiObservable<Boolean>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new AccountExistResponse()) : mApiService.accountExist(params))
                        .map(new Function<AccountExistResponse, Boolean>() {
                            @Override
                            public Boolean apply(AccountExistResponse accountExistResponse) {
                                // Only an isRegistered value of exactly 1 counts as registered.
                                // Any other value returns false.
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
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        // Plain text fields are sent as separate multipart parts, each tagged as JSON with UTF-8.
        MediaType jsonMediaType = MediaType.Companion.parse("application/json;charset=utf-8");
        params.put("accessToken", RequestBody.Companion.create(
                accessToken,
                jsonMediaType)
        );
        params.put("msgId", RequestBody.Companion.create(generateMsgId(), jsonMediaType));
        params.put("content", RequestBody.Companion.create(content, jsonMediaType));
        params.put("fbTopic", RequestBody.Companion.create(fbTopic, jsonMediaType));
        params.put("fbType", RequestBody.Companion.create(fbType, jsonMediaType));

        // filePaths must not be null. An empty list uploads no image parts. Each file is
        // compressed toward 200 * 1024 = 204800 bytes and sent as image/png under the part name
        // "files".
        List<MultipartBody.Part> images = new ArrayList<MultipartBody.Part>(filePaths.size());
        for (String filePath : filePaths) {
            File file = Utils.compressBmpFileToTargetSize(new File(filePath), 200 * 1024);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/png"), file);
            MultipartBody.Part formDataPart = MultipartBody.Part.createFormData("files", file.getName(), requestBody);
            images.add(formDataPart);
        }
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
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        MediaType jsonMediaType = MediaType.Companion.parse("application/json;charset=utf-8");
        params.put("accessToken", RequestBody.Companion.create(
                accessToken,
                jsonMediaType)
        );
        params.put("msgId", RequestBody.Companion.create(generateMsgId(), jsonMediaType));
        params.put("content", RequestBody.Companion.create(content, jsonMediaType));
        params.put("fbNo", RequestBody.Companion.create(fbNo, jsonMediaType));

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

    public ApiObservable<String> addFeedbackUnlogin(String email, String content, String fbTopic, String fbType,
                                                    List<String> filePaths) {
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        MediaType jsonMediaType = MediaType.Companion.parse("application/json;charset=utf-8");
        // Without a login, the app code and an email identify the sender instead of an access
        // token.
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
        if (name == null) {
            return new ApiObservable<Home>().observable(Flowable.error(ApiException.error(new IllegalArgumentException("name is null"))));
        }
        // The limit of 32 is on String length, which counts UTF-16 units, so 32 is still accepted.
        // Oversized names fail before any request is built.
        if (name.length() > 32) {
            return new ApiObservable<Home>().observable(Flowable.error(ApiException.error("10101", null)));
        }
        // areaLevel "1" marks a home, and addRoom sends "3" for a room. Both go through the same
        // addArea call.
        ArrayMap<String, RequestBody> params = new ArrayMap<>();
        params.put("accessToken", RequestBody.create(null, accessToken));
        params.put("areaName", RequestBody.create(null, name));
        params.put("areaLevel", RequestBody.create(null, "1"));
        if (!TextUtils.isEmpty(logo)) {
            if (!TextUtils.isDigitsOnly(logo)) {
                // A logo that is not all digits is read as an image file path. The quotes in the
                // key close the part's name attribute and add a filename of image.png when the key
                // is placed inside a quoted form-data name.
                params.put("file\"; filename=\"image.png", RequestBody.create(MediaType.parse("multipart/form-data"), new File(logo)));
            } else {
                // A digits-only logo is sent as a logo code, not a file. A null or empty logo
                // sends neither field.
                params.put("logoValue", RequestBody.create(null, logo));
            }
        }
        params.put("msgId", RequestBody.create(null, generateMsgId()));
        if (timeZone != null) {
            params.put("timeZone", RequestBody.create(null, timeZone));
        }
        // A longitude or latitude of exactly 0.0 is never sent, so a true zero coordinate cannot
        // reach the server. The local Home still stores 0.0.
        if (lng != 0.0) {
            params.put("lng", RequestBody.create(null, String.valueOf(lng)));
        }
        if (lat != 0.0) {
            params.put("lat", RequestBody.create(null, String.valueOf(lat)));
        }
        return new ApiObservable<Home>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new AreaAddResponse()) : mApiService.addArea(params))
                        .map(new Function<AreaAddResponse, Home>() {
                            @Override
                            public Home apply(AreaAddResponse areaAddResponse) {
                                Home home = new Home();
                                home.setCode(areaAddResponse.getAreaCode());
                                if (!TextUtils.isEmpty(areaAddResponse.getAreaLogo())) {
                                    home.setLogo(areaAddResponse.getAreaLogo());
                                }
                                // Name and coordinates come from the arguments, not the response.
                                // Only the code and the logo come from the server.
                                home.setName(name);
                                home.setLng(lng);
                                home.setLat(lat);
                                DataManager.getInstance().saveHome(home);
                                // The server may also return a child area code. When it does, a
                                // Zone is cached under the new home.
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


    public ApiObservable<String> addOrUpdateTimer(String accessToken, Timer timer) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("accessToken", accessToken);
        params.put("msgId", generateMsgId());
        params.put("repeat", timer.getRepeat());
        params.put("days", timer.getDays());
        params.put("timeOffset", timer.getTimeOffset());
        // Empty days, or the literal "[]", overrides the repeat value put above with 2. The days
        // value is still sent as it stands. Only non-empty days keep the timer's own repeat and
        // days.
        if (TextUtils.isEmpty(timer.getDays()) || "[]".equals(timer.getDays())) {
            params.put("repeat", 2);
        } else {
            params.put("repeat", timer.getRepeat());
            params.put("days", timer.getDays());
        }
        params.put("time", timer.getTime());
        if (!TextUtils.isEmpty(timer.getTimeZone())) {
            params.put("timeZone", timer.getTimeZone());
        } else {
            // A timer with no time zone of its own takes the device's current time zone.
            params.put("timeZone", Utils.getCurrentTimeZone());
        }
        if (!TextUtils.isEmpty(timer.getTimerAlias())) {
            // An alias over 32 characters fails before any request. Aliases of 32 or fewer are
            // sent as given.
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
        if (timer.getRules() != null) {
            // The rules are sent as one JSON string, not as nested fields.
            params.put("rules", JSONUtils.toJson(timer.getRules()));
        }
        // A non-empty timerCode means the timer already exists and is updated. Otherwise it is
        // created, and the server returns the new code.
        if (!TextUtils.isEmpty(timer.getTimerCode())) {
            params.put("timerCode", timer.getTimerCode());
            return new ApiObservable<String>().observable(
                    checkSuccess(mApiService == null ? apiServiceNotInit(new TimerBaseResponse()) : mApiService.updateTimer(params))
                            .map(new Function<TimerBaseResponse, String>() {
                                @Override
                                public String apply(TimerBaseResponse timerBaseResponse) {
                                    // The cached timer takes the code from the response before it
                                    // is saved.
                                    timer.setTimerCode(timerBaseResponse.getTimerCode());
                                    DataManager.getInstance().saveTimer(timer);
                                    return timerBaseResponse.getTimerCode();
                                }
                            }));
        } else {
            // New timers are marked with status 1 before the request, so the cached copy saved
            // after success has that status.
            timer.setTimerStatus(1);
            return new ApiObservable<String>().observable(
                    checkSuccess(mApiService == null ? apiServiceNotInit(new TimerBaseResponse()) : mApiService.addTimer(params))
                            .map(new Function<TimerBaseResponse, String>() {
                                @Override
                                public String apply(TimerBaseResponse timerBaseResponse) {
                                    // After a successful add, every cached timer moves down one
                                    // place before the new timer is saved. For example, orders 0,
                                    // 1 and 2 become 1, 2 and 3. The new timer keeps whatever
                                    // order it already had.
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
        if (name == null) {
            return new ApiObservable<Room>().observable(Flowable.error(ApiException.error(new IllegalArgumentException("name is null"))));
        }
        if (name.length() > 32) {
            return new ApiObservable<Room>().observable(Flowable.error(ApiException.error("10101", null)));
        }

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
        // This check comes after the parts are built but before any request, so a null zoneCode
        // sends nothing.
        if (zoneCode == null) {
            return new ApiObservable<Room>().observable(Flowable.error(ApiException.error(new IllegalArgumentException("zoneCode is null"))));
        }
        params.put("parentAreaCode", RequestBody.create(null, zoneCode));
        return new ApiObservable<Room>().observable(
                checkSuccess(mApiService == null ? apiServiceNotInit(new AreaAddResponse()) : mApiService.addArea(params))
                        .map(new Function<AreaAddResponse, Room>() {
                            @Override
                            public Room apply(AreaAddResponse areaAddResponse) {
                                Room room = new Room();
                                room.setCode(areaAddResponse.getAreaCode());
                                // The parent zone is taken from the argument, because the response
                                // does not carry it.
                                room.setZoneCode(zoneCode);
                                if (!TextUtils.isEmpty(areaAddResponse.getAreaLogo())) {
                                    room.setLogo(areaAddResponse.getAreaLogo());
                                }
                                room.setName(name);
                                // After a successful add, every cached room in the home moves down
                                // one place before the new room is saved. For example, orders 0
                                // and 1 become 1 and 2.
                                for (Room r : DataManager.getInstance().getRoomListInHome()) {
                                    r.setOrder(r.getOrder() + 1);
                                    DataManager.getInstance().saveRoom(r);
                                }
                                DataManager.getInstance().saveRoom(room);
                                return room;
                            }
                        }));
    }


}
