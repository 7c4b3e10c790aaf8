/*
 * Carries the outcome of an action on a gateway: the gateway's mac and type, the action name, a
 * numeric result, and raw JSON text for the sub-device and the command result. getChildDevice,
 * getErrorCode and getDeviceVersion each parse deviceMsg again on every call. When the text is
 * empty or not valid JSON they fall back to null, 0 or an empty string, and the parse error is
 * printed, not thrown.
 */
package com.solmeno.id3.sdk.data.mqttmsg;

import android.text.TextUtils;

import com.solmeno.id3.sdk.data.Device;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MqDeviceActionAckMessage implements Serializable {
    private static final long serialVersionUID = 5442189357593412305L;

    private String mac;//网关mac地址
    private String deviceType;//网关设备类型
    private String actionType;//执行的操作 “add”,“delete”， “query”, "recv"


    private int actionResult;//操作结果
    private String deviceMsg; // 子设备信息
    private String commandMsg; // 子设备执行结果

    public int getActionResult() {
        return actionResult;
    }

    public String getActionType() {
        return actionType;
    }

    /**
     * Builds a Device from only the slaveMac and deviceType keys; optString turns a missing key
     * into an empty string, not null.
     */
    public Device getChildDevice() {
        if (!TextUtils.isEmpty(deviceMsg)) {
            try {
                Device deviceTemp = new Device();
                JSONObject jObject = new JSONObject(deviceMsg);
                deviceTemp.setMac(jObject.optString("slaveMac"));
                deviceTemp.setDeviceType(jObject.optString("deviceType"));

                return deviceTemp;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getCommandMsg() {
        return commandMsg;
    }

    public String getDeviceMsg() {
        return deviceMsg;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * The error code is read from the errCode key inside deviceMsg, not from its own field; optInt
     * gives 0 for a missing or non-numeric value, the same result as an empty or unparsable
     * message.
     */
    public int getErrorCode() {
        if (!TextUtils.isEmpty(deviceMsg)) {
            try {
                JSONObject jObject = new JSONObject(deviceMsg);
                return jObject.optInt("errCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public String getMac() {
        return mac;
    }

    public void setActionResult(int actionResult) {
        this.actionResult = actionResult;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setCommandMsg(String commandMsg) {
        this.commandMsg = commandMsg;
    }

    public void setDeviceMsg(String deviceMsg) {
        this.deviceMsg = deviceMsg;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
    /**
     * Reads the Version key, spelled with a capital V; a missing key and an unparsable message
     * both give an empty string.
     */
    public String getDeviceVersion() {
        if (!TextUtils.isEmpty(deviceMsg)) {
            try {
                JSONObject jObject = new JSONObject(deviceMsg);
                return jObject.optString("Version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
