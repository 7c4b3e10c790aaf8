/*
 * Describes an area within a home: its code, name, logo, sharing and default flags, order and
 * device list. Equality and hashing use only the code, so two instances with the same code count
 * as the same zone. update refreshes the content fields from another zone, while updateExtra
 * copies just the order.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 区域
 *
 */
public class Zone implements Serializable {
    private static final long serialVersionUID = 8458236783636454133L;

    /**
     * Because the default is an empty string rather than null, equals works on a zone with no
     * code; two zones that both keep the default compare equal.
     */
    private String code = "";//区域号
    private String homeCode;//关联家庭号
    private String logo;//区域logo
    private String name;//区域名称
    private int isShared;//是否被共享
    private int isDefault;//默认区域标识。0--由用户创建的区域，1--系统创建的默认区域
    private int order;//区域排序号，由服务器赋值，用户无需传值
    private String sharedBy;//被共享模式时，填入共享来源的手机号
    private ArrayList<Device> devices;//区域设备列表

    public Zone() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Zone)) {
            return false;
        }

        if (this == o) {
            return true;
        }

        Zone zone = (Zone) o;
        return null != code && code.equals(zone.getCode());
    }

    public String getCode() {
        return code;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public String getHomeCode() {
        return homeCode;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public int getIsShared() {
        return isShared;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getSharedBy() {
        return sharedBy;
    }

    @Override
    public int hashCode() {
        // Hashes only code, to match equals; a null code hashes to 37.
        return (null == code ? 0 : code.hashCode()) + 37;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDevices(ArrayList<Device> devices) {
        this.devices = devices;
    }

    public void setHomeCode(String homeCode) {
        this.homeCode = homeCode;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public void setIsShared(int isShared) {
        this.isShared = isShared;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSharedBy(String sharedBy) {
        this.sharedBy = sharedBy;
    }

    /**
     * Copies every field except homeCode and order; the devices list is assigned by reference, so
     * both zones then share one list and a change to it shows in both.
     */
    public void update(Zone zone) {
        this.code = zone.getCode();//区域号
        this.logo = zone.getLogo();//区域logo
        this.name = zone.getName();//区域名称
        this.devices = zone.getDevices();

        this.isShared = zone.getIsShared();//是否被共享
        this.sharedBy = zone.sharedBy;
        this.isDefault = zone.isDefault;
    }


    /**
     * Copies only the order number, which update leaves alone.
     */
    public void updateExtra(Zone zone) {
        this.order = zone.order;
    }
}
