package com.solmeno.id3.sdk.data;

/**
 * Access-point provisioning request: the router to join, the user's token and the device key.
 * Field names are the JSON keys the device reads (WIFI and KEY are upper case).
 */
public class LanApRequest extends LanData {
    public String userAccessToken;
    public String KEY;//设备通信密钥，16位
    public Wifi WIFI;
    public ClientMsg clientMsg;
    public String deviceType;
    public String timeZone;
    public String domainName;//设备连接的云端域名
    public Integer netMode;//组网方式，未设置时不发送

    /** Router the device should join. */
    public static class Wifi {
        public String ssid;
        public String password;
    }

    /** Client type and, for two-way devices, their keys. */
    public static class ClientMsg {
        public int type;
        public String[] bothwayKey;
    }
}
