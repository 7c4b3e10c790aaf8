/*
 * Maps the active network that ConnectivityManager reports to a NetType. The result is NONE when
 * there is no service, no active network, or a network that is not connected. Otherwise it is
 * WIFI, MOBILE or ETHERNET by the network's type, and OTHER for any other type.
 */
package pl.solrora.ysh2.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The phone's current network connection.
 */
public class NetUtils {

    public enum NetType {
        WIFI, MOBILE, ETHERNET, OTHER, NONE
    }

    public static NetType getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetType.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetType.ETHERNET;
            default:
                return NetType.OTHER;
        }
    }
}
