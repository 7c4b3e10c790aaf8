package com.solmeno.id3.sdk;

import android.bluetooth.le.ScanResult;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.mqttmsg.MqMsgMessage;
import com.solmeno.id3.sdk.service.ApiException;

import java.util.ArrayList;

public interface SDKListener {
    /**
     * MQTT服务连接状态变化
     *
     * @param connected true 为已连接,		false 为已断开
     */
    void didMqConnectionStateChanged(boolean connected);

    /**
     * 蓝牙连接状态变化
     *
     * @param connected true 为已连接	, false	为未连接
     */
    void didBleConnectionStateChanged(boolean connected);

    /**
     * 接收到MQ消息
     *
     * @param msg 消息
     */
    void msgReceive(MqMsgMessage msg);

    /**
     * 设备上线
     *
     * @param mac        mac
     * @param deviceType 设备类型
     */
    void didDeviceOnline(String mac, String deviceType);

    /**
     * 设备离线
     *
     * @param mac        mac
     * @param deviceType 设备类型
     */
    void didDeviceOffline(String mac, String deviceType);

    /**
     * 设备更新 (含删除)
     *
     * @param mac
     * @param deviceType
     */
    void didDeviceUpdate(String mac, String deviceType);

    /**
     * 收到新的设备
     *
     * @param mac        mac
     * @param deviceType 设备类型
     * @param devices    新添加的设备
     */
    void didDeviceBind(String mac, String deviceType, ArrayList<Device> devices);

    /**
     * 子设备删除结果通知
     *
     * @param success    是否删除成功
     * @param e          第三方异常
     * @param mac        设备mac
     * @param deviceType 设备类型
     */
    void didChildDeviceDelete(boolean success, ApiException e, String mac, String deviceType);

    /**
     * 设备配对结果通知
     *
     * @param success    是否配对成功
     * @param mac        设备mac
     * @param deviceType 设备类型
     * @param d          设备
     */
    void didDevicePair(boolean success, ApiException e, String mac, String deviceType, Device d);

    /**
     * 设备ap配置结果
     *
     * @param success    是否配置成功
     * @param e          第三方异常
     * @param mac        设备mac
     * @param deviceType 设备类型
     */
    void didDeviceApConfigResult(boolean success, ApiException e, String mac, String deviceType);

    /**
     * 设备wifi配置结果
     *
     * @param success    是否设置成功
     * @param mac        设备mac
     * @param deviceType 设备类型
     */
    void didDeviceWifiSetResult(boolean success, ApiException e, String mac, String deviceType);

    /**
     * 设备版本更新结果通知
     *
     * @param success    是否更新成功
     * @param mac        设备mac
     * @param deviceType 设备类型
     */
    void didDeviceVersionUpdate(boolean success, ApiException e, String mac, String deviceType);

    /**
     * 设备版本更新进度通知
     *
     * @param e          第三方异常
     * @param mac        设备mac
     * @param deviceType 设备类型
     * @param progress   更新进度
     */
    void didDeviceVersionUpdateProgress(ApiException e, String mac, String deviceType, int progress);

    /**
     * 设备上报数据处理
     *
     * @param mac         mac
     * @param deviceType  设备类型
     * @param commandCmds 类型Cmd
     */
    void didDeviceDataReceive(String mac, String deviceType, ArrayList<Cmd.DataCmd<Object>> commandCmds);

    /**
     * 设备状态数据处理(命令响应)
     *
     * @param mac         mac
     * @param deviceType  设备类型
     * @param commandCmds 类型Cmd
     */
    void didDeviceStatusReceive(String mac, String deviceType, ArrayList<Cmd.DataCmd<Object>> commandCmds);

    /**
     * 设备更新消息
     *
     * @param mac        mac
     * @param deviceType 设备类型
     * @param msgId      消息ID
     * @param msg        消息内容
     */
    void didDeviceUpdateMsgReceive(String mac, String deviceType, String msgId, String msg);

    /**
     * 重新登录
     */
    void didNeedReLogin();

    /**
     * 返回蓝牙扫描结果
     *
     * @param result 扫描结果
     */
    void didBluetoothDeviceDataReceive(ScanResult result);

}
