/*
 * Models a room: its code, zone, name, logo, sharing state, server order and device list. equals
 * and hashCode use only code, so hashed sets and maps find rooms by code alone. update and
 * updateExtra split a refresh of a held room into everything but order, and order alone, so
 * details and ordering can be merged from different replies.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 房间. Identity is code alone (equals/hashCode), as for Zone and Home.
 */
public class Room implements Serializable {
    private static final long serialVersionUID = -2718304537260815593L;

    /**
     * Starts as an empty string rather than null, though setCode can still store null.
     */
    private String code = "";//房间号
    private String zoneCode;//所属区域号
    private String name;//房间名称
    private String logo;//房间图标编号
    private int isShared;//是否被共享
    private String sharedBy;//共享来源账号
    private int order;//排序号，由服务器赋值
    private ArrayList<Device> devices;//房间设备列表

    public Room() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Room)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        Room room = (Room) o;
        // Two distinct rooms with null codes are unequal, while a room still equals itself through
        // the identity check above.
        return code != null && code.equals(room.getCode());
    }

    @Override
    public int hashCode() {
        // Adds 37 to the code's hash, so code "a" gives 97 + 37 = 134, and a null code gives 37.
        return (null == code ? 0 : code.hashCode()) + 37;
    }

    public String getCode() {
        return code;
    }

    public ArrayList<Device> getDevices() {
        return devices;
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

    public String getZoneCode() {
        return zoneCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDevices(ArrayList<Device> devices) {
        this.devices = devices;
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

    public void setZoneCode(String zoneCode) {
        this.zoneCode = zoneCode;
    }

    /**
     * Copies every field except order; the devices list is shared, not copied.
     */
    public void update(Room room) {
        // The code is copied too, so equals and hashCode change with it; a room held in a hashed
        // set must be taken out before this call and put back after.
        this.code = room.getCode();
        this.zoneCode = room.getZoneCode();
        this.name = room.getName();
        this.logo = room.getLogo();
        this.isShared = room.getIsShared();
        this.sharedBy = room.getSharedBy();
        this.devices = room.getDevices();
    }

    /**
     * Takes only the order, which update leaves alone.
     */
    public void updateExtra(Room room) {
        this.order = room.order;
    }
}
