package pl.solrora.ysh2.utils;

import android.content.Context;
import android.content.Intent;

import com.solmeno.id3.sdk.data.Device;

import java.util.ArrayList;
import java.util.HashSet;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.hub.EditHubActivity;

/**
 * Tracks hub MACs needing a firmware update. The set is static and persisted under
 * HUB_MACS_FOR_UPDATE.
 */
public class HubUpdateState {

    private static final HubUpdateState ourInstance = new HubUpdateState();

    private static long lastCheckTimestamp = 0;
    private static HashSet<String> hubMacs = new HashSet<>();

    public static HubUpdateState getInstance() {
        return ourInstance;
    }

    private HubUpdateState() {
    }

    /**
     * Returns the live set; changes made through it are not persisted until the next save.
     */
    public static HashSet<String> getHubMacsForUpdate(){
        return hubMacs;
    }

    private static boolean saveHubList(Context c){
        return Cache.storeObject(c, "HUB_MACS_FOR_UPDATE", hubMacs);
    }

    public static boolean addHubMacForUpdate(Context c, String mac){
        hubMacs.add(mac);
        return saveHubList(c);
    }

    public static boolean isAnyUpdateAvailable() {
        return !hubMacs.isEmpty();
    }

    public static boolean isUpdateAvailable(String mac){
        return hubMacs.contains(mac);
    }

    /**
     * With save false, the stored list keeps the MAC until the next save.
     */
    public static void onHubUpdated(String mac, boolean save, Context c){
        hubMacs.remove(mac);
        if(save){
            saveHubList(c);
        }
    }

    /**
     * If any hub requires an update, and is online. Switch to update screen.
     * @param context
     */
    public static void switchToHubUpdateIfNeeded(Context context){
        if(!isAnyUpdateAvailable()) return;
        verifyHubList(context);
        //Loop the list of hubs to be updated to pick an online one if any
        for(String hubMac : hubMacs){
            Device device = AdapterSDK.getInstance().getHostBox(hubMac);
            if(device != null && device.isOnline()){
                //Found one! switch to it
                Intent intent =new Intent(context, EditHubActivity.class);
                intent.putExtra(IntentUtils.TAG_HOST_BOX, device);
                context.startActivity(intent);
                break;
            }
        }
    }

    /**
     * Check if any hub needs firmware update. The actual answer will be available asynchronously, might not happen in this execution at all!
     * @param activity
     * @return true if check was executed, false if it was skipped
     */
    public static boolean checkIfFirmwareUpdateAvailable(BaseActivity activity){

        //Re-load cached values if we got restarted
        if(lastCheckTimestamp == 0){
            // Zero means nothing has been loaded since process start, so the set and timestamp are
            // restored. With no stored timestamp it stays zero and the check runs.
            HashSet macs = (HashSet)Cache.restoreObject(activity, "HUB_MACS_FOR_UPDATE", HashSet.class);
            if(macs != null){
                hubMacs = macs;
            }
            Long lastCheck = (Long)Cache.restoreObject(activity, "LAST_FIRMWARE_CHECK", Long.class);
            lastCheckTimestamp = (lastCheck != null) ? lastCheck : 0;
        }

        final long checkDiff = System.currentTimeMillis() - lastCheckTimestamp;

        // 14400000 ms is 4 hours between checks.
        if(checkDiff < 14400000 ){
            return false;
        }
        verifyHubList(activity);

        final AdapterSDK adaptor = AdapterSDK.getInstance();

        for(Device dev : adaptor.getHostList()){
            if(dev.isOnline()){
              activity.addObservable(
                      adaptor.getLatestVersion(dev).success(
                        latest -> {

                            // Only a result of 1 marks the hub; any other result clears it.
                            if(Helpers.versionCompare(latest.getLastVersion(), dev.getFwVersion()) == 1){
                                hubMacs.add(dev.getMac());
                            }
                            else{
                                hubMacs.remove(dev.getMac());
                            }
                            // Only a successful reply moves the timestamp, so with no hub online
                            // or all requests failing the next call checks again.
                            lastCheckTimestamp = System.currentTimeMillis();
                            Cache.storeObject(activity, "LAST_FIRMWARE_CHECK", new Long(lastCheckTimestamp));
                            saveHubList(activity);
                        }
                ).error(throwable -> {
                    //errors are ignored
                }));
            }
        }
        return true;
    }


    /**
     * Removes hubs that are no longer in the host list from the update list
     * @param c
     */
    private static void verifyHubList(Context c){
        //Verify the list of hubs to update
        ArrayList<String> remove = new ArrayList<>();
        // MACs are collected first and removed afterwards, since removing while iterating a
        // HashSet throws ConcurrentModificationException. An empty host list clears every entry.
        for(String macForUpdate : hubMacs){
            boolean missing = true;
            for(Device device :  AdapterSDK.getInstance().getHostList()){
                if(device.getMac().equals(macForUpdate)){
                    missing = false;
                    break;
                }
            }
            if(missing){
                remove.add(macForUpdate);
            }
        }
        //Remove the hubs that don't exist from the cached info
        for(String macToRemove : remove){
            hubMacs.remove(macToRemove);
        }
        saveHubList(c);
    }
}
