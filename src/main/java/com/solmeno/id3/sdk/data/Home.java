/*
 * Represents one home: its code, name, logo, devices, sharing fields, coordinates, expiry and
 * resourceType, with identity by code. Area.toHome is one way to build it. A client-side isCurrent
 * flag sits apart from that data. update leaves it alone and only setCurrent or updateExtra
 * changes it.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Home implements Serializable {

	/**
	 * Starts as an empty string rather than null, so equals and hashCode work before setCode is
	 * called.
	 */
	private String code = "";
	private String logo;
	private String name;
	private ArrayList<Device> devices;
	private int isShared;
	private String sharedBy;
	private Long expireTime;
	private double lng;
	private double lat;
	private int isDefault;
	/**
	 * Starts at -1, so a home never given a value is not treated as shared by location, which
	 * isSharedByLocation tests as 0.
	 */
	private int resourceType = -1;
	
	/**
	 * Set only through setCurrent and updateExtra. Neither Area.toHome nor update writes it.
	 */
	private boolean isCurrent;
	
	private static final long serialVersionUID = 8458236783636454133L;
	
	public Home() {}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Home)){
			return false;
		}
		if(this == o){
			return true;
		}
		Home home = (Home)o;
		return code != null && code.equals(home.getCode());
	}

	public String getCode() {
		return code;
	}

	public ArrayList<Device> getDevices() {
		return devices;
	}

	public Long getExpireTime() {
		return expireTime;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public int getIsShared() {
		return isShared;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getLogo() {
		return logo;
	}

	public String getName() {
		return name;
	}

	public int getResourceType() {
		return resourceType;
	}

	public String getSharedBy() {
		return sharedBy;
	}

	@Override
	public int hashCode() {
		return (null == code ? 0 : code.hashCode()) + 37;
	}
	
	public boolean isCurrent() {
		return isCurrent;
	}

	/**
	 * True only when isDefault is exactly 1.
	 */
	public boolean isDefault(){
		return 1 == isDefault;
	}
	
	public boolean isShared() {
		return isShared == 1;
	}
	
	/**
	 * True only for resourceType 0, so the default of -1 gives false.
	 */
	public boolean isSharedByLocation() {
		return resourceType == 0;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}
	
	public void setDevices(ArrayList<Device> devices) {
		this.devices = devices;
	}
	
	public void setExpireTime(Long expireTime) {
		this.expireTime = expireTime;
	}
	
	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}
	
	public void setIsShared(int isShared) {
		this.isShared = isShared;
	}
	
	public void setLat(double lat) {
		this.lat = lat;
	}
	
	public void setLng(double lng) {
		this.lng = lng;
	}
	
	public void setLogo(String logo) {
		this.logo = logo;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}
	
	public void setSharedBy(String sharedBy) {
		this.sharedBy = sharedBy;
	}
	
	/**
	 * Copies every field except isCurrent. The devices list is assigned by reference, so both
	 * homes share one list afterwards. sharedBy and isDefault are read directly from the fields,
	 * which gives the same values as their getters.
	 */
	public void update(Home home) {
		code = home.getCode();
		logo = home.getLogo();
		name = home.getName();
		devices =  home.getDevices();
		isShared = home.getIsShared();
		sharedBy = home.sharedBy;
		isDefault = home.isDefault; 
		lat = home.getLat();
		lng = home.getLng();
		
		expireTime = home.getExpireTime();
		resourceType = home.getResourceType();
	}
	
	/** Copies the current-home flag, which update() leaves untouched. **/
	public void updateExtra(Home home) {
		isCurrent = home.isCurrent();
	}

}
