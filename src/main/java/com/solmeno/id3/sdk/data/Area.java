/*
 * Models one node in a tree of areas: its code, name, logo, level, devices, sharing flags and
 * coordinates, plus nested child areas. Two areas are the same area when their areaCode strings
 * match. toHome, toZone and toRoom project an area onto those three types, and the caller supplies
 * the parent code for zones and rooms. update refreshes an instance in place from a newer copy.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Area implements Serializable {
	
	private String areaCode;
	private Long expireTime;
	private String areaLogo;
	private int areaLevel;//区域级别
	private String areaName;
	private ArrayList<Device> devices;
	private int isShared;
	private String sharedBy;
	private int isDefault;
	private ArrayList<Area> childAreas;//子区域
	private double lat;//纬度
	private double lng;//经度
	/**
	 * Starts at -1 so that a value never set stays apart from 0 and 1. Home.isSharedByLocation
	 * tests for 0 and Device.isSharedByDevice tests for 1, so -1 reads as neither.
	 */
	private int resourceType = -1;

	private static final long serialVersionUID = 8458236783636454133L;
	
	public Area() {}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Area)){
			return false;
		}
		if(this == o){
			return true;
		}
		Area area = (Area)o;
		return areaCode != null && areaCode.equals(area.getAreaCode());
	}

	public String getAreaCode() {
		return areaCode;
	}

	public int getAreaLevel() {
		return areaLevel;
	}

	public String getAreaLogo() {
		return areaLogo;
	}

	public String getAreaName() {
		return areaName;
	}

	public ArrayList<Area> getChildAreas() {
		return childAreas;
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

	public int getResourceType() {
		return resourceType;
	}

	public String getSharedBy() {
		return sharedBy;
	}

	@Override
	public int hashCode() {
		return (null == areaCode ? 0 : areaCode.hashCode()) + 37;
	}



	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public void setAreaLevel(int areaLevel) {
		this.areaLevel = areaLevel;
	}

	public void setAreaLogo(String areaLogo) {
		this.areaLogo = areaLogo;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public void setChildAreas(ArrayList<Area> childAreas) {
		this.childAreas = childAreas;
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

	public void setResourceType(int resourceType) {
		this.resourceType = resourceType;
	}

	public void setSharedBy(String sharedBy) {
		this.sharedBy = sharedBy;
	}

	/**
	 * Passes code, name, logo, devices and the two sharing fields to a new Room, and records the
	 * given zone code as its parent. Level, child areas, coordinates, the default flag, expiry and
	 * resourceType are not carried over.
	 */
	public Room toRoom(String zoneCode){
		Room room = new Room();
		room.setCode(areaCode);
		room.setName(areaName);
		room.setLogo(areaLogo);
		room.setDevices(devices);
		room.setIsShared(isShared);
		room.setSharedBy(sharedBy);
		room.setZoneCode(zoneCode);
		return room;
	}
	
	/**
	 * Carries the same fields as toRoom plus isDefault, and takes the parent home's code instead
	 * of a zone code.
	 */
	public Zone toZone(String homeCode){
		Zone zone = new Zone();
		zone.setCode(areaCode);
		zone.setName(areaName);
		zone.setLogo(areaLogo);
		zone.setDevices(devices);
		zone.setIsShared(isShared);
		zone.setSharedBy(sharedBy);
		zone.setHomeCode(homeCode);
		zone.setIsDefault(isDefault);
		return zone;
	}
	
	/**
	 * The only projection that carries the coordinates, expireTime and resourceType. The home's
	 * own current flag is left at its default.
	 */
	public Home toHome(){
		Home home = new Home();
		home.setCode(areaCode);
		home.setName(areaName);
		home.setLogo(areaLogo);
		home.setDevices(devices);
		home.setIsShared(isShared);
		home.setSharedBy(sharedBy);
		home.setIsDefault(isDefault);
		home.setLat(lat);
		home.setLng(lng);
		
		home.setExpireTime(expireTime);
		home.setResourceType(resourceType);
		return home;
	}

	/**
	 * Copies every field except expireTime and resourceType, which keep their earlier values. So
	 * after update, a later toHome still reports the old expiry and resource type.
	 */
	public void update(Area area) {
		areaCode = area.getAreaCode();
		areaLogo = area.getAreaLogo();
		areaLevel = area.getAreaLevel();
		areaName = area.getAreaName();
		childAreas = area.getChildAreas();
		isShared = area.getIsShared();
		sharedBy = area.getSharedBy();
		devices = area.getDevices();
		isDefault = area.getIsDefault();
		lat = area.getLat();
		lng = area.getLng();
	}
	
}
