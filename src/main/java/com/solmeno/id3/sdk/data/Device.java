/*
 * Describes one device as read through Gson. The alternate names let slave-prefixed keys fill the
 * same fields as their device-prefixed forms. Devices are identified by mac. Battery percent, key
 * count and the two positions are not held in fields. They are looked up on each call by parsing
 * the deviceData JSON string in getCmd. update takes state from a fresh copy, while updateExtra
 * carries over only the two ordering values.
 */
package com.solmeno.id3.sdk.data;

import com.solmeno.id3.sdk.data.Cmd.CommonCmd;
import com.solmeno.id3.sdk.data.Cmd.DataCmd;
import com.solmeno.id3.sdk.data.Cmd.Factory;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

public class Device implements Serializable, Cloneable {
	/**
	 * Codes compared against mainType by isHost, isSubSet and isSingleItem. Any other mainType,
	 * including null, matches none of them.
	 */
	public static final String HOST = "0";
	public static final String SUBSET = "1";
	public static final String SINGLE_ITEM = "2";
	
	/**
	 * Used against two separate fields: status in isActive and deviceOnline in isOnline.
	 */
	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;

	/**
	 * On reading, Gson fills this field from either deviceAlias or slaveAlias. On writing, it
	 * always uses deviceAlias.
	 */
	@SerializedName(value="deviceAlias", alternate={"slaveAlias"})
	private String deviceAlias;
	@SerializedName(value="deviceType", alternate={"slaveType"})
	private String deviceType;
	private String deviceLogo;
	private String version;
	private int battery;
	private String modelCode;
	private String deviceSignCode;
	private String serialNo;
	private int status;
	private int deviceOnline;
	private int isShared;
	private String sharedBy;
	private String mainType;
	private String fwVersion;
	/**
	 * hasChildDevice treats a null list and an empty list alike.
	 */
	private ArrayList<Device> childs;
	private String intranet;
	private String ssid;
	private Key keylist;
	/**
	 * Starts at -1, so a device never given a value is not counted by isSharedByDevice, which
	 * tests for 1.
	 */
	private int resourceType = -1;
	private Long expireTime;
	
	private int order;
	private int orderInRoom;

	/**
	 * Starts non-null, so equals and hashCode have a value to compare even before setMac is
	 * called.
	 */
	@SerializedName(value="mac", alternate={"slaveMac"})
	private String mac = "";
	/** JsonObject to String **/
	private String deviceData;
	
	private int batteryPercent; 
	private int numberOfKeys;
	
	private static final long serialVersionUID = 5645395886768490332L;
	
	public Device() {
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Device)){
			return false;
		}
		if(this == o){
			return true;
		}
		Device device = (Device)o;
		return mac != null && mac.equals(device.getMac());
	}


	public int getBattery() {
		return battery;
	}

	/**
	 * Reads the value from the batteryPercent key in deviceData through getCmd, not from the
	 * batteryPercent field. The result is -1 when that key is absent or the JSON yields no map.
	 */
	public int getBatteryPercent() {
		DataCmd cmd = getCmd(CommonCmd.BATTERY_PERCENT.getCmdName());
		return cmd == null ? (int)-1 : (Integer) cmd.getData();
	}

	public ArrayList<Device> getChilds() {
		return childs;
	}

	/** Converts the deviceData to a LinkedHashMap<br>, and then get the data by name. **/
	public DataCmd getCmd(String name){
		LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) JSONUtils.fromJson(deviceData, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
		if(map != null){
			Set<Entry<String, Object>> set = map.entrySet();
			Iterator<Entry<String, Object>> iterator = set.iterator();
			while(iterator.hasNext()){
				Entry<String, Object> entry = iterator.next();
				if(name.equals(entry.getKey())){
					return Factory.createCmd(entry.getKey(), entry.getValue());
				}
			}
		}
		return null;
	}

	/**
	 * Same deviceData lookup as getBatteryPercent, using the currentPosition key. -1 means the key
	 * is missing.
	 */
	public int getCurrentPosition() {
		DataCmd cmd = getCmd(CommonCmd.CURRENT_POSITION.getCmdName());
		return cmd == null ? (int)-1 : (Integer) cmd.getData();
	}
	
	public String getDeviceAlias() {
		return deviceAlias;
	}

	public String getDeviceData() {
		return deviceData;
	}

	public String getDeviceLogo() {
		return deviceLogo;
	}

	public int getDeviceOnline() {
		return deviceOnline;
	}

	public String getDeviceSignCode() {
		return deviceSignCode;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public Long getExpireTime() {
		return expireTime;
	}

	public String getFwVersion() {
		return fwVersion;
	}

	public String getIntranet() {
		return intranet;
	}

	public int getIsShared() {
		return isShared;
	}

	/**
	 * Creates an empty Key on the first call and keeps it, so this getter never returns null.
	 */
	public Key getKeylist() {
		if (keylist == null) {
			keylist = new Key();
		}
		return keylist;
	}

	public String getMac() {
		return mac;
	}

	public String getMainType() {
		return mainType;
	}

	public String getModelCode() {
		return modelCode;
	}
	
	/**
	 * Reads the numberOfKeys key from deviceData, as getBatteryPercent does, and ignores the
	 * numberOfKeys field. -1 means the key is missing.
	 */
	public int getNumberOfKeys() {
		DataCmd cmd = getCmd(CommonCmd.NUMBERS_OF_KEYS.getCmdName());
		return cmd == null ? (int)-1 : (Integer) cmd.getData();
	}
	
	public int getOrder() {
		return order;
	}
	
	public int getOrderInRoom() {
		return orderInRoom;
	}
	
	public int getResourceType() {
		return resourceType;
	}
	
	public String getSerialNo() {
		return serialNo;
	}

	public String getSharedBy() {
		return sharedBy;
	}

	public String getSsid() {
		return ssid;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * Same lookup using the targetPosition key. -1 means the key is missing.
	 */
	public int getTargetPosition() {
		DataCmd cmd = getCmd(CommonCmd.TARGET_POSITION.getCmdName());
		return cmd == null ? (int)-1 : (Integer) cmd.getData();
	}

	public String getVersion() {
		return version;
	}
	
	public boolean hasChildDevice(){
		return childs != null && !childs.isEmpty();
	}

	@Override
	public int hashCode() {
		return (null == mac ? 0 : mac.hashCode()) + 37;
	}
	
	/**
	 * Checks status against ONLINE (1). This is independent of deviceOnline, which isOnline
	 * checks.
	 */
	public boolean isActive(){
		return status == ONLINE;
	}

	public boolean isHost() {
		return HOST.equals(mainType);
	}

	public boolean isOnline() {
		return deviceOnline == ONLINE;
	}
	
	/**
	 * True only for 1. Any other value, including the default 0, reads as not shared.
	 */
	public boolean isShared() {
		return isShared == 1;
	}

	public boolean isSharedByDevice() {
		return resourceType == 1;
	}

	public boolean isSingleItem() {
		return SINGLE_ITEM.equals(mainType);
	}
	
	public boolean isSubSet() {
		return SUBSET.equals(mainType);
	}
	
	public void setBattery(int battery) {
		this.battery = battery;
	}

	public void setBatteryPercent(int batteryPercent) {
		this.batteryPercent = batteryPercent;
	}

	public void setChilds(ArrayList<Device> childs) {
		this.childs = childs;
	}

	public void setDeviceAlias(String deviceAlias) {
		this.deviceAlias = deviceAlias;
	}
	
	public void setDeviceData(String deviceData) {
		this.deviceData = deviceData;
	}

	public void setDeviceLogo(String deviceLogo) {
		this.deviceLogo = deviceLogo;
	}

	public void setDeviceOnline(int deviceOnline) {
		this.deviceOnline = deviceOnline;
	}

	public void setDeviceSignCode(String deviceSignCode) {
		this.deviceSignCode = deviceSignCode;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setExpireTime(Long expireTime) {
		this.expireTime = expireTime;
	}

	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	public void setIntranet(String intranet) {
		this.intranet = intranet;
	}

	public void setIsShared(int isShared) {
		this.isShared = isShared;
	}

	public void setKeylist(Key keylist) {
		this.keylist = keylist;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setMainType(String mainType) {
		this.mainType = mainType;
	}

	public void setModelCode(String modelCode) {
		this.modelCode = modelCode;
	}
	
	public void setNumberOfKeys(int numberOfKeys) {
		this.numberOfKeys = numberOfKeys;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public void setOrderInRoom(int orderInRoom) {
		this.orderInRoom = orderInRoom;
	}

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}
	
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public void setSharedBy(String sharedBy) {
		this.sharedBy = sharedBy;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Copies every descriptive field, including mac, so the device's equality and hash can change.
	 * The lists and the Key are assigned by reference, so both devices then share them. Reading
	 * device.getKeylist() creates an empty Key on the source if it had none. order, orderInRoom
	 * and the batteryPercent and numberOfKeys fields are left untouched.
	 */
	public void update(Device device) {
		mac = device.getMac();
		deviceAlias = device.getDeviceAlias();
		deviceType = device.getDeviceType();
		deviceLogo = device.getDeviceLogo();
		version = device.getVersion();
		battery = device.getBattery();
		modelCode = device.getModelCode();
		deviceSignCode = device.getDeviceSignCode();
		serialNo = device.getSerialNo();
		status = device.getStatus();
		deviceOnline = device.getDeviceOnline();
		deviceData = device.getDeviceData();
		isShared = device.getIsShared();
		sharedBy = device.getSharedBy();
		mainType = device.getMainType();
		fwVersion = device.getFwVersion();
		childs = device.getChilds();
		intranet = device.getIntranet();
		ssid = device.getSsid();
		keylist = device.getKeylist();
		resourceType = device.getResourceType();
		expireTime = device.getExpireTime();
	}
	
	/** Copies the ordering data, which update() leaves untouched. **/
	public void updateExtra(Device device) {
		order = device.order;
		orderInRoom = device.orderInRoom;
	}
}
