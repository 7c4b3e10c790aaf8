/*
 * Wraps the ID3Sdk singleton in a single app-wide facade that either forwards calls to the SDK or
 * serves a built-in demo data set, depending on the demoMode flag checked at the start of most
 * methods. In live mode, queries return SDK lists, with devices marked deleted in
 * DeviceStateHolder filtered out unless Configuration.shouldShowDeleted allows them, and write
 * operations return the SDK's ApiObservable. In demo mode, most writes return null, while reads
 * come from in-memory collections filled by createData. Demo device commands update per-mac
 * percent and angle maps and post delayed didDeviceDataReceive callbacks to the stored listener
 * through a Handler. setListener and setContext must both be called before setDemoMode(true),
 * which otherwise throws.
 */
package pl.solrora.ysh2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solmeno.id3.sdk.ID3Sdk;
import com.solmeno.id3.sdk.SDKListener;
import com.solmeno.id3.sdk.data.AppVersion;
import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Rule;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Timer;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.data.Zone;
import com.solmeno.id3.sdk.data.response.GetAuthorizedResponse;
import com.solmeno.id3.sdk.exception.Id3Exception;
import com.solmeno.id3.sdk.service.ApiObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.scene.SceneCmd;
import pl.solrora.ysh2.utils.DeviceStateHolder;

public class AdapterSDK {

    /**
     * Eagerly created during class initialization, so the constructor, including its Handler
     * creation, runs on the thread that first touches AdapterSDK.
     */
    private static final AdapterSDK ourInstance = new AdapterSDK();
    /**
     * Chooses between the SDK path and the in-memory demo path in most public methods; changed
     * only through setDemoMode.
     */
    private boolean demoMode = false;
    private ID3Sdk solmenoSDK;
    /**
     * Kept here as well as registered with the SDK, because demo code calls didDeviceDataReceive
     * on it directly.
     */
    private SDKListener listener;
    /**
     * Used for Configuration.shouldShowDeleted lookups in live device queries and for the string
     * resources read by createData.
     */
    private Context context;

    /**
     * new Handler() without arguments binds to the Looper of the constructing thread; all
     * simulated demo responses are posted through it.
     */
    private Handler handler;

    /**
     * Demo-only collections: filled by createData, emptied by clearData, and ignored in live mode,
     * where the SDK supplies the data.
     */
    ArrayList<Device> devices;
    ArrayList<Device> hubs;
    ArrayList<Room> rooms;
    ArrayList<Scene> scenes;
    ArrayList<Timer> timers;
    User user;
    Home location;

    /**
     * Demo position per device mac, normally 0..100, or -1 for an unrecognised command; a missing
     * mac reads as 0. clearData does not empty this map or the angle map.
     */
    HashMap<String, Integer> demoDevicePercent;
    /**
     * Demo slat angle per device mac; a missing mac reads as 0, and only a targetAngle command
     * changes it.
     */
    HashMap<String, Integer> demoDeviceAngle;

    public static final int MAX_NUMBER_DEVICES = 30;
    public static final int MAX_NUMBER_ROOMS = 20;
    public static final int MAX_NUMBER_SCENARIOS = 20;
    public final static int MAX_NUMBER_TIMERS= 20;

    public static AdapterSDK getInstance() {
        return ourInstance;
    }

    /**
     * Creates empty demo containers; the demo content is built only when demo mode is switched on.
     */
    private AdapterSDK() {
        solmenoSDK = ID3Sdk.getInstance();
        handler = new Handler();
        devices = new ArrayList<>();
        hubs = new ArrayList<>();
        rooms = new ArrayList<>();
        scenes = new ArrayList<>();
        timers = new ArrayList<>();
        demoDevicePercent = new HashMap<>();
        demoDeviceAngle = new HashMap<>();
    }

    /**
     * In demo mode the listener is only stored, not registered with the SDK. A listener set while
     * demo mode is on therefore reaches the SDK only if setListener is called again after demo
     * mode is turned off.
     */
    public void setListener(SDKListener listener) {
        this.listener = listener;
        if (!isDemoMode()) {
            solmenoSDK.setSDKListener(this.listener);
        }
    }

    public SDKListener getListener() {
        return this.listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Enabling demo mode requires a listener (for simulated callbacks) and a context (for demo
     * strings). Demo data is built only when the device list is empty, and turning demo mode off
     * clears all demo collections.
     */
    public void setDemoMode(boolean set) throws Exception {

        if (set && (this.listener == null || this.context == null)) {
            throw new Exception("You should set listener and context to set DEMO mode");
        }

        this.demoMode = set;
        if (set && devices.isEmpty()) {
            createData();
        } else {
            clearData();
        }
    }

    /**
     * Resets the user, location and lists; the demo percent and angle maps keep their entries, and
     * createData overwrites the percents of its five devices.
     */
    private void clearData() {
        this.user = null;
        this.location = null;
        this.hubs.clear();
        this.rooms.clear();
        this.devices.clear();
        this.scenes.clear();
        this.timers.clear();
    }

    /**
     * Builds a bitmask in which bit i is set when days[i] equals 1; any other value is ignored.
     * Example: {1,0,1,1} gives 1 + 4 + 8 = 13.
     */
    private int daysToInt(byte[] days) {
        int val = 0;
        for (byte i = 0; i < days.length; i++) {
            if (days[i] == 1) {
                val += (int) Math.pow(2, i);
            }
        }
        return val;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public ID3Sdk getSolmenoSDK() {
        return solmenoSDK;
    }

    /**
     * In live mode, LAN mode means the MQTT connection is down; demo mode always counts as LAN.
     */
    public boolean isLanMode() {

        if (isDemoMode()) {
            return true;
        } else {
            return !solmenoSDK.isMqttConnected();
        }
    }

    /**
     * Returns false for every device, so the live branches of deviceExecuteInLan that test it send
     * nothing.
     */
    public boolean isLan(Device d) {
        boolean isLan=false;
        return isLan;
    }

    /**
     * True only in demo mode; it does not look at the SDK connection state, unlike isLanMode.
     */
    public boolean isLan() {
        if (isDemoMode()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A shared home counts as a guest home when the sharer's email differs from the current user's
     * email. Objects.equals tolerates a null sharedBy, but a current user must exist whenever the
     * home is shared. Demo mode never reports a guest.
     */
    public boolean isGuestUser(Home home) {
        if (isDemoMode()) {
            return false;
        } else {
            if (home != null && home.isShared() && !Objects.equals(home.getSharedBy(), getCurrentUser().getEmail())) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean isGuestUser() {
        return isGuestUser(getCurrentLocation());
    }

    /**
     * Returns null in demo mode, so callers must handle a missing observable.
     */
    public ApiObservable<Boolean> requestServerData() {
        if (isDemoMode()) {
        } else {
            return solmenoSDK.doRequestSyncData();
        }
        return null;
    }

    public ApiObservable<User> requestCheckToken() {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestCheckToken();
        }
        return null;
    }

    /**
     * Demo mode answers each device at once, synchronously, with its current demo percent and
     * angle and returns null. Live mode builds one Rule per device, each carrying an "operation"
     * command with value 5, and sends them all in a single batch call.
     */
    public ApiObservable<Boolean> batchInfoRequest(ArrayList<Device> infoDevices){

        if(isDemoMode()){
            for(Device device:infoDevices) {
                listener.didDeviceDataReceive(device.getMac(), device.getDeviceType(), createCmdListForDemoDevice(device));
            }
        }
        else{

            ArrayList<Rule> data = new ArrayList<>();

            // Collects the device aliases, separated by " / ", for the debug log line only.
            String deviceBathRequest="";
            for(Device device:infoDevices) {

                Rule rule = new Rule();
                rule.setMac(device.getMac());
                rule.setDeviceType(device.getDeviceType());
                rule.addCmd(Cmd.Factory.createCmd("operation", 5) );
                data.add(rule);

                deviceBathRequest=deviceBathRequest+" / "+device.getDeviceAlias();
            }

            // Passing a new Exception makes Log.d print the current stack trace, showing which
            // caller triggered the batch.
            Log.d("batchInfoRequest","batchInfoRequest\ndevices: "+deviceBathRequest+"\n"+infoDevices.toString()+"\n--------",new Exception());
            return solmenoSDK.doRequestDeviceBatchControl(data);
        }

        return null;
    }

    /**
     * Hub mac and type identify the parent; the general device type's integer value and the
     * channel number describe the child being paired. Demo mode returns null without contacting
     * the SDK.
     */
    public ApiObservable<Boolean> pairDeviceWithHub(Device hub,GeneralDeviceType gdt,int chanel){

        if(!isDemoMode()){
            return solmenoSDK.doRequestDeviceAddChild(hub.getMac(),hub.getDeviceType(),"","10000000",
                    gdt.getIntValue(),chanel);
        }

        return null;
    }

    public void pairWifiDevice(String ssid, String password, String deviceType) throws Id3Exception {
        if (!isDemoMode()) {
            solmenoSDK.doRequestDeviceApConfig(ssid, password, deviceType);
        }
    }

    public ApiObservable<Boolean> addDeviceToLocation(String locationCode, String deviceMac, String deviceType) {
        if (isDemoMode()) {
        } else {
            return solmenoSDK.doRequestBindDeviceToHome(locationCode, deviceMac, deviceType);
        }
        return null;
    }

    /**
     * Returns null when no current location exists, and also in demo mode through
     * addDeviceToLocation.
     */
    public ApiObservable<Boolean> addDevice(String deviceMac, String deviceType) {

        Home currentLocation = getCurrentLocation();
        if (currentLocation == null) {
            return null;
        }

        return addDeviceToLocation(currentLocation.getCode(), deviceMac, deviceType);
    }

    /**
     * Always queries the SDK by the home's code, even in demo mode.
     */
    public ArrayList<Device> getDevicesList(Home home){
        return solmenoSDK.getDeviceListInHome(home.getCode());
    }

    /**
     * Live mode returns a fresh list. If DeviceStateHolder has no instance the list is empty;
     * otherwise, unless deleted devices are shown, devices with a null alias or a deleted mark are
     * dropped. Demo mode returns a copy, so callers can modify it without touching the demo data.
     */
    public ArrayList<Device> getDeviceList() {

        if (!isDemoMode()) {
            ArrayList<Device> devices = new ArrayList<>();
            DeviceStateHolder deviceStateHolder = DeviceStateHolder.getInstance();
            if( deviceStateHolder != null) {

                if (Configuration.shouldShowDeleted(context)) {
                    devices.addAll(solmenoSDK.getDeviceListInHome());
                } else {
                    for (Device d : solmenoSDK.getDeviceListInHome()) {
                        if (d.getDeviceAlias() != null && !deviceStateHolder.isDeviceDeleted(d.getMac())) devices.add(d);
                    }
                }
            }
            return devices;
        }

        ArrayList<Device> returnedList = new ArrayList<>();
        returnedList.addAll(this.devices);
        return returnedList;
    }

    /**
     * In demo mode every device reports the single demo hub as its host.
     */
    public Device getDeviceHost(Device d){

        if(!isDemoMode()) {
            return solmenoSDK.getParentDeviceByChild(d.getMac());
        }
        else{
            return hubs.get(0);
        }
    }

    /**
     * Live mode filters deleted children the same way as getDeviceList, but keeps children with a
     * null alias. Demo mode returns the internal demo list itself, not a copy.
     */
    public ArrayList<Device> getHostDeviceList(Device host){

        if(!isDemoMode()){

            ArrayList<Device> devices = new ArrayList<>();

            if(DeviceStateHolder.getInstance() != null) {
                if (Configuration.shouldShowDeleted(context)) {
                    devices.addAll(solmenoSDK.getHostChildList(host.getMac()));
                } else {
                    for (Device d : solmenoSDK.getHostChildList(host.getMac())) {
                        if (!DeviceStateHolder.getInstance().isDeviceDeleted(d.getMac())) devices.add(d);
                    }
                }
            }
            return devices;
        }
        else{
            return this.devices;
        }
    }

    /**
     * Demo mode matches only the room coded "DEMO_ROOM" and, within it, only macs "23", "24" and
     * "25" (curtain, venetian blind and light from createData); any other room yields an empty
     * list. In live mode a null room yields an empty list.
     */
    public ArrayList<Device> getDeviceList(Room room) {

        ArrayList<Device> filteredDevices = new ArrayList<>();

        if (isDemoMode()) {
            for (Device device : devices) {
                if (room.getCode().equals("DEMO_ROOM") && (device.getMac().equals("23") || device.getMac().equals("24") || device.getMac().equals("25"))) {
                    filteredDevices.add(device);
                }
            }
            return filteredDevices;
        } else {
            if ( room == null ) {
                return filteredDevices;
            }

            DeviceStateHolder deviceStateHolder = DeviceStateHolder.getInstance();
            if( deviceStateHolder != null) {
                if (Configuration.shouldShowDeleted(context)) {
                    filteredDevices.addAll(solmenoSDK.getDeviceListInRoom(room.getCode()));
                } else {
                    for (Device d : solmenoSDK.getDeviceListInRoom(room.getCode())) {
                        if (d.getDeviceAlias() != null && !deviceStateHolder.isDeviceDeleted(d.getMac())) filteredDevices.add(d);
                    }
                }
            }
            return filteredDevices;
        }
    }

    public Device getDevice(String mac) {
        return getDevice(mac, true);
    }

    /**
     * When ifDeleted is true, a device marked deleted in DeviceStateHolder is returned as null;
     * when false, the SDK device is returned regardless. Demo mode ignores the flag and searches
     * devices first, then hubs.
     */
    public Device getDevice(String mac, boolean ifDeleted) {
        if (isDemoMode()) {
            for (Device device : devices) {
                if (device.getMac().equals(mac)) {
                    return device;
                }
            }
            for (Device device : hubs) {
                if (device.getMac().equals(mac)) {
                    return device;
                }
            }
            return null;
        } else {
            if( ifDeleted ) {
                return !DeviceStateHolder.getInstance().isDeviceDeleted(mac) ? solmenoSDK.getDevice(mac) : null;
            } else {
                return solmenoSDK.getDevice(mac);
            }
        }
    }

    /**
     * Demo devices keep their GeneralDeviceType number as the logo string (see createData), so it
     * is parsed from there. Live devices carry it as the data of their "type" command.
     */
    public int getDeviceType(Device device) {

        if (isDemoMode()) {
            return Integer.valueOf(device.getDeviceLogo());
        } else {
            return (Integer) device.getCmd("type").getData();
        }
    }

    public ApiObservable<Device> updateDevice(Device device) {
        return updateDevice(device, true);
    }

    /**
     * When inRoom is true and the SDK knows the device's room, the update is sent for that room;
     * otherwise it is sent for the current home, which must then exist.
     */
    public ApiObservable<Device> updateDevice(Device device, boolean inRoom) {

        if (!isDemoMode()) {

            Room room = null;
            if( inRoom ) {
                room = getDeviceRoom(device);
            }

            if (room == null) {
                return solmenoSDK.doRequestDeviceUpdateInHome(device.getMac(), device.getDeviceType(), device.getDeviceAlias(),
                        device.getDeviceLogo(), getCurrentLocation().getCode());
            } else {
                return solmenoSDK.doRequestDeviceUpdateInRoom(device.getMac(), device.getDeviceType(), device.getDeviceAlias(),
                        device.getDeviceLogo(), room.getCode());
            }
        }
        return null;
    }

    public ApiObservable<Boolean> deleteDevice(Device device) {

        if (!AdapterSDK.getInstance().isDemoMode()) {
            return solmenoSDK.doRequestDeviceDelete(device);
        }
        return null;
    }

    /**
     * Builds the two commands every demo callback carries. A mac with no stored value reports 0
     * for both.
     */
    private ArrayList<Cmd.DataCmd<Object>> createCmdListForDemoDevice(Device device) {
        ArrayList<Cmd.DataCmd<Object>> cmds = new ArrayList<>();
        cmds.add(Cmd.Factory.createCmd("targetPosition", getDemoDevicePercent(device.getMac())));
        cmds.add(Cmd.Factory.createCmd("targetAngle", getDemoDeviceAngle(device.getMac())));
        return cmds;
    }

    /**
     * Demo mode replies synchronously through the listener and returns null; live mode sends the
     * same "operation" 5 command that batchInfoRequest uses, for one device.
     */
    public ApiObservable<Boolean> requestDeviceInfo(Device device){

        if(isDemoMode()){

          listener.didDeviceDataReceive(device.getMac(), device.getDeviceType(), createCmdListForDemoDevice(device));
        }
        else{
          return deviceExecute(device,"operation",5);
        }
        return null;
    }

    public void setDemoDeviceAngle(final String mac,final int angle) {

        if(isDemoMode()) {
            demoDeviceAngle.put(mac,angle);
        }
    }

    public void setDemoDevicePercent(final String mac,final int percent) {
        if(isDemoMode()) {
            demoDevicePercent.put(mac,percent);
        }
    }

    /**
     * Outside demo mode, -1 is returned instead of any stored value.
     */
    public int getDemoDeviceAngle(String mac) {

        if(isDemoMode()) {
            return demoDeviceAngle.containsKey(mac)?demoDeviceAngle.get(mac):0;
        }
        else {
            return -1;
        }
    }

    public int getDemoDevicePercent(String mac) {
        if(isDemoMode()) {
            return demoDevicePercent.containsKey(mac)?demoDevicePercent.get(mac):0;
        }
        else {
            return -1;
        }
    }

    /**
     * Simulates a device reply without checking demo mode itself; the setters store values only in
     * demo mode. A targetAngle command changes only the angle and replies after a fixed 3000 ms.
     * Any other name maps to a new percent: targetPosition uses the value as given, operation 1
     * gives 0, operation 0 gives 100, and everything else gives -1.
     */
    public void deviceExecuteDemo(final Device device,String name, int value){


        if(name.equals("targetAngle")){

            setDemoDeviceAngle(device.getMac(),value);
            handler.postDelayed(() -> {
                // The callback reads the maps when it fires, so it reports whatever values are
                // stored at that moment.
                listener.didDeviceDataReceive(device.getMac(), device.getDeviceType(), createCmdListForDemoDevice(device));
            },3000);
            return;
        }

        int newVal=0;
        int delay=0;
        if(name.equals("targetPosition")){
            newVal=value;
        }
        else if(name.equals("operation")){
            if(value==1) {
                newVal=0;
            }
            else if(value==0){
                newVal=100;
            }
            else
                newVal=-1;
        }
        else
            newVal=-1;


        // simulated movement time grows with the distance to travel
        delay= Math.abs(newVal- getDemoDevicePercent(device.getMac()))*200;

        setDemoDevicePercent(device.getMac(),newVal);
        handler.postDelayed(() -> {
            listener.didDeviceDataReceive(device.getMac(), device.getDeviceType(), createCmdListForDemoDevice(device));
        },delay);

    }

    /**
     * Demo mode reuses the simulation; live mode sends the command only when isLan(device) is
     * true.
     */
    public void deviceExecuteInLan(Device device,String name, int value){

        if(isDemoMode()){
           deviceExecuteDemo(device,name,value);
        }
        else{
            if(isLan(device)) {
                ArrayList<Cmd.DataCmd> data = new ArrayList<>();
                data.add(Cmd.Factory.createCmd(name, value));
                solmenoSDK.doRequestDeviceExecuteInLan(device.getMac(),device.getDeviceType(),data);
            }
        }
    }

    /**
     * Does nothing in demo mode; the live path builds one command per map entry.
     */
    public void deviceExecuteInLan(Device device,HashMap<String, Integer> map){
        if(!isDemoMode() && isLan(device)){

            ArrayList<Cmd.DataCmd> data = new ArrayList<>();
            for(String key:map.keySet()){
                data.add(Cmd.Factory.createCmd(key, map.get(key)));
            }
            solmenoSDK.doRequestDeviceExecuteInLan(device.getMac(),device.getDeviceType(),data);
        }
    }

    /**
     * Demo mode simulates the command and returns null; live mode sends one named command as a
     * single-item control request.
     */
    public ApiObservable<Boolean> deviceExecute(Device device,String name, int value,boolean isWYHRequest) {
        if(isDemoMode()){
            deviceExecuteDemo(device,name, value);
            return null;
        }
        else {
            ArrayList<Cmd.DataCmd> data = new ArrayList<>();
            data.add(Cmd.Factory.createCmd(name, value));

            return solmenoSDK.doRequestDeviceControl(device.getMac(), device.getDeviceType(), data);
        }
    }

    public ApiObservable<Boolean> deviceExecute(Device device,String name, int value) {
        return deviceExecute(device,name,value,true);
    }

    /**
     * Demo mode returns null without simulating anything. HashMap iteration order sets the order
     * of the commands sent.
     */
    public ApiObservable<Boolean> deviceExecute(Device device,HashMap<String, Integer> map) {

        if(isDemoMode()){
            return null;
        }

        ArrayList<Cmd.DataCmd> data = new ArrayList<>();
        for(String key:map.keySet()){
            data.add(Cmd.Factory.createCmd(key, map.get(key)));
        }
        return solmenoSDK.doRequestDeviceControl(device.getMac(), device.getDeviceType(), data);
    }

    /**
     * Always asks the SDK, even in demo mode.
     */
    public Room getDeviceRoom(Device device) {
        return solmenoSDK.getRoom(device);
    }


    /**
     * Demo mode hands out the internal room list, not a copy.
     */
    public ArrayList<Room> getRoomList() {

        if (!isDemoMode()) {
            return solmenoSDK.getRoomListInHome();
        } else {
            return rooms;
        }
    }

    /**
     * Demo lookup is a linear scan by code and returns null when nothing matches.
     */
    public Room getRoom(String roomCode) {

        if (isDemoMode()) {
            for (Room room : rooms) {
                if (room.getCode().equals(roomCode)) {
                    return room;
                }
            }
            return null;
        } else {
            return solmenoSDK.getRoom(roomCode);
        }
    }

    public ApiObservable<Room> addRoom(final String roomName, final String roomLogo, final String zoneCode) {

        if (!isDemoMode()) {
            return solmenoSDK.doRequestAddRoom(roomName, roomLogo, zoneCode);
        }
        return null;
    }

    /**
     * Uses the first zone of the SDK's current home. The zone lookup runs while the arguments are
     * evaluated, so it needs a current home with at least one zone even in demo mode, where
     * addRoom then returns null.
     */
    public ApiObservable<Room> addRoom(final String roomName, final String roomLogo) {
        return addRoom(roomName, roomLogo, ((Zone) solmenoSDK.getZoneListInHome(solmenoSDK.getCurrentHome().getCode()).get(0)).getCode());
    }

    public ApiObservable<String> deleteRoom(final String roomCode) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestDeleteRoom(roomCode);
        }
        return null;
    }

    public ApiObservable<Room> updateRoom(String code,String name,String logo){

        if(!AdapterSDK.getInstance().isDemoMode()){
            return solmenoSDK.doRequestUpdateRoom(code,name,logo);
        }
        return null;
    }

    /**
     * Reuses the SDK device update call, keeping the device's alias and logo and changing only the
     * room code.
     */
    public ApiObservable<Device> addDeviceToRoom(Device device, Room room) {
        if (!AdapterSDK.getInstance().isDemoMode()) {
            return solmenoSDK.doRequestDeviceUpdateInRoom(device.getMac(), device.getDeviceType(), device.getDeviceAlias(), device.getDeviceLogo(), room.getCode());
        }
        return null;
    }

    /**
     * Sends the named command and value to every device that getDeviceList returns for the room.
     */
    public ApiObservable<Boolean> roomExecute(Room room, String targetPosition, int val) {
        return batchExecute(getDeviceList(room), targetPosition, val);
    }

    /**
     * Demo mode maps the command to a percent exactly as deviceExecuteDemo does, but uses a fixed
     * 3000 ms delay and stores the value inside each callback, not beforehand. val must be an
     * Integer there, because of the int cast.
     */
    public ApiObservable<Boolean> batchExecute(final ArrayList<Device> dl, final String targetPosition, final Object val) {

        if (isDemoMode()) {

            int newVal=0;
            int valI=(int)val;

            if(targetPosition.equals("targetPosition")){
                newVal=valI;
            }
            else if(targetPosition.equals("operation")){
                if(valI==1) {
                    newVal=0;
                }
                else if(valI==0){
                    newVal=100;
                }
                else
                    newVal=-1;
            }
            else
                newVal=-1;


            for(Device device:dl) {

                // Each device gets its own posted runnable, which captures the computed value and
                // the device.
                final int finalVal = newVal;
                handler.postDelayed(() -> {
                    setDemoDevicePercent(device.getMac(), finalVal);
                    listener.didDeviceDataReceive(device.getMac(), device.getDeviceType(), createCmdListForDemoDevice(device));
                },3000);

            }

        } else {

            ArrayList<Rule> data = new ArrayList<>();
            for(Device device:dl) {
                // Live mode skips switches and toggles; every other device gets one Rule with the
                // raw value, and the batch is sent even when no rule remains.
                if(!(GeneralDeviceType.isSwitch(device)||GeneralDeviceType.isToggle(device))) {
                    Rule dControl = new Rule();
                    dControl.setMac(device.getMac());
                    dControl.setDeviceType(device.getDeviceType());
                    dControl.addCmd(Cmd.Factory.createCmd(targetPosition,val ));
                    data.add(dControl);
                }
            }
            return solmenoSDK.doRequestDeviceBatchControl(data);
        }

        return null;
    }

    /**
     * Demo mode returns the internal scene list, not a copy.
     */
    public ArrayList<Scene> getSceneList() {

        if (isDemoMode()) {
            return scenes;
        } else {
            return solmenoSDK.getSceneList();
        }
    }

    public ApiObservable<Boolean> sceneExecute(Scene scene) {

        if (isDemoMode()) {
            // Demo mode runs only the first command of each rule through deviceExecute, so each
            // rule needs at least one command whose data is an int. Outside demo mode isLan() is
            // false, so scenes are triggered with doRequestTriggerScene.
            for (Rule rule : scene.getSceneRuleList()) {
                Cmd.DataCmd command = (Cmd.DataCmd) rule.getCmdList().get(0);
                deviceExecute(getDevice(rule.getMac()), command.getName(), (int) command.getData());
            }
        } else if(isLan()) {
          solmenoSDK.doRequestSceneExecuteInLan(scene.getSceneCode());
        }
        else{
            return solmenoSDK.doRequestTriggerScene(scene.getSceneCode());
        }
        return null;
    }

    /**
     * Sends the scene's rules under the current location's code, with an empty string as the
     * second argument and null as the last one.
     */
    public ApiObservable<Scene> addScene(Scene scene) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestAddSceneWithDevicesAndTimers(scene.getSceneName(), "", getCurrentLocation().getCode(), scene.getSceneRuleList(), null);
        }
        return null;
    }

    /**
     * Passes the scene's own area code instead of the current location's code, unlike addScene.
     */
    public ApiObservable<Scene> updateScene(Scene scene) {

        if (!isDemoMode()) {
            return solmenoSDK.doRequestUpdateSceneWithDevices(scene.getSceneCode(), scene.getSceneName(), "",
                    scene.getAreaCode(), scene.getSceneRuleList());
        }
        return null;
    }

    public ApiObservable<String> deleteScene(Scene scene) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestDeleteScene(scene.getSceneCode());
        }
        return null;
    }

    public ArrayList<Timer> getTimerList() {
        if (isDemoMode()) {
            return timers;
        } else {
            return solmenoSDK.getTimerList();
        }
    }

    /**
     * Demo lookup is a linear scan by timer code and returns null when nothing matches.
     */
    public Timer getTimer(String code) {
        if (isDemoMode()) {
            for (Timer timer : timers) {
                if (timer.getTimerCode().equals(code)) {
                    return timer;
                }
            }
            return null;
        } else {
            return solmenoSDK.getTimer(code);
        }
    }

    /**
     * Demo mode pairs the first scene with the first timer and the second scene with the second
     * timer; any other scene gets an empty list. It needs at least two scenes and two timers,
     * which createData provides.
     */
    public ArrayList<Timer> getSceneTimers(Scene scene) {
        if (isDemoMode()) {
            ArrayList<Timer> result = new ArrayList<>();
            if (scene.getSceneCode().equals(scenes.get(0).getSceneCode())) {
                result.add(timers.get(0));
            } else if (scene.getSceneCode().equals(scenes.get(1).getSceneCode())) {
                result.add(timers.get(1));
            }
            return result;
        } else {
            return solmenoSDK.getSceneTimerList(scene.getSceneCode());
        }
    }

    public ApiObservable<String> setTimer(final Timer timer) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestAddOrUpdateTimer(timer);
        }
        return null;
    }

    /**
     * The SDK receives the enabled flag as 1 or 0.
     */
    public ApiObservable<Timer> setTimerStatus(Timer timer, boolean enabled) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestChangeTimerStatus(timer.getTimerCode(), enabled ? 1 : 0);
        }
        return null;
    }

    public ApiObservable<String> deleteTimer(Timer timer) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestDeleteTimer(timer.getTimerCode());
        }
        return null;
    }

    /**
     * Forwards the alias as the SDK's device-type argument; the four-argument overload adds a type
     * and passes null as the last argument.
     */
    public void requestAPConfig(String ssid, String password, String aliaName) throws Id3Exception {
        if (!isDemoMode()) {
            solmenoSDK.doRequestDeviceApConfig(ssid, password, aliaName);
        }
    }

    public void requestAPConfig(String ssid, String password, String aliaName, int type) throws Id3Exception {
        if (!isDemoMode()) {
            solmenoSDK.doRequestDeviceApConfig(ssid, password, aliaName, type, null);
        }
    }

    /**
     * Uses a fixed device-type string and sets the SDK's trailing boolean flag to true.
     */
    public void requestEthAPConfig(String ssid, String password) throws Id3Exception {
        if (!isDemoMode()) {
            solmenoSDK.doRequestDeviceApConfig(ssid, password, "02000001", true);
        }
    }

    public void stopAPConfig() {
        if (!isDemoMode()) {
            solmenoSDK.stopDeviceApConfig();
        }
    }

    public void updateDeviceWifi(String ssid, String password, String mac, String deviceType) throws Id3Exception {
        if (!isDemoMode()) {
            solmenoSDK.doRequestDeviceWifiSet(ssid, password, mac, deviceType);
        }
    }

    /**
     * Makes the same SDK binding call as addDeviceToLocation, so hubs and devices are bound to a
     * home the same way.
     */
    public ApiObservable<Boolean> addHubToLocation(String locationCode, String hubMac, String deviceType) {
        if (isDemoMode()) {
        } else {
            return solmenoSDK.doRequestBindDeviceToHome(locationCode, hubMac, deviceType);
        }
        return null;
    }

    public ApiObservable<Boolean> addHub(String hubMac, String deviceType) {

        Home currentLocation = getCurrentLocation();
        if (currentLocation == null) {
            return null;
        }

        return addHubToLocation(currentLocation.getCode(), hubMac, deviceType);
    }

    public ArrayList<Device> getHostList() {
        return getHostList(getCurrentLocation());
    }

    /**
     * Live mode returns an empty list for a null location; demo mode returns the internal hub
     * list, whatever the location.
     */
    public ArrayList<Device> getHostList(Home location) {
        if (!isDemoMode()) {
            if (location == null) {
                return new ArrayList<>();
            }
            return solmenoSDK.getHostList(location.getCode());
        } else {
            return hubs;
        }
    }

    /**
     * Demo mode ignores hostId and returns the only demo hub.
     */
    public Device getHostBox(String hostId) {
        if (!isDemoMode()) {
            return solmenoSDK.getDevice(hostId);
        } else {
            return hubs.get(0);
        }
    }

    /**
     * Hubs go through the device update path, so a hub the SDK places in a room is updated in that
     * room.
     */
    public ApiObservable<Device> updateHub(Device hub) {
        return updateDevice(hub);
    }

    public ApiObservable<Boolean> deleteHub(Device hub) {
        return deleteDevice(hub);
    }

    /**
     * Neither version call checks demo mode; both always reach the SDK.
     */
    public ApiObservable<AppVersion> getLatestVersion(Device device) {
        return solmenoSDK.doRequestDeviceVersion("", device.getMac(), device.getDeviceType());
    }

    public ApiObservable<Boolean> updateFirmware(Device device, String versionCode) {
        return solmenoSDK.doRequestDeviceVersionUpdate(device.getMac(), device.getDeviceType(), versionCode);
    }

    public ApiObservable<Home> addLocation(Home location) {

        if (!isDemoMode()) {
            return solmenoSDK.doRequestAddHome(location.getName(), location.getLogo(), location.getLng(), location.getLat());
        }
        return null;
    }

    public Home getCurrentLocation() {
        if (!isDemoMode()) {
            return solmenoSDK.getCurrentHome();
        } else {
            return location;
        }
    }

    /**
     * Demo mode returns the single demo location for any code.
     */
    public Home getLocation(String code) {
        if (!isDemoMode()) {
            return solmenoSDK.getHome(code);
        } else {
            return location;
        }
    }

    /**
     * Demo mode wraps the single demo location in a new one-element list.
     */
    public ArrayList<Home> getLocationList() {
        if (!isDemoMode()) {
            return solmenoSDK.getHomeList();
        } else {
            ArrayList<Home> list = new ArrayList<>();
            list.add(location);
            return list;
        }
    }

    /**
     * A no-op in demo mode, where the current location is always the demo one.
     */
    public void setCurrentLocation(String code) {
        if (!isDemoMode()) {
            solmenoSDK.setCurrentHome(code);
        }
    }

    public ApiObservable<Home> updateLocation(Home location) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestUpdateHome(location.getCode(), location.getName(), location.getLogo(), location.getLng(), location.getLat());
        }
        return null;
    }

    public ApiObservable<String> deleteLocation(Home location) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestDeleteHome(location.getCode());
        }
        return null;
    }

    public User getCurrentUser() {
        if (isDemoMode()) {
            return user;
        } else {
            return solmenoSDK.getCurUser();
        }
    }

    /**
     * Returns the login information array stored by the SDK; null in demo mode.
     */
    public String[] getUserCredentials() {
        if (!isDemoMode()) {
            return solmenoSDK.getLoginInfo();
        }
        return null;
    }

    public ApiObservable<User> userLogin(String email, String password) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestLogin(email, password);
        }
        return null;
    }

    /**
     * Demo mode never counts as logged in.
     */
    public boolean isUserLogged() {

        if (!isDemoMode()) {
            return solmenoSDK.isLoginedIn();
        }
        return false;
    }

    public ApiObservable<Boolean> userLogout(String email) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestLogout(email);
        }
        return null;
    }

    public ApiObservable<Boolean> resetUserPassword(String email) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestApplyRestPwdByEmail(email);
        }
        return null;
    }

    public ApiObservable<Boolean> setNewUserPassword(String newPassword, String oldPassword) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestUpdatePwd(newPassword, oldPassword);
        }
        return null;
    }

    public ApiObservable<Boolean> registerUser(String email, String password) {

        if (!isDemoMode()) {
            return solmenoSDK.doRequestRegist(email, password);
        }
        return null;
    }

    public ApiObservable<ArrayList<GetAuthorizedResponse.DestAccount>> getGuestUsers(String code) {
        if (!isDemoMode()) {
            return solmenoSDK.doRequestGetHomeAuthorized(code);
        }
        return null;
    }

    /**
     * The SDK call takes a list of homes, so the single location is wrapped in a new one-element
     * list.
     */
    public ApiObservable<Boolean> addGuestUser(String email, Home location) {

        if (!isDemoMode()) {
            ArrayList<Home> locations = new ArrayList<>();
            locations.add(location);
            return solmenoSDK.doRequestShareHomeAuthority(email, locations);
        }
        return null;
    }

    /**
     * Wraps the location in a one-element list for the SDK's cancel-authority call, as
     * addGuestUser does for sharing.
     */
    public ApiObservable<Boolean> deleteGuestUser(String email, Home location) {

        if (!isDemoMode()) {
            ArrayList<Home> locations = new ArrayList<>();
            locations.add(location);
            return solmenoSDK.doRequestCancelRoomAuthority(email, locations);
        }
        return null;
    }

    public ApiObservable<Boolean> deleteUserAccount(final String email, final String password, final boolean isClearGDPR) {

        if (!isDemoMode()) {
            return solmenoSDK.destroyGdprRelatedUserAccout(email, password, isClearGDPR);
        }

        return null;
    }

    /**
     * None of the Bluetooth methods check demo mode; each one forwards directly to the SDK.
     */
    public void requestAPConfigByBlutooth(String ssid, String password, String deviceType, int mode) throws Id3Exception {
        solmenoSDK.doRequestDeviceApConfigByBlue(ssid, password, deviceType, mode);
    }

    public void connectBlutoothDevice(BluetoothDevice device) throws Id3Exception {
        solmenoSDK.doConnectBloothDevice(device);
    }

    public void stopBlutoothConnection(){
        solmenoSDK.stopDelayRequestBle();
    }

    public void stopBtScan(){
        solmenoSDK.doStopBloothDevice();
    }

    public void startBtScan(){
        solmenoSDK.doScanBloothDevice();
    }

    public ApiObservable<Boolean>  uploadAppLog(){
        return solmenoSDK.doRequestUploadLog();
    }

    /**
     * Collects, for every home that is not shared, its online hosts and the devices the SDK flags
     * as single items, then uploads them in one request. Demo mode is not checked here, so the
     * demo location and hubs feed SDK calls too.
     */
    public ApiObservable<Boolean>  uploadDevicesLog(){

        ArrayList<Device> data = new ArrayList<>();

        ArrayList<Home> list =getLocationList();
        for(Home h:list){
            if(h.isShared()){
              continue;
            }
            ArrayList<Device> hosts =getHostList(h);
            for(Device device:hosts){
               if(device.isOnline()){
                   data.add(device);
               }
            }

            ArrayList<Device> deviceList = solmenoSDK.getDeviceListInHome(h.getCode());
            for(Device device:deviceList){
                if(device.isSingleItem()){
                    data.add(device);
                }
            }
        }

        return solmenoSDK.doRequestUploadDeviceLog(data);
    }

    /**
     * Returns null in demo mode instead of asking the SDK.
     */
    public String getCurentWifiSSID(){

      if(!isDemoMode()) {
          return solmenoSDK.getCurentWifiSSID();
      }

        return null;
    }

    /**
     * Reads string resources, so context must be set; setDemoMode checks this. The location code
     * "DEMO_ZONE" matches the room's zone code, and the room code "DEMO_ROOM" is the one
     * getDeviceList(Room) filters on.
     */
    private void createData() {

        // demo user with 1 location, 1 hub, 1 room and 5 devices
        this.user = new User();

        location = new Home();
        location.setCurrent(true);
        location.setCode("DEMO_ZONE");
        location.setName(context.getString(R.string.myHome));

        Device controller = new Device();
        controller.setDeviceAlias(context.getString(R.string.hub).toUpperCase());
        controller.setDeviceType("02000001");
        controller.setMac("DEMO");
        controller.setFwVersion("DEMO");
        controller.setDeviceOnline(1);
        hubs.add(controller);

        Room room=new Room();
        room.setName(context.getString(R.string.demo_living_room));
        room.setZoneCode("DEMO_ZONE");
        room.setCode("DEMO_ROOM");
        room.setLogo("22");
        rooms.add(room);

        Device window = new Device();
        window.setMac("21");
        // Starting demo positions: window 75, balcony 50, curtain 33, venetian 66 and light 0.
        // These also set the delays of the first simulated moves, e.g. operation 0 on the window
        // moves 75 to 100 and replies after 25 * 200 = 5000 ms.
        demoDevicePercent.put(window.getMac(),75);
        window.setDeviceAlias(context.getString(R.string.demo_window_shutter));
        window.setDeviceType("10000000");
        // getDeviceType parses this logo string back to the GeneralDeviceType number.
        window.setDeviceLogo(String.valueOf(GeneralDeviceType.ROLLER_BLIND.getIntValue()));
        window.setDeviceData("{\"type\":"+String.valueOf(GeneralDeviceType.ROLLER_BLIND.getIntValue())+",\"wirelessMode\":1}\"");
        window.setDeviceOnline(1);
        devices.add(window);

        Device balcony = new Device();
        balcony.setMac("22");
        demoDevicePercent.put(balcony.getMac(),50);
        balcony.setDeviceAlias(context.getString(R.string.demo_balcony_shutter));
        balcony.setDeviceType("10000000");
        balcony.setDeviceLogo(String.valueOf(GeneralDeviceType.ROLLER_SHUTTER.getIntValue()));
        balcony.setDeviceData("{\"type\":"+String.valueOf(GeneralDeviceType.ROLLER_SHUTTER.getIntValue())+",\"wirelessMode\":1}\"");
        balcony.setDeviceOnline(1);
        devices.add(balcony);


        Device curtain = new Device();
        curtain.setMac("23");
        demoDevicePercent.put(curtain.getMac(),33);
        curtain.setDeviceAlias(context.getString(R.string.demo_living_room_curtain));
        curtain.setDeviceType("10000000");
        curtain.setDeviceLogo(String.valueOf(GeneralDeviceType.CURTAIN.getIntValue()));
        curtain.setDeviceData("{\"type\":"+String.valueOf(GeneralDeviceType.CURTAIN.getIntValue())+",\"wirelessMode\":1}\"");
        curtain.setDeviceOnline(1);
        this.devices.add(curtain);

        Device venetian = new Device();
        venetian.setMac("24");
        demoDevicePercent.put(venetian.getMac(),66);
        venetian.setDeviceAlias(context.getString(R.string.demo_living_room_venetian));
        venetian.setDeviceType("10000000");
        venetian.setDeviceLogo(String.valueOf(GeneralDeviceType.VENETIAN_BLIND.getIntValue()));
        venetian.setDeviceData("{\"type\":"+GeneralDeviceType.VENETIAN_BLIND.getIntValue()+",\"wirelessMode\":1}\"");
        venetian.setDeviceOnline(1);
        this.devices.add(venetian);


        Device light = new Device();
        light.setMac("25");
        demoDevicePercent.put(light.getMac(),0);
        light.setDeviceAlias(context.getString(R.string.demo_living_room_light));
        light.setDeviceType("10000000");
        light.setDeviceLogo(String.valueOf(GeneralDeviceType.LIGHT.getIntValue()));
        light.setDeviceData("{\"type\":"+GeneralDeviceType.LIGHT.getIntValue()+",\"wirelessMode\":1}\"");
        light.setDeviceOnline(1);
        this.devices.add(light);

        // 2 scenarios
        Scene scene = new Scene();
        // Both demo scenes act on the window and the balcony only: the first sets operation 0 on
        // each, the second calls setTarget(30, -1) on each.
        scene.setSceneCode("31");
        scene.setSceneName(context.getString(R.string.demo_evening));
        ArrayList<LinkedHashMap<String, Object>> rules = new ArrayList<>();
        SceneCmd scene1Device1 = new SceneCmd();
        scene1Device1.setDeviceName(window.getDeviceAlias());
        scene1Device1.setDeviceMac(window.getMac());
        scene1Device1.setOperation(0);
        rules.add(scene1Device1);
        SceneCmd scene1Device2 = new SceneCmd();
        scene1Device2.setDeviceName(balcony.getDeviceAlias());
        scene1Device2.setDeviceMac(balcony.getMac());
        scene1Device2.setOperation(0);
        rules.add(scene1Device2);
        scene.setRules(rules);
        this.scenes.add(scene);
        scene = new Scene();
        scene.setSceneCode("32");
        scene.setSceneName(context.getString(R.string.demo_mood));
        rules = new ArrayList<>();
        SceneCmd scene2Device1 = new SceneCmd();
        scene2Device1.setDeviceName(window.getDeviceAlias());
        scene2Device1.setDeviceMac(window.getMac());
        scene2Device1.setTarget(30,-1);
        rules.add(scene2Device1);
        SceneCmd scene2Device2 = new SceneCmd();
        scene2Device2.setDeviceName(balcony.getDeviceAlias());
        scene2Device2.setDeviceMac(balcony.getMac());
        scene2Device2.setTarget(30,-1);
        rules.add(scene2Device2);
        scene.setRules(rules);
        this.scenes.add(scene);

        // 2 timers
        Timer timer = new Timer();
        // Both demo timers take the first scene's code as their rule. The first runs on days
        // "[1,2,3,4,5]" with time "1" and an offset of -15, the second on "[6,7]" at "20:00:00";
        // both are enabled and repeating.
        timer.setTimerCode("41");
        timer.setRule(this.scenes.get(0).getSceneCode());
        timer.setTimerStatus(1);
        timer.setDays("[1,2,3,4,5]");
        timer.setTime("1");
        timer.setTimeOffset(-15);
        timer.setRepeat(1);
        this.timers.add(timer);
        timer = new Timer();
        timer.setTimerCode("42");
        timer.setRule(this.scenes.get(0).getSceneCode());
        timer.setTimerStatus(1);
        timer.setDays("[6,7]");
        timer.setTime("20:00:00");
        timer.setRepeat(1);
        this.timers.add(timer);

    }

    private void test() {
    }
}
