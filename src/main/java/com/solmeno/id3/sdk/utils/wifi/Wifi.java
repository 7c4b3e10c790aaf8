/*
 * Reads the state of the phone's Wi-Fi link and joins access points through the WifiManager
 * configuration API. ConfigSec maps both scan results (capability text) and saved configurations
 * (key management bits) onto the same four security kinds, so getWifiConfiguration can pair a scan
 * with a saved entry. connectToNewNetwork builds a configuration from a scan result, adds it and
 * hands its new id to connectToConfiguredNetwork. scanningForSpecificSSID is asynchronous: it
 * registers a receiver on the application context before starting a scan and unregisters it once
 * it reports. Scan results hold SSIDs bare while configurations hold them quoted, which is what
 * quote and unquote bridge.
 */
package com.solmeno.id3.sdk.utils.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.solmeno.id3.sdk.utils.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

/**
 * Wi-Fi helpers: the current connection, scans and joining an access point.
 */
public class Wifi {

    /**
     * Called from the scan receiver's onReceive, after the receiver has been unregistered.
     */
    public interface SsidScanResult {
        /**
         * The scan result of the wanted SSID, or null when a single scan did not see it.
         */
        void onScanResult(ScanResult result);
    }

    /**
     * Security kinds of a network: "OPEN", "WEP", "PSK" or "EAP".
     */
    public static class ConfigSec {
        public static final String OPEN = "OPEN";
        public static final String WEP = "WEP";
        public static final String PSK = "PSK";
        public static final String EAP = "EAP";

        /**
         * The order of the checks matters: WEP first, then PSK or SAE (both reported as PSK), then
         * EAP. Example: "[WPA2-PSK-CCMP][ESS]" gives PSK, "[ESS]" gives OPEN, and null
         * capabilities also give OPEN.
         */
        public static String getScanResultSecurity(ScanResult result) {
            String cap = result.capabilities == null ? "" : result.capabilities;
            if (cap.contains(WEP)) {
                return WEP;
            } else if (cap.contains(PSK) || cap.contains("SAE")) {
                return PSK;
            } else if (cap.contains(EAP)) {
                return EAP;
            }
            return OPEN;
        }

        /**
         * A configuration counts as WEP only when it has a key in slot 0; with no WPA key
         * management bits and no such key it reads as OPEN.
         */
        static String getWifiConfigurationSecurity(WifiConfiguration config) {
            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                return PSK;
            } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                    || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                return EAP;
            } else if (config.wepKeys != null && config.wepKeys[0] != null) {
                return WEP;
            }
            return OPEN;
        }

        /**
         * A null security kind reads as not open.
         */
        public static boolean isOpenNetwork(String security) {
            return OPEN.equals(security);
        }
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * ConnectivityManager.TYPE_* of the active network, -1 when there is none.
     */
    public static int getCurrentNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is only connecting, not connected, also gives -1.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    public static boolean getWifiConnected(Context context) {
        return getCurrentNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The SSID of the current Wi-Fi connection without quotes, or null when unknown.
     */
    public static String getCurrentWifiSSID(Context context) {
        WifiManager manager = wifiManager(context);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        // The platform reports UNKNOWN_SSID when it has no SSID to give, which is mapped to null
        // here.
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        // The platform returns a UTF-8 SSID in quotes; unquote strips them, so the result matches
        // ScanResult.SSID.
        return unquote(info.getSSID());
    }

    /**
     * The IPv4 address of the Wi-Fi interface, or null when there is none.
     */
    public static InetAddress getWifiIpAddress(Context context) {
        NetworkInterface wlan = Utils.getWiFiNetworkInterface();
        if (wlan == null) {
            return null;
        }
        // The first IPv4 address wins; IPv6 addresses on the interface are skipped.
        Enumeration<InetAddress> addresses = wlan.getInetAddresses();
        while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            if (address instanceof Inet4Address) {
                return address;
            }
        }
        return null;
    }

    /**
     * Whether the current Wi-Fi connection is on the 5 GHz band.
     */
    public static boolean is5GWiFi(Context context) {
        WifiManager manager = wifiManager(context);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        // The frequency is in MHz; without a WifiManager or connection info the answer is false.
        return info != null && is5GHz(info.getFrequency());
    }

    /**
     * Whether the last scan sees this SSID on 5 GHz only.
     */
    public static boolean is5GWiFi(Context context, String ssid) {
        WifiManager manager = wifiManager(context);
        if (manager == null || ssid == null) {
            return false;
        }
        boolean found5G = false;
        // Example: an SSID seen at 2437 and 5180 MHz gives false, one seen only at 5180 gives
        // true, and one absent from the scan gives false.
        for (ScanResult result : manager.getScanResults()) {
            if (ssid.equals(result.SSID)) {
                if (!is5GHz(result.frequency)) {
                    return false;
                }
                found5G = true;
            }
        }
        return found5G;
    }

    private static boolean is5GHz(int frequency) {
        // Open bounds: 5180 gives true, while 2412 and exactly 5900 give false.
        return frequency > 4900 && frequency < 5900;
    }

    /**
     * Starts a scan and reports the result for the SSID. With once, the first scan ends the
     * search (null when not seen); otherwise scanning results are watched until the SSID shows.
     */
    public static void scanningForSpecificSSID(final Context context, WifiManager manager, final String ssid,
                                               final boolean once, final SsidScanResult callback) {
        // The receiver is registered and unregistered on the same application context, so it does
        // not depend on the caller's context staying alive.
        final Context appContext = context.getApplicationContext();
        final WifiManager wifiManager = manager;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ScanResult found = null;
                // The first exact, case-sensitive match on the bare SSID is taken.
                for (ScanResult result : wifiManager.getScanResults()) {
                    if (ssid.equals(result.SSID)) {
                        found = result;
                        break;
                    }
                }
                // Without once, a broadcast that does not list the SSID leaves the receiver
                // registered, waiting for a later scan result broadcast.
                if (found != null || once) {
                    appContext.unregisterReceiver(this);
                    callback.onScanResult(found);
                }
            }
        };
        // Registered before startScan so the results broadcast of this very scan cannot arrive
        // unheard; any other scan's results broadcast also triggers it.
        appContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    /**
     * The saved configuration of the scanned network with the same security, or null.
     */
    public static WifiConfiguration getWifiConfiguration(WifiManager manager, ScanResult result, String security) {
        // A null list is treated as no saved networks.
        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        // Saved configurations hold the SSID in quotes, so the scanned name is quoted before
        // comparing.
        String quoted = quote(result.SSID);
        for (WifiConfiguration config : configs) {
            // The same SSID saved with another security kind does not match: a saved PSK entry for
            // a network now scanned as OPEN gives null.
            if (quoted.equals(config.SSID) && security.equals(ConfigSec.getWifiConfigurationSecurity(config))) {
                return config;
            }
        }
        return null;
    }

    /**
     * Saves a configuration for the scanned network and joins it. Of the saved open networks, at
     * most numOpenNetworksKept are kept: older ones are removed first.
     */
    public static boolean connectToNewNetwork(Context context, WifiManager manager, ScanResult result,
                                              String password, int numOpenNetworksKept) {
        // Only PSK, WEP and OPEN are built; an EAP network falls through to return false without
        // adding anything.
        String security = ConfigSec.getScanResultSecurity(result);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(result.SSID);
        // Setting the BSSID ties the configuration to the scanned access point.
        config.BSSID = result.BSSID;
        if (ConfigSec.PSK.equals(security)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // Quoting marks the password as an ASCII passphrase rather than a raw hex key.
            config.preSharedKey = quote(password);
        } else if (ConfigSec.WEP.equals(security)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // The WEP key also goes in quoted, as ASCII text, in slot 0, and slot 0 is used for
            // sending.
            config.wepKeys[0] = quote(password);
            config.wepTxKeyIndex = 0;
        } else if (ConfigSec.OPEN.equals(security)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // One slot is left for the network about to be added. Example: numOpenNetworksKept 3
            // keeps 2 existing open entries, so 3 remain after the add.
            removeOldOpenNetworks(manager, numOpenNetworksKept - 1);
        } else {
            return false;
        }
        // addNetwork returns -1 when the platform refuses the configuration.
        int id = manager.addNetwork(config);
        if (id == -1) {
            return false;
        }
        // The returned id is copied into the object because connectToConfiguredNetwork enables the
        // network by config.networkId.
        config.networkId = id;
        // A new network always renews the association, not just a reconnect.
        return connectToConfiguredNetwork(context, manager, config, true);
    }

    private static void removeOldOpenNetworks(WifiManager manager, int keep) {
        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        int open = 0;
        // Open entries are counted from the end of the list, so the last keep of them stay and
        // every earlier one is removed. Example: with keep 2 and open entries A, B, C, D in list
        // order, A and B go; a keep of 0 or less removes them all.
        for (int i = configs.size() - 1; i >= 0; i--) {
            WifiConfiguration config = configs.get(i);
            if (ConfigSec.OPEN.equals(ConfigSec.getWifiConfigurationSecurity(config)) && ++open > keep) {
                manager.removeNetwork(config.networkId);
            }
        }
    }

    /**
     * Joins a saved network; with reassociate the current association is renewed, otherwise the
     * phone only reconnects when it is not associated.
     */
    public static boolean connectToConfiguredNetwork(Context context, WifiManager manager,
                                                     WifiConfiguration config, boolean reassociate) {
        // The true flag asks the platform to disable the other saved networks so this one is
        // chosen.
        if (!manager.enableNetwork(config.networkId, true)) {
            return false;
        }
        // The result only says the platform accepted the request, not that the link is up.
        return reassociate ? manager.reassociate() : manager.reconnect();
    }

    private static String quote(String text) {
        return "\"" + text + "\"";
    }

    private static String unquote(String text) {
        // Length above one keeps a lone quote character as it is; example: "\"Home\"" becomes
        // Home, while Home stays Home.
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }
}
