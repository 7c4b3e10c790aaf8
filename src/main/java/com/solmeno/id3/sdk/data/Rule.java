/*
 * Associates a device snapshot (mac, type, alias, logo, online and status values) with a scene
 * code and a list of DataCmds. Rules are identified by mac. addCmd keeps at most one command per
 * name by relying on DataCmd's name-based equals, and getCmd finds a command by that name.
 */
package com.solmeno.id3.sdk.data;

import android.text.TextUtils;

import com.solmeno.id3.sdk.data.Cmd.DataCmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Rule implements Serializable {
	
	private int status;
	private String mac;
    private int deviceOnline;
    private String deviceType;
    private String deviceAlias;
    private String deviceLogo;
    private String sceneCode;
    /**
     * Created up front so addCmd and getCmd never meet a null list. getCmdList returns this same
     * list, so entries added through it skip addCmd's replacement step.
     */
    private ArrayList<DataCmd> cmdList = new ArrayList<DataCmd>();
    
    private static final long serialVersionUID = -6430936467636198918L;

    public Rule() {}
    
	/**
	 * indexOf compares with DataCmd.equals, which uses the name only. A command whose name already
	 * exists therefore replaces the old one at the same position. For example, [x=1, y=2] followed
	 * by addCmd(x=5) gives [x=5, y=2]. A command with a null name matches no other command and is
	 * appended.
	 */
	public void addCmd(DataCmd cmd) {
		int index = cmdList.indexOf(cmd);
		if(index == -1) {
			cmdList.add(cmd);
		} else {
			cmdList.set(index, cmd);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Rule)){
			return false;
		}
		if(this == o){
			return true;
		}
		Rule rule = (Rule)o;
		return mac != null && mac.equals(rule.getMac());
	}

	/**
	 * A null or empty name returns null at once. Otherwise the first command with that name in
	 * list order is returned. addCmd keeps that to a single candidate per name.
	 */
	public DataCmd getCmd(String name) {
		if(TextUtils.isEmpty(name)) {
			return null;
		}
		Iterator<DataCmd> iterator = cmdList.iterator();
		while(iterator.hasNext()){
			DataCmd cmd = iterator.next();
			if(name.equals(cmd.getName()))
				return cmd;
		}
		return null;
	}

	public ArrayList<DataCmd> getCmdList() {
		return cmdList;
	}

	public String getDeviceAlias() {
		return deviceAlias;
	}
	
	public String getDeviceLogo() {
		return deviceLogo;
	}

	public int getDeviceOnline() {
		return deviceOnline;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getMac() {
		return mac;
	}

	public String getSceneCode() {
		return sceneCode;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public int hashCode() {
		return (null == mac ? 0 : mac.hashCode()) + 37;
	}

	public void setDeviceAlias(String deviceAlias) {
		this.deviceAlias = deviceAlias;
	}

	public void setDeviceLogo(String deviceLogo) {
		this.deviceLogo = deviceLogo;
	}

	public void setDeviceOnline(int deviceOnline) {
		this.deviceOnline = deviceOnline;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setSceneCode(String sceneCode) {
		this.sceneCode = sceneCode;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
