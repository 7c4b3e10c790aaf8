/*
 * Declares the client side of an HTTP API as a Retrofit interface. It covers accounts, devices and
 * their slaves, areas, scenes, timers, messages, ownership transfer and sharing, feedback, push
 * settings and GDPR settings, plus a few calls to a separately addressed OAuth host. Every method
 * is a POST that returns an RxJava Flowable; the request is issued when that Flowable is
 * subscribed, and it emits the parsed body. Most methods send a form-encoded body built from a
 * caller's map, and the rest send multipart parts. The interface holds no state, so any order
 * between calls is up to the callers.
 */
package com.solmeno.id3.sdk.service;

import com.solmeno.id3.sdk.data.MsgListResponse;
import com.solmeno.id3.sdk.data.response.AccountExistResponse;
import com.solmeno.id3.sdk.data.response.AmazonResponse;
import com.solmeno.id3.sdk.data.response.AppVersionResponse;
import com.solmeno.id3.sdk.data.response.AreaAddResponse;
import com.solmeno.id3.sdk.data.response.AreaDeleteResponse;
import com.solmeno.id3.sdk.data.response.AreaListResponse;
import com.solmeno.id3.sdk.data.response.AreaResponse;
import com.solmeno.id3.sdk.data.response.AreaUpdateResponse;
import com.solmeno.id3.sdk.data.response.AuthorizeTokenResponse;
import com.solmeno.id3.sdk.data.response.BackupCodeResponse;
import com.solmeno.id3.sdk.data.response.BaseResponse;
import com.solmeno.id3.sdk.data.response.CasesResponse;
import com.solmeno.id3.sdk.data.response.CodeResponse;
import com.solmeno.id3.sdk.data.response.DataModelListResponse;
import com.solmeno.id3.sdk.data.response.DataModelResponse;
import com.solmeno.id3.sdk.data.response.DestUserResponse;
import com.solmeno.id3.sdk.data.response.DeviceDetailResponse;
import com.solmeno.id3.sdk.data.response.DeviceListResponse;
import com.solmeno.id3.sdk.data.response.DeviceUpdateResponse;
import com.solmeno.id3.sdk.data.response.FeedBackAddResponse;
import com.solmeno.id3.sdk.data.response.FeedBackInfoResponse;
import com.solmeno.id3.sdk.data.response.FeedbackListResponse;
import com.solmeno.id3.sdk.data.response.FeedbackUrlResponse;
import com.solmeno.id3.sdk.data.response.GetAuthorizedResponse;
import com.solmeno.id3.sdk.data.response.GetAuthorizesResponse;
import com.solmeno.id3.sdk.data.response.KeyResponse;
import com.solmeno.id3.sdk.data.response.LogoResponse;
import com.solmeno.id3.sdk.data.response.MsgStateResponse;
import com.solmeno.id3.sdk.data.response.PushConfigResponse;
import com.solmeno.id3.sdk.data.response.ResetPwdResponse;
import com.solmeno.id3.sdk.data.response.SceneAddResponse;
import com.solmeno.id3.sdk.data.response.SceneConfigResponse;
import com.solmeno.id3.sdk.data.response.SceneDeleteResponse;
import com.solmeno.id3.sdk.data.response.SceneDetailResponse;
import com.solmeno.id3.sdk.data.response.SceneListResponse;
import com.solmeno.id3.sdk.data.response.SceneUpdateResponse;
import com.solmeno.id3.sdk.data.response.ShareCodeResponse;
import com.solmeno.id3.sdk.data.response.ShareInfoResponse;
import com.solmeno.id3.sdk.data.response.ShareStateResponse;
import com.solmeno.id3.sdk.data.response.SlaveListResponse;
import com.solmeno.id3.sdk.data.response.SmsResetPwdResponse;
import com.solmeno.id3.sdk.data.response.StaffCodeResponse;
import com.solmeno.id3.sdk.data.response.StaffResponse;
import com.solmeno.id3.sdk.data.response.SubscriptionResponse;
import com.solmeno.id3.sdk.data.response.TimerBaseResponse;
import com.solmeno.id3.sdk.data.response.TimerListResponse;
import com.solmeno.id3.sdk.data.response.TimerResponse;
import com.solmeno.id3.sdk.data.response.TransResultResponse;
import com.solmeno.id3.sdk.data.response.TransferCodeResponse;
import com.solmeno.id3.sdk.data.response.TransferResponse;
import com.solmeno.id3.sdk.data.response.UserInfoResponse;
import com.solmeno.id3.sdk.data.response.UserTokenResponse;
import com.solmeno.id3.sdk.data.response.gdpr.GdprInfoResponse;
import com.solmeno.id3.sdk.data.response.gdpr.GdprPolicyResponse;

import io.reactivex.Flowable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

/**
 * Api service: user api(login...)
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("/userCenter/user/login")
    Flowable<UserTokenResponse> login(@FieldMap Map<String, Object> params);

    /**
     * Emits an AuthorizeTokenResponse, not the UserTokenResponse of login, so its result cannot go
     * through the same handler as login's.
     */
    @FormUrlEncoded
    @POST("/userCenter/user/loginByShareCode")
    Flowable<AuthorizeTokenResponse> loginByShareCode(@FieldMap Map<String, Object> params);

    /**
     * Emits the same UserTokenResponse type as login, so one handler can process both results.
     */
    @FormUrlEncoded
    @POST("/userCenter/user/refreshToken")
    Flowable<UserTokenResponse> refreshToken(@FieldMap Map<String, Object> params);

    /**
     * Only BaseResponse is parsed here, as for most write calls in this interface, so any extra
     * fields in the reply are not typed.
     */
    @FormUrlEncoded
    @POST("/userCenter/user/logout")
    Flowable<BaseResponse> logout(@FieldMap Map<String, Object> params);

    /**
     * One of two registration endpoints; registForCodeEmail posts to regist/v2, and both emit only
     * BaseResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/regist/do")
    Flowable<BaseResponse> regist(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/regist/v2")
    Flowable<BaseResponse> registForCodeEmail(@FieldMap Map<String, Object> params);


    /**
     * This endpoint and the next two sit under commonService/unlogin, separate from the
     * userService path that updatePwd uses.
     */
    @FormUrlEncoded
    @POST("/userCenter/commonService/unlogin/forgetPwd")
    Flowable<BaseResponse> forgetPwd(@FieldMap Map<String, Object> params);

    /**
     * Emits the same BaseResponse as updatePwdByToken and updatePwd, so the result type does not
     * show which of the three paths ran.
     */
    @FormUrlEncoded
    @POST("/userCenter/commonService/unlogin/updatePwd")
    Flowable<BaseResponse> updatePwdUnlogin(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/commonService/unlogin/updatePwdByToken")
    Flowable<BaseResponse> updatePwdByToken(@FieldMap Map<String, Object> params);

    /**
     * Same method name as the unlogin variant minus the suffix, but a different path: this one is
     * under userService.
     */
    @FormUrlEncoded
    @POST("/userCenter/userService/updatePwd")
    Flowable<BaseResponse> updatePwd(@FieldMap Map<String, Object> params);

    /**
     * An empty map is allowed and sends a form body with no fields; a null map is rejected by
     * Retrofit.
     */
    @FormUrlEncoded
    @POST("/userCenter/userService/getUserInfo")
    Flowable<UserInfoResponse> getUserInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/updateUserInfo")
    Flowable<BaseResponse> updateUserInfo(@FieldMap Map<String, Object> params);

    /**
     * A network failure or non-2xx status arrives as onError on the Flowable, not as a
     * BaseResponse, so callers need an error handler to see a failed test.
     */
    @FormUrlEncoded
    @POST("/userCenter/commonService/connectionTest")
    Flowable<BaseResponse> connectionTest(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/commonService/logAuthorize")
    Flowable<BaseResponse> logAuthorize(@FieldMap Map<String, Object> params);

    /**
     * Shares DeviceListResponse with deviceListWithSlaves, so one parser handles both lists.
     */
    @FormUrlEncoded
    @POST("/userCenter/deviceService/list")
    Flowable<DeviceListResponse> deviceList(@FieldMap Map<String, Object> params);

    /**
     * Same result type as deviceList; it differs only in the listWithSlaves path.
     */
    @FormUrlEncoded
    @POST("/userCenter/deviceService/listWithSlaves")
    Flowable<DeviceListResponse> deviceListWithSlaves(@FieldMap Map<String, Object> params);

    /**
     * Single-device control; deviceBatchControl below posts to batchControl with the same
     * BaseResponse result.
     */
    @FormUrlEncoded
    @POST("/userCenter/deviceService/deviceControl")
    Flowable<BaseResponse> deviceControl(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/deviceService/batchControl")
    Flowable<BaseResponse> deviceBatchControl(@FieldMap Map<String, Object> params);

    /**
     * The only device call here that parses a DeviceDetailResponse; the other device operations
     * above emit BaseResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/deviceService/getDeviceInfo")
    Flowable<DeviceDetailResponse> getDeviceInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/deviceService/reset")
    Flowable<BaseResponse> deviceReset(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/deviceService/startCommission")
    Flowable<BaseResponse> deviceStartCommission(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/deviceService/addDevice")
    Flowable<BaseResponse> deviceAdd(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/deviceService/delete")
    Flowable<BaseResponse> deviceDelete(@FieldMap Map<String, Object> params);

    /**
     * Posted under logService, not deviceService, although it is grouped with the device calls.
     */
    @FormUrlEncoded
    @POST("/userCenter/logService/commandUploadDeviceLog")
    Flowable<BaseResponse> commandUploadDeviceLog(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/deviceService/reboot")
    Flowable<BaseResponse> deviceReboot(@FieldMap Map<String, Object> params);

    /**
     * Posts to the transparent path; the reply is only a BaseResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/deviceService/transparent")
    Flowable<BaseResponse> deviceTransparent(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/deviceService/addSlave")
    Flowable<BaseResponse> deviceAddSlave(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/deviceService/deleteSlave")
    Flowable<BaseResponse> deviceDeleteSlave(@FieldMap Map<String, Object> params);

    /**
     * The method name differs from the path: it posts to deviceService/uploadSlaveInfo, which is
     * the name to look for in server logs.
     */
    @FormUrlEncoded
    @POST("/userCenter/deviceService/uploadSlaveInfo")
    Flowable<BaseResponse> updateDeviceMsg(@FieldMap Map<String, Object> params);

    /**
     * Posts to listSlaves and parses a SlaveListResponse, a different type from the
     * DeviceListResponse of listWithSlaves.
     */
    @FormUrlEncoded
    @POST("/userCenter/deviceService/listSlaves")
    Flowable<SlaveListResponse> slaveListInDevice(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/areaService/getAreas")
    Flowable<AreaListResponse> getAreas(@FieldMap Map<String, Object> params);

    /**
     * Multipart: each map key becomes the part's form-data name and each RequestBody keeps its own
     * content type. Parts follow the map's iteration order, and null keys or values make Retrofit
     * throw.
     */
    @Multipart
    @POST("/userCenter/areaService/addArea")
    Flowable<AreaAddResponse> addArea(@PartMap Map<String, RequestBody> requestBodyMap);

    /**
     * Same multipart map contract as addArea, but the result parses into an AreaUpdateResponse.
     */
    @Multipart
    @POST("/userCenter/areaService/updateArea")
    Flowable<AreaUpdateResponse> updateArea(@PartMap Map<String, RequestBody> requestBodyMap);

    /**
     * The method name is shorter than the path, which is delAreaWithAllMsg.
     */
    @FormUrlEncoded
    @POST("/userCenter/areaService/delAreaWithAllMsg")
    Flowable<AreaDeleteResponse> delArea(@FieldMap Map<String, Object> params);

    /**
     * Batch counterpart of getDataModel; it parses into a list response type instead of a single
     * DataModelResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/deviceService/getBatchDataModel")
    Flowable<DataModelListResponse> getBatchDataModel(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/deviceService/getDataModel")
    Flowable<DataModelResponse> getDataModel(@FieldMap Map<String, Object> params);

    /**
     * Singular form: it parses one AreaResponse, while the plural path below yields an
     * AreaListResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/areaService/getAreaWithDevices")
    Flowable<AreaResponse> getAreaWithDevices(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/areaService/getAreasWithDevices")
    Flowable<AreaListResponse> getAreasWithDevices(@FieldMap Map<String, Object> params);

    /**
     * Under areaService; unbindDevice below posts to the matching unbind path, and both emit
     * BaseResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/areaService/bindDevice")
    Flowable<BaseResponse> bindDevice(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/areaService/unbindDevice")
    Flowable<BaseResponse> unbindDevice(@FieldMap Map<String, Object> params);

    /**
     * Scene and timer listings use separate services and separate list response types.
     */
    @FormUrlEncoded
    @POST("/userCenter/sceneService/getScenes")
    Flowable<SceneListResponse> getScenes(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/timerService/getTimers")
    Flowable<TimerListResponse> getTimers(@FieldMap Map<String, Object> params);

    /**
     * The method name drops part of the path: it posts to getSceneWithTimers and parses a
     * SceneDetailResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/sceneService/getSceneWithTimers")
    Flowable<SceneDetailResponse> getScene(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/timerService/getTimer")
    Flowable<TimerResponse> getTimer(@FieldMap Map<String, Object> params);

    /**
     * Scene creation has two multipart endpoints; this one and addSceneWithDevicesAndTimers both
     * emit a SceneAddResponse.
     */
    @Multipart
    @POST("/userCenter/sceneService/addScene")
    Flowable<SceneAddResponse> addScene(@PartMap Map<String, RequestBody> requestBodyMap);

    @Multipart
    @POST("/userCenter/sceneService/addSceneWithDevicesAndTimers")
    Flowable<SceneAddResponse> addSceneWithDevicesAndTimers(@PartMap Map<String, RequestBody> requestBodyMap);

    /**
     * updScene and updSceneWithDevices share the SceneUpdateResponse type and the multipart map
     * contract.
     */
    @Multipart
    @POST("/userCenter/sceneService/updScene")
    Flowable<SceneUpdateResponse> updScene(@PartMap Map<String, RequestBody> requestBodyMap);

    @Multipart
    @POST("/userCenter/sceneService/updSceneWithDevices")
    Flowable<SceneUpdateResponse> updSceneWithDevices(@PartMap Map<String, RequestBody> requestBodyMap);

    @FormUrlEncoded
    @POST("/userCenter/sceneService/delScene")
    Flowable<SceneDeleteResponse> delScene(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/sceneService/triggerScene")
    Flowable<BaseResponse> triggerScene(@FieldMap Map<String, Object> params);

    /**
     * Add, update and delete timer all parse a TimerBaseResponse, while changeTimerStatus and
     * stopTimer emit BaseResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/timerService/addTimer")
    Flowable<TimerBaseResponse> addTimer(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/timerService/updateTimer")
    Flowable<TimerBaseResponse> updateTimer(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/timerService/delTimer")
    Flowable<TimerBaseResponse> delTimer(@FieldMap Map<String, Object> params);

    /**
     * Form-encoded, unlike addScene and updScene, which are multipart.
     */
    @FormUrlEncoded
    @POST("/userCenter/sceneService/configScene")
    Flowable<SceneConfigResponse> configScene(@FieldMap Map<String, Object> params);

    /**
     * MsgListResponse is imported from the data package rather than data.response, unlike the
     * other response types.
     */
    @FormUrlEncoded
    @POST("/userCenter/msgService/getUserMsgs")
    Flowable<MsgListResponse> getUserMsgs(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/timerService/changeTimerStatus")
    Flowable<BaseResponse> changeTimerStatus(@FieldMap Map<String, Object> params);

    /**
     * Posted under deviceService; the reply is only a BaseResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/deviceService/deviceVersionUpdate")
    Flowable<BaseResponse> deviceVersionUpdate(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/timerService/stopTimer")
    Flowable<BaseResponse> stopTimer(@FieldMap Map<String, Object> params);

    /**
     * Device info updates go multipart, while the other device calls are form-encoded.
     */
    @Multipart
    @POST("/userCenter/deviceService/updateInfo")
    Flowable<DeviceUpdateResponse> deviceUpdate(@PartMap Map<String, RequestBody> requestBodyMap);

    /**
     * Parses an AppVersionResponse; it posts under commonService alongside connectionTest.
     */
    @FormUrlEncoded
    @POST("/userCenter/commonService/recentVersion")
    Flowable<AppVersionResponse> recentVersion(@FieldMap Map<String, Object> params);

    /**
     * Multipart upload under logService, separate from the form-encoded commandUploadDeviceLog.
     */
    @Multipart
    @POST("/userCenter/logService/uploadLog")
    Flowable<BaseResponse> logUpload(@PartMap Map<String, RequestBody> requestBodyMap);

    /**
     * Transfer calls: this one parses a TransferCodeResponse; getTransferCodeInfo parses a
     * TransferResponse; startTransfer and confirmTransfer emit BaseResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/userService/getConfigTransferCode")
    Flowable<TransferCodeResponse> getConfigTransferCode(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/getTransferCodeInfo")
    Flowable<TransferResponse> getTransferCodeInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/startTransfer")
    Flowable<BaseResponse> startTransfer(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/confirmTransfer")
    Flowable<BaseResponse> confirmTransfer(@FieldMap Map<String, Object> params);

    /**
     * The method name differs from the path, which is startAuthority; it parses a
     * ShareCodeResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/userService/startAuthority")
    Flowable<ShareCodeResponse> startShareAuthority(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/getShareCodeInfo")
    Flowable<ShareInfoResponse> getShareCodeInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/confirmAuthority")
    Flowable<BaseResponse> confirmAuthority(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/cancelAuthority")
    Flowable<BaseResponse> cancelAuthority(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/getAuthorizes")
    Flowable<GetAuthorizesResponse> getAuthorizes(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/userFeedback")
    Flowable<BaseResponse> userFeedback(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/getAuthorized")
    Flowable<GetAuthorizedResponse> getAuthorized(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/getDestUserInTransfer")
    Flowable<DestUserResponse> getDestUserInTransfer(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/getAuthorityStatus")
    Flowable<ShareStateResponse> getAuthorityStatus(@FieldMap Map<String, Object> params);

    /**
     * No response class: the body is handed to the converter as a LinkedHashMap<String, Object>,
     * which keeps key order, so callers read fields by name.
     */
    @FormUrlEncoded
    @POST("/userCenter/deviceService/getCloudStorage")
    Flowable<LinkedHashMap<String, Object>> getCloudStorage(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/getTransferResult")
    Flowable<TransResultResponse> getTransferResult(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/getSubscription")
    Flowable<SubscriptionResponse> getSubscription(@FieldMap Map<String, Object> params);

    /**
     * Pairs with getSubscription above, which parses a SubscriptionResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/userService/subscribe")
    Flowable<BaseResponse> subscribe(@FieldMap Map<String, Object> params);

    //FEE-BACK
    @Multipart
    @POST("/userCenter/msgService/addFeedback")
    Flowable<FeedBackAddResponse> addFeedback(@PartMap Map<String, RequestBody> requestBodyMap, @Part List<MultipartBody.Part> partList);

    @Multipart
    @POST("/userCenter/msgService/addFeedbackUnlogin")
    Flowable<FeedBackAddResponse> addFeedbackUnlogin(@PartMap Map<String, RequestBody> requestBodyMap, @Part List<MultipartBody.Part> parts);

    /**
     * getFeedbacks parses a list type and getFeedbackInfo a single-feedback type.
     */
    @FormUrlEncoded
    @POST("/userCenter/msgService/getFeedbacks")
    Flowable<FeedbackListResponse> getFeedbacks(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/msgService/getFeedbackInfo")
    Flowable<FeedBackInfoResponse> getFeedbackInfo(@FieldMap Map<String, Object> params);

    /**
     * The method name differs from the path, which is presignAtt; it parses a FeedbackUrlResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/msgService/presignAtt")
    Flowable<FeedbackUrlResponse> getFeedbackUrl(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/msgService/closeFeedback")
    Flowable<BaseResponse> closeFeedback(@FieldMap Map<String, Object> params);

    /**
     * Same map-then-list multipart layout as addFeedback, but only BaseResponse is parsed.
     */
    @Multipart
    @POST("/userCenter/msgService/addFeedbackRecord")
    Flowable<BaseResponse> addFeedbackRecord(@PartMap Map<String, RequestBody> requestBodyMap, @Part List<MultipartBody.Part> partList);

    @FormUrlEncoded
    @POST("/userCenter/msgService/setReaded")
    Flowable<BaseResponse> setReaded(@FieldMap Map<String, Object> params);

    /**
     * The only message call that parses a MsgStateResponse; setReaded above emits BaseResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/msgService/hasMsgToRead")
    Flowable<MsgStateResponse> hasMsgToRead(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/configAuth")
    Flowable<BaseResponse> configAuth(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/commonService/sendSms")
    Flowable<BaseResponse> sendSms(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/commonService/checkSms")
    Flowable<BaseResponse> checkSms(@FieldMap Map<String, Object> params);

    /**
     * Unlike checkSms, this unlogin variant parses an SmsResetPwdResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/commonService/unlogin/checkSmsResetPwd")
    Flowable<SmsResetPwdResponse> checkSmsResetPwd(@FieldMap Map<String, Object> params);

    /**
     * getPushConfig parses a PushConfigResponse; updatePushConfig returns BaseResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/userService/getPushConfig")
    Flowable<PushConfigResponse> getPushConfig(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/updatePushConfig")
    Flowable<BaseResponse> updatePushConfig(@FieldMap Map<String, Object> params);

    @Multipart
    @POST("/userCenter/userService/uploadLogo")
    Flowable<LogoResponse> uploadLogo(@PartMap Map<String, RequestBody> requestBodyMap);

    /**
     * acceptAuthority and shareAuthority emit BaseResponse, unlike startShareAuthority, which
     * parses a share code response.
     */
    @FormUrlEncoded
    @POST("/userCenter/userService/acceptAuthority")
    Flowable<BaseResponse> acceptAuthority(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/userService/shareAuthority")
    Flowable<BaseResponse> shareAuthority(@FieldMap Map<String, Object> params);

    //reset pwd by backup

    @FormUrlEncoded
    @POST("/userCenter/commonService/unlogin/applyRestPwd")
    Flowable<BaseResponse> applyRestPwd(@FieldMap Map<String, Object> params);

    /**
     * The method name differs from the path, which is resetCheckByBackupCode; it parses a
     * ResetPwdResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/commonService/unlogin/resetCheckByBackupCode")
    Flowable<ResetPwdResponse> resetPwdCheckCode(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("https://{url}/oauthCenter/aftermarketService/getAllCasesByUser")
    Flowable<CasesResponse> getAllCasesByUser(@Path("url") String url, @Header("accessToken") String header, @FieldMap Map<String, Object> params);

    /**
     * Same host and header pattern as getAllCasesByUser; it parses a StaffCodeResponse.
     */
    @FormUrlEncoded
    @POST("https://{url}/oauthCenter/aftermarketService/generateCode")
    Flowable<StaffCodeResponse> generateCode(@Path("url") String url, @Header("accessToken") String header, @FieldMap Map<String, Object> params);

    /**
     * Same path-and-header contract; only BaseResponse is parsed.
     */
    @FormUrlEncoded
    @POST("https://{url}/oauthCenter/aftermarketService/authorize")
    Flowable<BaseResponse> authorize(@Path("url") String url, @Header("accessToken") String header, @FieldMap Map<String, Object> params);

    /**
     * Same host and header pattern; it parses a StaffResponse.
     */
    @FormUrlEncoded
    @POST("https://{url}/oauthCenter/aftermarketService/checkCode")
    Flowable<StaffResponse> checkCode(@Path("url") String url, @Header("accessToken") String header, @FieldMap Map<String, Object> params);

    /**
     * closeCasesByUser and hideCasesByUser share this pattern and emit BaseResponse.
     */
    @FormUrlEncoded
    @POST("https://{url}/oauthCenter/aftermarketService/closeCasesByUser")
    Flowable<BaseResponse> closeCasesByUser(@Path("url") String url, @Header("accessToken") String header, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("https://{url}/oauthCenter/aftermarketService/hideCasesByUser")
    Flowable<BaseResponse> hideCasesByUser(@Path("url") String url, @Header("accessToken") String header, @FieldMap Map<String, Object> params);

    /**
     * Posts to the caller-given host under oauthService with no accessToken header; only the path
     * and form fields are sent.
     */
    @FormUrlEncoded
    @POST("https://{url}/oauthCenter/oauthService/getAmazonSkillStatus")
    Flowable<AmazonResponse> getAmazonSkillStatusResponse(@Path("url") String url, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("https://{url}/oauthCenter/oauthService/disableAmazonSkill")
    Flowable<BaseResponse> disableAmazonSkillResponse(@Path("url") String url, @FieldMap Map<String, Object> params);

    /**
     * Same no-header absolute pattern; it parses a CodeResponse.
     */
    @FormUrlEncoded
    @POST("https://{url}/oauthCenter/oauthService/generateCode4AlexaApp2App")
    Flowable<CodeResponse> getAmazonSkillCode(@Path("url") String url, @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("https://{url}/oauthCenter/oauthService/bindAmazonSkill")
    Flowable<AmazonResponse> bindAmazonResponse(@Path("url") String url, @FieldMap Map<String, Object> params);

    /**
     * setScenePanel and getScenePanel sit under reactService; the getter parses a KeyResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/reactService/setScenePanel")
    Flowable<BaseResponse> addScenePanelResponse(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/userCenter/reactService/getScenePanel")
    Flowable<KeyResponse> getScenePanelResponse(@FieldMap Map<String, Object> params);

    @POST("/userCenter/commonService/uploadImg")
    @Multipart
    Flowable<LogoResponse> uploadImg(@PartMap Map<String, RequestBody> requestBodyMap);

    //registByName
    @FormUrlEncoded
    @POST("/userCenter/regist/byName")
    Flowable<BackupCodeResponse> registByName(@FieldMap Map<String, Object> params);

    //gdpr
    @FormUrlEncoded
    @POST(" /userCenter/regist/getPolicy")
    Flowable<GdprPolicyResponse> getPolicy(@FieldMap Map<String, Object> params);
    /**
     * Parses a GdprInfoResponse; gdprAuthorizeSet below emits BaseResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/gdprService/getGdprInfo")
    Flowable<GdprInfoResponse> getGdprInfo(@FieldMap Map<String, Object> params);
    @FormUrlEncoded
    @POST("/userCenter/gdprService/gdprAuthorizeSet")
    Flowable<BaseResponse> gdprAuthorizeSet(@FieldMap Map<String, Object> params);
    @FormUrlEncoded
    @POST(" /userCenter/gdprService/accountDel")
    Flowable<BaseResponse> accountDel(@FieldMap Map<String, Object> params);


    /**
     * Registration-code email calls: this send and checkRegistCodeEmail both emit BaseResponse,
     * while accountExist parses an AccountExistResponse.
     */
    @FormUrlEncoded
    @POST("/userCenter/regist/sendRegistCodeEmail")
    Flowable<BaseResponse> sendRegistCodeEmail(@FieldMap Map<String, Object> params);

    //checkRegist CodeEmail
    @FormUrlEncoded
    @POST("/userCenter/regist/checkCode")
    Flowable<BaseResponse> checkRegistCodeEmail(@FieldMap Map<String, Object> params);

    //AccountExist
    @FormUrlEncoded
    @POST("/userCenter/regist/accountExist")
    Flowable<AccountExistResponse> accountExist(@FieldMap Map<String, Object> params);
}
