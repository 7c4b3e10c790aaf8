package pl.solrora.ysh2.hub;

import com.solmeno.id3.sdk.data.Device;

/**
 * Tells whether a hub that reported itself can be accepted: its MAC must be a full 48-bit address
 * (12 hex digits, separators allowed).
 */
public class HubVerifier {

    public static boolean isHubVerified(String mac) {
        return mac != null && mac.replaceAll("[:-]", "").matches("[0-9A-Fa-f]{12}");
    }

    public static boolean isHubVerified(Device hub) {
        return hub != null && isHubVerified(hub.getMac());
    }
}
