package com.solmeno.id3.sdk;

import java.io.File;

/**
 * SDK配置,使用静态变量
 */

public class SDKConfig {
    //HTTP域名,主要用于HTTP请求
    public static String API_URL = "http://api.example:8091";
    public static String API_HTTPS_URL = "https://api.example:8443";
    /**
     * 手机 APP_CODE,在使用HTTP接口前必须配置后端提供的code
     */
    public static String APP_CODE = "YOUR_APP_CODE";
    /**
     * 是否使用SSL
     */
    public static boolean HTTP_SSL_ENABLE = false;
    //http端口
    public static final int HTTP_PORT = 8091;
    //https端口
    public static final int HTTPS_PORT = 8443;
    //是否使用SSL加密,在不使用SSL加密的情况下,不需要设置证书
    public static boolean MQ_SSL_ENABLE = true;
    public static boolean MQ_SSL_SERVER_AUTH_ENABLE = false;
    /**
     * MQTT域名
     */
    public static String MQ_URI = "api.example:3010";
    public static String MQ_URI_SSL = "api.example:3443";
    /**
     * MQ SSL端口
     */
    public static final int MQ_SSL_PORT = 3443;
    public static final int MQ_PORT = 3010;

    public static int MQ_TCP_PORT = MQ_PORT;
    /**
     * id3 http服务器端口
     */
    public static int API_TCP_PORT = HTTP_PORT;
    /**
     * Device key
     */
    public static String DEVICE_KEY = null;

    /**
     * Address that replaces the fixed LAN addresses (broadcast, hub access point, multicast group); null keeps them
     */
    public static String LAN_HOST = null;

    /**
     * Whether the cloud certificate key is protected by a keystore
     */
    public static boolean CLOUD_CERTIFICATE_KEYSTORE_PROTECTED = true;

    public static String DOMAIN = "api.example";

    public static String DOMAIN_DEVICE = "iot.example";

    public static String clientId = "ID3MQClient";

    public static String imageUrl(String imageName) {
        if (imageName == null) {
            return imageName;
        }
        if (!imageName.startsWith("http:") && !imageName.startsWith("https:")) {
            String path = File.separator;
            if (imageName.startsWith(path)) {
                imageName = API_URL + imageName;
            } else {
                imageName = API_URL + File.separator + imageName;
            }
        }
        return imageName;
    }
}
