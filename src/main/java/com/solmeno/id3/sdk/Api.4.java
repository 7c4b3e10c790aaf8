package com.solmeno.id3.sdk;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.solmeno.id3.sdk.data.Amazon;
import com.solmeno.id3.sdk.data.Area;
import com.solmeno.id3.sdk.data.DataModel;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Scope;
import com.solmeno.id3.sdk.data.ShareState;
import com.solmeno.id3.sdk.data.StaffCase;
import com.solmeno.id3.sdk.data.StaffCode;
import com.solmeno.id3.sdk.data.Zone;
import com.solmeno.id3.sdk.data.gdpr.GdprPolicyType;
import com.solmeno.id3.sdk.data.response.AmazonResponse;
import com.solmeno.id3.sdk.data.response.AreaListResponse;
import com.solmeno.id3.sdk.data.response.BaseResponse;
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
import com.solmeno.id3.sdk.service.ApiException;
import com.solmeno.id3.sdk.service.ApiObservable;
import com.solmeno.id3.sdk.service.ApiService;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.solmeno.id3.sdk.utils.MD5;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

class Api {

    private ApiService mApiService;

    public ApiObservable<Boolean> deviceDelete(String accessToken, final String mac, String deviceType) {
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
                        DataManager.getInstance().deleteDevice(mac);
                        return true;
                    }
                }));
    }

    public ApiObservable<ArrayList<Device>> deviceListWithSlaves(String accessToken) {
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
                        if (deviceListResponse.isSuccess()) {
                            devices = deviceListResponse.getDevices();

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
                        if (null == devices) {
                            devices = new ArrayList<>();
                        }
                        return devices;
                    }
                }));
    }

    public ApiObservable<Boolean> deviceReboot(String accessToken, String mac, String deviceType) {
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
        ArrayMap<String, RequestBody> map = new ArrayMap<>();
        map.put("accessToken", RequestBody.create(null, accessToken));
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
        if (!TextUtils.isEmpty(deviceAlias)) {
            if (deviceAlias.length() > 32) {
                return new ApiObservable<Device>()
                        .observable(Flowable.<Device>error(ApiException.error("10101", null)));
            }
            map.put("deviceAlias", RequestBody.create(null, deviceAlias));
        }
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
                        Device device = DataManager.getInstance().getDevice(mac);
                        if (device == null) {
                            device = new Device();
                        }
                        device.setMac(mac);
                        device.setDeviceType(deviceType);
                        if (!TextUtils.isEmpty(deviceAlias)) {
                            device.setDeviceAlias(deviceAlias);
                        }
                        if (null != logo) {
                            device.setDeviceLogo(deviceUpdateResponse.getDeviceLogo());
                        }
                        DataManager.getInstance().saveDevice(device);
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
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        Iterator<GdprPolicyType> iterator = policyTypeBooleanMap.keySet().iterator();
        while (iterator.hasNext()){
            GdprPolicyType type = iterator.next();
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
        ArrayMap<String, Object> map = new ArrayMap<>();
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
                        DataManager.getInstance().setLan(false);
                        if (response.isSuccess()) {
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
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        map.put("resourceType", resourceType);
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
                        ArrayList<GetAuthorizedResponse.DestAccount> list = new ArrayList<>();
                        if (null != response.getDestAccounts()) {
                            list.addAll(response.getDestAccounts());
                        }
                        return list;
                    }
                }));
    }

    public ApiObservable<ArrayList<Area>> getAuthorizes(String accessToken, final int resourceType, final int accountType){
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
                        ArrayList<Area> list = new ArrayList<>();
                        if (null != response.getAreas()) {
                            list.addAll(response.getAreas());
                        }
                        return list;
                    }
                }));

    }

    public ApiObservable<ArrayList<DataModel>> getBatchDataModel(String accessToken){
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());

        ApiObservable<ArrayList<DataModel>> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new DataModelListResponse()) : mApiService.getBatchDataModel(map))
                .map(new Function<DataModelListResponse, ArrayList<DataModel>>() {
                    @Override
                    public ArrayList<DataModel> apply(DataModelListResponse response) {
                        if (response.isSuccess()) {
                            DataManager.getInstance().saveDataModelList(response.getModels());
                        }
                        return response.getModels();
                    }
                }));
    }

    public ApiObservable<LinkedHashMap<String, Object>> getCloudStorage(String accessToken, String mac, String deviceType, String attrName){
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        map.put("mac", mac);
        map.put("deviceType", deviceType);
        map.put("attrName", attrName);

        ApiObservable<LinkedHashMap<String, Object>> api = new ApiObservable<>();
        return api.observable(checkSuccess(mApiService == null ? apiServiceNotInit(new CloudStorageResponse()) : mApiService.getCloudStorage(map)
                .map(new Function<LinkedHashMap<String, Object>, CloudStorageResponse>() {
                    @Override
                    public CloudStorageResponse apply(LinkedHashMap<String, Object> map) {
                        CloudStorageResponse response = new CloudStorageResponse();
                        if (map == null) {
                            response.setRetCode("20009");
                        } else {
                            response.setRetCode(map.remove("retCode").toString());
                            response.setRetMsg(map.remove("retMsg").toString());
                            response.setDeviceCustomInfoMap(map);
                        }
                        return response;
                    }
                })).map(new Function<CloudStorageResponse, LinkedHashMap<String, Object>>() {
                    @Override
                    public LinkedHashMap<String, Object> apply(CloudStorageResponse response) {
                        return response.getDeviceCustomInfoMap()== null?
                                new LinkedHashMap<String, Object>() :
                                response.getDeviceCustomInfoMap();

                    }
                }));
    }

    public ApiObservable<String> getConfigTransferCode(String accessToken, int accountType, String areaCode, Scope scope){
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("accessToken", accessToken);
        map.put("msgId", generateMsgId());
        map.put("accountType", accountType);
        map.put("areaCode", areaCode);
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
}
