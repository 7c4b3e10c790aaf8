/*
 * Keeps the signed-in user's smart-home data in memory: data models, devices, homes, zones, rooms,
 * scenes and timers, each in a concurrent map keyed by code or MAC and mirrored into a per-user
 * AppDatabase through AppDao. Callers use the shared instance from getInstance, call init with the
 * Application before any preference or database work, and call getAllCache to load stored rows
 * into the maps. Single saves merge into the cached object or add a new one and then write it;
 * list saves replace a whole map and table; deletes cascade through containers, scene rules and
 * timers. Login account, password, tokens, token time and user JSON live in SharedPreferences,
 * with the real password in EncryptedSharedPreferences on API 23 and later. Queries return fresh
 * ArrayLists, swap in cached devices for copies held in containers, and sort by the order fields.
 */
package com.solmeno.id3.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.solmeno.id3.sdk.cache.AppDao;
import com.solmeno.id3.sdk.cache.AppDatabase;
import com.solmeno.id3.sdk.data.DataModel;
import com.solmeno.id3.sdk.data.DataModelAttr;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Key;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Rule;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Timer;
import com.solmeno.id3.sdk.data.User;
import com.solmeno.id3.sdk.data.Zone;
import com.solmeno.id3.sdk.utils.JSONUtils;
import com.orhanobut.logger.Logger;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach it through getInstance. Database work needs either curUser set or a user JSON
 * already stored, because database() takes its key from one of them.
 */
class DataManager {



    /**
     * Read and written only through the synchronized isLan and setLan pair; nothing else in this
     * class reads it.
     */
    private boolean isLan;
    /**
     * Keyed by model code. ConcurrentHashMap rejects null keys and values, so putting an object
     * whose code is null throws; saveDataModelList filters out empty codes first.
     */
    private Map<String, DataModel>   dataModelMap   = new ConcurrentHashMap<>();
    /**
     * Keyed by MAC and holding the canonical device objects. Home, zone and room lists may hold
     * other Device copies, and the list queries replace them with the entry here when one exists.
     */
    private Map<String, Device>  deviceMap      = new ConcurrentHashMap<>();
    /**
     * Homes, zones and rooms are keyed by getCode. A room is tied to a home only through its zone
     * code and that zone's home code.
     */
    private Map<String, Home>    homeMap        = new ConcurrentHashMap<>();
    private Map<String, Zone>    zoneMap        = new ConcurrentHashMap<>();
    private Map<String, Room>    roomMap        = new ConcurrentHashMap<>();
    /**
     * Scenes are keyed by scene code and timers by timer code. A timer is linked to a device or
     * scene through the MAC or scene code in its Rule.
     */
    private Map<String, Scene>   sceneMap       = new ConcurrentHashMap<>();
    private Map<String, Timer>   timerMap       = new ConcurrentHashMap<>();
    /**
     * Set by init. While it is null, the preference methods do nothing or return null or 0.
     */
    private Application          context;
    /**
     * Filled lazily from the stored user JSON by getCurUser. Its user code selects the database
     * that database() and closeDB open and close.
     */
    private User                 curUser;

    public DataManager() {

    }

    /**
     * The one instance handed out by getInstance, created when the class loads.
     */
    private static DataManager dataManager = new DataManager();

    /**
     * Encrypted preferences handle shared by saveLoginInfo, clearLoginInfo and getLoginInfo.
     * Whichever of them runs first on API 23 or later creates it, with a master key from
     * MasterKeys.getOrCreate.
     */
    public SharedPreferences  sharedPreferences = null;

    /**
     * Removes every device with this MAC from the device lists of all cached homes, zones and
     * rooms. Iterator.remove lets entries be dropped during the walk without a
     * ConcurrentModificationException from the list. mac must be non-null because equals is called
     * on it; deleteDevice always passes one.
     */
    private void deleteHomeZoneRoomDevice(String mac){
        for(Home home:homeMap.values()){
            if(home.getDevices()!=null){
                boolean isChange=false;
                Iterator iterator = home.getDevices().iterator();
                while (iterator.hasNext()){
                    Device  temp = (Device) iterator.next();
                    if(mac.equals(temp.getMac())){
                        isChange=true;
                        iterator.remove();
                    }
                }
                // Only containers that actually lost an entry are written back, so homes that were
                // not touched cost no database write. The same rule holds for zones and rooms
                // below.
                if(isChange){
                    database().dbDao().insertHome(home);
                }
            }
        }
        for(Zone zone:zoneMap.values()){
            if(zone.getDevices()!=null){
                boolean isChange=false;
                Iterator iterator = zone.getDevices().iterator();
                while (iterator.hasNext()){
                    Device temp = (Device) iterator.next();
                    if(mac.equals(temp.getMac())){
                        isChange=true;
                        iterator.remove();
                    }
                }
                if(isChange){
                    database().dbDao().insertZone(zone);
                }
            }
        }
        for(Room room:roomMap.values()){
            if(room.getDevices()!=null){
                boolean isChange=false;
                Iterator iterator = room.getDevices().iterator();
                while (iterator.hasNext()){
                    Device temp = (Device) iterator.next();
                    if(mac.equals(temp.getMac())){
                        isChange=true;
                        iterator.remove();
                    }
                }
                if(isChange){
                    database().dbDao().insertRoom(room);
                }
            }
        }
    }

    /**
     * Scene rules are raw LinkedHashMaps, and a rule is removed when its "mac" entry equals mac. A
     * scene with rules left is saved again. A scene left with none is dropped from the map and
     * database together with its timers. Example: a scene with rules for A and B keeps one rule
     * after A is deleted, and disappears when B is deleted later.
     */
    private void deleteSceneDevice(String mac){
        if(TextUtils.isEmpty(mac)){
            return;
        }
        Iterator<Map.Entry<String, Scene>> iterator = sceneMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Scene scene = iterator.next().getValue();
            if (scene.getRules() != null) {
                boolean ischange = false;
                Iterator<LinkedHashMap<String, Object>> rulesIterator = scene.getRules().iterator();
                while (rulesIterator.hasNext()) {
                    LinkedHashMap<String, Object> rule = rulesIterator.next();
                    if (rule != null && rule.containsKey("mac")&&mac.equals(rule.get("mac"))) {
                        ischange = true;
                        rulesIterator.remove();
                    }
                }
                if (ischange) {
                    if(scene.getRules().size()==0){
                        // Removing through the entry-set iterator takes the scene out of sceneMap
                        // during the walk. ConcurrentHashMap iterators support this.
                        iterator.remove();
                        database().dbDao().deleteScene(scene);
                        deleteTimerScene(scene.getSceneCode());
                    }else{
                        database().dbDao().insertScene(scene);
                    }
                }
            }
        }
    }

    /**
     * Drops every timer whose Rule targets this MAC from the map and the database. Timers without
     * a Rule are kept.
     */
    private void deleteTimerDevice(String mac){
        if(TextUtils.isEmpty(mac)){
            return;
        }
        Iterator<Map.Entry<String, Timer>> iterator = timerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Timer> timerEntry = iterator.next();
            Rule sceneRule=timerEntry.getValue().getRule();
            if (sceneRule != null&&mac.equals(sceneRule.getMac())) {
                iterator.remove();
                database().dbDao().deleteTimer(timerEntry.getValue());
            }
        }
    }
    /**
     * Same as deleteTimerDevice but matches the Rule's scene code. deleteScene and
     * deleteSceneDevice both call it, so no timer is left pointing at a removed scene.
     */
    private void deleteTimerScene(String sceneCode){
        if(TextUtils.isEmpty(sceneCode)){
            return;
        }
        Iterator<Map.Entry<String, Timer>> iterator = timerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Timer> timerEntry = iterator.next();
            Rule sceneRule=timerEntry.getValue().getRule();
            if (sceneRule != null&&sceneCode.equals(sceneRule.getSceneCode())) {
                iterator.remove();
                database().dbDao().deleteTimer(timerEntry.getValue());
            }
        }
    }

    public static DataManager getInstance() {
        return dataManager;
    }

    /**
     * Sorts in place in ascending order of getOrder. The cast is chosen from the first argument's
     * type, so the list must hold one kind of object. Types not handled here compare as equal, and
     * because Collections.sort is stable they keep their order. Example: orders 3, 1, 2 become 1,
     * 2, 3.
     */
    private void sort(ArrayList<?> datas) {
        if (datas == null || datas.isEmpty()) {
            return;
        }

        Collections.sort(datas, new Comparator<Object>() {

            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof Scene) {
                    return ((Scene) o1).getOrder() - ((Scene) o2).getOrder();
                } else if (o1 instanceof  Room) {
                    return ((Room) o1).getOrder() - ((Room) o2).getOrder();
                } else if (o1 instanceof Device) {
                    return ((Device) o1).getOrder() - ((Device) o2).getOrder();
                }else if (o1 instanceof Zone) {
                    return ((Zone) o1).getOrder() - ((Zone) o2).getOrder();
                } else if (o1 instanceof Timer) {
                    return ((Timer) o1).getOrder() - ((Timer) o2).getOrder();
                } else {
                    return 0;
                }
            }
        });
    }



    /**
     * Sorts by orderInRoom instead of order, so a device can sit at one place in its room list and
     * at another in the home-wide list. orderRoomDeviceList sets this field.
     */
    private void sortDeviceInRoom(ArrayList<?> datas) {
        if (datas == null || datas.isEmpty()) {
            return;
        }

        Collections.sort(datas, new Comparator<Object>() {

            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof Device) {
                    return ((Device) o1).getOrderInRoom() - ((Device) o2).getOrderInRoom();
                } else {
                    return 0;
                }
            }
        });
    }


    /**
     * Runs function on t on the RxJava io scheduler and delivers on the Android main thread. Both
     * the result and any error are dropped, so a failing database write is silent. No Disposable
     * is kept, so the work cannot be cancelled.
     */
    public <T> void asyncOperate(final T t, Function<T,Object> function) {
        Flowable.just(t)
                .map(function)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                    }
                });
    }

    /**
     * Clears stored login info and tokens, then empties every table in the current user's
     * database. The in-memory maps are not touched; destroy clears those.
     */
    public void clearAllUserData() {
        clearLoginInfo();
        clearToken();
        AppDao dbDao = database().dbDao();
        dbDao.deleteAllDataModel();
        dbDao.deleteAllDevice();
        dbDao.deleteAllTimer();
        dbDao.deleteAllScene();
        dbDao.deleteAllRoom();
        dbDao.deleteAllZone();
        dbDao.deleteAllHome();
    }

    /**
     * Removes the account and the plain password entry from the default preferences, and on API 23
     * or later the real password from the encrypted file. apply() writes to disk asynchronously.
     */
    public void clearLoginInfo() {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("loginAccount").apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("loginPassword").apply();
            // EncryptedSharedPreferences needs API 23, so on older devices only the default
            // entries are removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (sharedPreferences == null) {
                        // The handle is created on first use. A key store or file failure is
                        // printed and the removal skipped, and the method still returns normally.
                        sharedPreferences = EncryptedSharedPreferences.create(
                                "shared_preferences_filename",
                                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                                context,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        );
                    }
                    sharedPreferences.edit().remove("loginPassword").apply();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Removes both stored tokens and clears them on the cached user object. The stored user JSON
     * is not rewritten.
     */
    public void clearToken() {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("accessToken").apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("refreshToken").apply();
        }
        if (curUser != null) {
            curUser.setAccessToken(null);
            curUser.setRefreshToken(null);
        }
    }

    /**
     * deleteDevice runs the full cascade for the child. The child is then removed from the host's
     * child list, which matches by Device.equals. When the child was not cached, a placeholder
     * that holds only the MAC is used for that match. The host is written again only if it has a
     * child list.
     */
    public void deleteChildDevice(String childMac,String hostMac){
        Device child=deleteDevice(childMac);
        Device host=getDevice(hostMac);
        if(child==null){
            child = new Device();
            child.setMac(childMac);
        }
        if (host != null) {
            if(host.getChilds()!=null){
                host.getChilds().remove(child);
                database().dbDao().insertDevice(host);
            }
        }

    }

    /**
     * The value returned by remove, null for an unknown code, is passed straight to the DAO.
     */
    public void deleteDataModel(String modelCode) {
        DataModel dataModel = dataModelMap.remove(modelCode);
        database().dbDao().deleteDataModel(dataModel);
    }

    /**
     * Takes the device out of deviceMap, or builds a placeholder from the MAC so cleanup still
     * runs. A cached host with children has each child deleted too. For every device, the map
     * entry and the device row are removed, along with container entries, scene rules and timers
     * for that MAC. Example: host H with children C1 and C2 gets three passes. Returns the removed
     * device or the placeholder, never null.
     */
    public Device deleteDevice(String mac) {
        Device old = deviceMap.remove(mac);
        if(old == null){
            old = new Device();
            old.setMac(mac);
        }
        ArrayList<Device> devices = new ArrayList<>();
        devices.add(old);
        if( old.isHost()&&old.hasChildDevice()){
            devices.addAll(old.getChilds());
        }
        for(Device device:devices) {
            deviceMap.remove(device.getMac());
            database().dbDao().deleteDevice(device);
            deleteHomeZoneRoomDevice(device.getMac());
            deleteSceneDevice(device.getMac());
            deleteTimerDevice(device.getMac());
        }
        return old;
    }

    /**
     * Removes only the home. Its zones, rooms and devices stay cached and stored.
     */
    public void deleteHome(String homeCode) {
        Home home = homeMap.remove(homeCode);
        database().dbDao().deleteHome(home);
    }

    /**
     * Removes the device from this home's own list by equals and writes the home even when nothing
     * matched. The device stays in deviceMap and in any zone or room.
     */
    public void deleteHomeDevice(String homeCode, Device device) {
        Home home = getHome(homeCode);
        if (home != null) {
            ArrayList<Device> oldDevices = home.getDevices();
            if (oldDevices != null) {
                oldDevices.remove(device);
            }
            database().dbDao().insertHome(home);
        }
    }

    /**
     * Removes only the room; devices listed in it stay cached.
     */
    public void deleteRoom(String roomCode) {
        Room room = roomMap.remove(roomCode);
        database().dbDao().deleteRoom(room);
    }

    /**
     * Room version of deleteHomeDevice; the room is written whether or not the device was in its
     * list.
     */
    public void deleteRoomDevice(String roomCode, Device device) {
        Room room = getRoom(roomCode);
        if (room != null) {
            ArrayList<Device> oldDevices = room.getDevices();
            if (oldDevices != null) {
                oldDevices.remove(device);
            }
            database().dbDao().insertRoom(room);
        }
    }

    /**
     * Also deletes every timer whose Rule targets this scene code.
     */
    public void deleteScene(String sceneCode) {
        Scene scene = sceneMap.remove(sceneCode);
        database().dbDao().deleteScene(scene);
        deleteTimerScene(sceneCode);
    }

    /**
     * An unknown code passes null to the DAO, as in the other single deletes.
     */
    public void deleteTimer(String timerCode) {
        Timer timer = timerMap.remove(timerCode);
        database().dbDao().deleteTimer(timer);
    }

    public void deleteZone(String zoneCode) {
        Zone zone = zoneMap.remove(zoneCode);
        database().dbDao().deleteZone(zone);
    }

    /**
     * Empties every map, then closes the database chosen by closeDB. curUser and all preferences
     * stay, so a later getAllCache reads the same user's database again.
     */
    public void destroy() {
        dataModelMap.clear();
        deviceMap.clear();
        sceneMap.clear();
        timerMap.clear();
        homeMap.clear();
        zoneMap.clear();
        roomMap.clear();

        // Must run while curUser is still set, so the key matches the one database() used.
        closeDB();
    }

    /**
     * Null before init or when no token was ever saved. isLoginedIn relies on this.
     */
    public String getAccessToken() {
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getString("accessToken", null) : null;
    }

    /**
     * Reads all seven tables and puts every row into its map. The maps are not cleared first, so
     * cached entries missing from the database remain. A row whose key getter returns null makes
     * ConcurrentHashMap throw.
     */
    public void getAllCache() {
        List<DataModel> dataModels      = database().dbDao().getAllDataModel();
        List<Device>    devices         = database().dbDao().getAllDevice();
        List<Home>      homes           = database().dbDao().getAllHome();
        List<Zone>      zones           = database().dbDao().getAllZone();
        List<Room>      rooms           = database().dbDao().getAllRoom();
        List<Scene>     scenes          = database().dbDao().getAllScene();
        List<Timer>     timers          = database().dbDao().getAllTimer();
        for (DataModel dataModel : dataModels) {
            dataModelMap.put(dataModel.getModelCode(), dataModel);
        }
        for (Device device : devices) {
            deviceMap.put(device.getMac(), device);
        }
        for (Home home : homes) {
            homeMap.put(home.getCode(), home);
        }
        for (Zone zone : zones) {
            zoneMap.put(zone.getCode(), zone);
        }
        for (Room room : rooms) {
            roomMap.put(room.getCode(), room);
        }
        for (Scene scene : scenes) {
            sceneMap.put(scene.getSceneCode(), scene);
        }
        for (Timer timer : timers) {
            timerMap.put(timer.getTimerCode(), timer);
        }
        Logger.i("getAllCache done");
    }

    /**
     * Returns the host's children, each replaced by its deviceMap entry when that MAC is cached.
     * The list is empty when the MAC is empty, the host is unknown or it has no child list.
     */
    public ArrayList<Device> getChildListInDevice(String devMac){
        ArrayList<Device> childs=new ArrayList<>();
        if(TextUtils.isEmpty(devMac)){
            return childs;
        }
        Device host = getDevice(devMac);
        if(host==null){
            return childs;
        }
        if(host.getChilds()!=null){
            for(Device temp:host.getChilds()){
                Device old = deviceMap.get(temp.getMac());
                if(old!=null){
                    childs.add(old);
                }else{
                    childs.add(temp);
                }
            }
        }
        return childs;
    }

    /**
     * Loads the user from stored JSON on first call. It stays null when nothing usable is stored
     * or init has not run, and the load is tried again on the next call.
     */
    public User getCurUser() {
        if (curUser == null) {
            curUser = getUser();
        }
        return curUser;
    }

    /**
     * Returns the home flagged current, or else the first home in map iteration order.
     * ConcurrentHashMap does not keep insertion order, so that fallback is arbitrary. Returns null
     * when no homes are cached.
     */
    public Home getCurrentHome() {
        for (Home home : homeMap.values()) {
            if (home.isCurrent()) {
                return home;
            }
        }
        for (Home home : homeMap.values()) {
            return home;
        }
        return null;
    }

    public DataModel getDataModel(String modelCode) {
        return dataModelMap.get(modelCode);
    }

    /**
     * The lookups by code here and below return null for a null or empty key instead of querying
     * the map.
     */
    public Device getDevice(String mac) {
        return TextUtils.isEmpty(mac) ? null : deviceMap.get(mac);
    }

    /**
     * Keys are read in pairs: 1 and 2, 3 and 4, 5 and 6. A pair is added only when its odd key is
     * non-empty, and then both maps are added. Example: key_1 "s1" and key_2 empty give two
     * entries, {code=s1, Scene=...} and an empty map.
     */
    public ArrayList<HashMap<String,Object>> getDeviceKeyList(String deviceMac){
        ArrayList<HashMap<String,Object>>  result=new ArrayList<>();
        if(TextUtils.isEmpty(deviceMac)){
            return result;
        }
        Device device = getDevice(deviceMac);
        Key    keyList =  device.getKeylist();
        if(!TextUtils.isEmpty(keyList.getKey_1())){
            result.add(getDeviceSceneMap(keyList.getKey_1()));
            result.add(getDeviceSceneMap(keyList.getKey_2()));
        }
        if(!TextUtils.isEmpty(keyList.getKey_3())) {
            result.add(getDeviceSceneMap(keyList.getKey_3()));
            result.add(getDeviceSceneMap(keyList.getKey_4()));
        }
        if(!TextUtils.isEmpty(keyList.getKey_5())) {
            result.add(getDeviceSceneMap(keyList.getKey_5()));
            result.add(getDeviceSceneMap(keyList.getKey_6()));
        }
        return result;
    }

    /**
     * Devices of the current home with host devices left out, or an empty list when there is no
     * home.
     */
    public ArrayList<Device> getDeviceListInHome() {
        Home home=getCurrentHome();
        if(home==null){
            return new ArrayList<>();
        }
        return getDeviceListInHome(home.getCode(),false);
    }

    /**
     * Copies the room's list, leaves out hosts unless isContainHost is true, swaps in cached
     * devices, and sorts by orderInRoom. An unknown room gives an empty list.
     */
    public ArrayList<Device> getDeviceListInRoom(String roomCode,boolean isContainHost) {
        ArrayList<Device> devices = new ArrayList<Device>();
        ArrayList<Device>  all=new ArrayList<>();
        Room room = getRoom(roomCode);
        if (room != null && room.getDevices() != null) {
            all.addAll(room.getDevices());
        }
        for (Device device : all) {
            if(!isContainHost&&device.isHost()){
                continue;
            }
            if (deviceMap.containsKey(device.getMac())) {
                devices.add(deviceMap.get(device.getMac()));
            } else {
                devices.add(device);
            }
        }
        sortDeviceInRoom(devices);
        return devices;
    }

    /**
     * Joins the device lists of the zone's rooms, in room order. Each room's part is sorted on its
     * own, and devices held directly in the zone's list are not included.
     */
    public ArrayList<Device> getDeviceListInZone(String zoneCode,boolean isContainHost) {
        ArrayList<Device> devices = new ArrayList<Device>();
        ArrayList<Zone> zones = new ArrayList<Zone>();
        Zone found = getZone(zoneCode);
        if (found != null) {
            zones.add(found);
        }
        for(Zone zone:zones){
            ArrayList<Room> rooms = getRoomListInZone(zone.getCode());
            for(Room room:rooms) {
                devices.addAll(getDeviceListInRoom(room.getCode(),isContainHost));
            }
        }

        return devices;
    }

    /**
     * Searches rooms of every cached home, found through zones, and returns the first whose list
     * contains the device by equals. Rooms whose zone belongs to no cached home are not searched.
     */
    public Room getDeviceRoom(Device device){
        if(device==null){
            return null;
        }
        ArrayList<Home>     homeList = getHomeList();
        ArrayList<Room> roomList=new ArrayList<>();
        for(Home home:homeList){
            roomList.addAll(getRoomListInHome(home.getCode()));
        }
        for(Room room:roomList){
            if(room.getDevices()!=null&&room.getDevices().contains(device)){
                return room;
            }
        }
        return null;
    }

    /**
     * Builds a map with "code" set to the scene code and "Scene" set to the cached scene, which is
     * null when that scene is not cached. An empty code gives an empty map.
     */
    public HashMap<String, Object> getDeviceSceneMap(String sceneCode) {
        HashMap<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(sceneCode)) {
            Scene scene=getScene(sceneCode);
            map.put("code",sceneCode);
            map.put("Scene", scene);
        }
        return map;
    }

    /**
     * Timers whose Rule MAC equals deviceMac, sorted by order.
     */
    public ArrayList<Timer> getDeviceTimerList(String deviceMac) {
        ArrayList<Timer> timers = new ArrayList<>();
        if (TextUtils.isEmpty(deviceMac)) {
            return timers;
        }
        for (Timer timer : timerMap.values()) {
            Rule sceneRule=timer.getRule();
            if (sceneRule==null)continue;
            if (deviceMac.equals(sceneRule.getMac())) {
                timers.add(timer);
            }
        }
        sort(timers);
        return timers;
    }

    public Home getHome(String homeCode) {
        return TextUtils.isEmpty(homeCode) ? null : homeMap.get(homeCode);
    }

    /**
     * A new list, so callers can change it without touching homeMap. The order follows map
     * iteration.
     */
    public ArrayList<Home> getHomeList() {
        ArrayList<Home> homes = new ArrayList<Home>();
        for (Home home : homeMap.values()) {
            homes.add(home);
        }
        return homes;
    }

    /**
     * Hosts from the home's own device list only, not from its zones or rooms, with cached objects
     * swapped in and no sorting.
     */
    public ArrayList<Device> getHostList(String homeCode){
        ArrayList<Device> hosts=new ArrayList<>();
        ArrayList<Device> all=new ArrayList<>();
        Home home=getHome(homeCode);
        if(home!=null&&home.getDevices()!=null){
            all.addAll(home.getDevices());
        }
        for (Device device : all) {
            if(device.isHost()) {
                if (deviceMap.containsKey(device.getMac())) {
                    hosts.add(deviceMap.get(device.getMac()));
                } else {
                    hosts.add(device);
                }
            }
        }
        return hosts;
    }

    /**
     * Looks up the data model named parentAttrName and returns the name of the first attribute
     * that is flagged as a primary key and whose parent attribute name equals parentAttrCode.
     * Returns null when the model or such an attribute is missing.
     */
    public String getMutableJsonArrayPrimaryKey(String parentAttrName,String parentAttrCode){
        DataModel    dataModel = getDataModel(parentAttrName);
        if(dataModel!=null) {
            for (DataModelAttr dataModelAttr : dataModel.getAttrs()) {
                if(!TextUtils.isEmpty(parentAttrCode)&&parentAttrCode.equals(dataModelAttr.getParentAttrName())&&dataModelAttr.isPriKey()){
                    return dataModelAttr.getAttrName();
                }
            }
        }
        return null;
    }



    /**
     * Scans cached hosts for one whose child list holds this MAC and returns the first match. The
     * cost grows with devices times children.
     */
    public Device getParentDeviceByChild(String deviceMac) {
        if (TextUtils.isEmpty(deviceMac)) {
            return null;
        }
        for (Device device : deviceMap.values()) {
            if(device.isHost()){
                if(device.getChilds()!=null){
                    for(Device child:device.getChilds()) {
                        if (deviceMac.equals(child.getMac())) {
                            return device;
                        }
                    }
                }

            }

        }
        return null;
    }

    public String getRefreshToken() {
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getString("refreshToken", null) : null;
    }

    public Room getRoom(String roomCode) {
        return TextUtils.isEmpty(roomCode) ? null : roomMap.get(roomCode);
    }

    /**
     * A room belongs to the current home only through a zone whose home code equals the home's
     * code. Every cached zone needs a non-null home code, because equals is called on it.
     */
    public ArrayList<Room> getRoomListInHome() {
        ArrayList<Room> rooms = new ArrayList<Room>();
        Home home = getCurrentHome();
        if (home == null) {
            return rooms;
        }
        for(Zone zone:zoneMap.values()) {
            if(zone.getHomeCode().equals(home.getCode())){
                for (Room room : roomMap.values()) {
                    if (zone.getCode().equals(room.getZoneCode())) {
                        rooms.add(room);
                    }
                }
            }
        }
        sort(rooms);
        return rooms;
    }

    /**
     * A null zone code gives an empty list. The result is sorted by room order.
     */
    public ArrayList<Room> getRoomListInZone(String zoneCode) {
        ArrayList<Room> rooms = new ArrayList<Room>();
        if(zoneCode!=null) {
            for (Room room : roomMap.values()) {
                if (zoneCode.equals(room.getZoneCode())) {
                    rooms.add(room);
                }
            }
        }
        sort(rooms);
        return rooms;
    }

    public Scene getScene(String sceneCode) {
        return TextUtils.isEmpty(sceneCode) ? null : sceneMap.get(sceneCode);
    }

    /**
     * Scenes whose area code equals the current home's code, sorted. The list is empty when there
     * is no home.
     */
    public ArrayList<Scene> getSceneList() {
        ArrayList<Scene> scenes = new ArrayList<Scene>();
        Home home = getCurrentHome();
        if(home!=null)
        for (Scene scene : sceneMap.values()) {
            if(home.getCode().equals(scene.getAreaCode()))
            scenes.add(scene);
        }
        sort(scenes);
        return scenes;
    }

    /**
     * Timers whose Rule scene code equals sceneCode, sorted by order.
     */
    public ArrayList<Timer> getSceneTimerList(String sceneCode) {
        ArrayList<Timer> timers = new ArrayList<>();
        if (TextUtils.isEmpty(sceneCode)) {
            return timers;
        }
        for (Timer timer : timerMap.values()) {
            Rule sceneRule=timer.getRule();
            if (sceneRule==null)continue;
            if (sceneCode.equals(sceneRule.getSceneCode())) {
                timers.add(timer);
            }
        }
        sort(timers);
        return timers;
    }

    public Timer getTimer(String timerCode) {
        return TextUtils.isEmpty(timerCode) ? null : timerMap.get(timerCode);
    }

    /**
     * Timers whose area code equals the current home's code, sorted.
     */
    public ArrayList<Timer> getTimerList() {
        ArrayList<Timer> timers = new ArrayList<Timer>();
        Home home = getCurrentHome();
        if(home!=null)
        for (Timer timer : timerMap.values()) {
            if(home.getCode().equals(timer.getAreaCode()))
                timers.add(timer);
        }
        sort(timers);
        return timers;
    }

    /**
     * Millisecond timestamp from the "tokentimer" preferences, keyed by user. Returns 0 when
     * nothing is stored or init has not run.
     */
    public long getTokenTime(String user) {
        if (context != null) {
            SharedPreferences spf = context.getSharedPreferences("tokentimer", Context.MODE_PRIVATE);
            return spf.getLong(user, 0);
        } else {
            return 0;
        }

    }

    /**
     * Deserializes the "user" preference with JSONUtils and returns null before init.
     */
    public User getUser() {
        return context != null ? JSONUtils.fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("user", null), User.class) : null;
    }

    public Zone getZone(String zoneCode) {
        return TextUtils.isEmpty(zoneCode) ? null : zoneMap.get(zoneCode);
    }

    /**
     * Zones whose home code equals homeCode, sorted. A null code gives an empty list.
     */
    public ArrayList<Zone> getZoneListInHome(String homeCode) {
        ArrayList<Zone> zones = new ArrayList<Zone>();
        if(homeCode!=null){
            for (Zone zone : zoneMap.values()) {
                if (homeCode.equals(zone.getHomeCode())) {
                    zones.add(zone);
                }
            }
        }
        sort(zones);
        return zones;
    }

    /**
     * Must be called before any preference or database method, which read this context.
     */
    public void init(Application context) {
        this.context = context;
    }

    public synchronized boolean isLan() {
        return isLan;
    }

    /**
     * Checks only that an access token is stored; expiry is handled by isTokenValid.
     */
    public boolean isLoginedIn() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    /**
     * True only when the data model exists, has an attribute for parentAttrCode, and that
     * attribute's value data type equals 5.
     */
    public boolean isMutableJsonArrayType(String parentAttrName,String parentAttrCode){
        if(TextUtils.isEmpty(parentAttrName))return false;
        DataModel    dataModel = getDataModel(parentAttrName);
        if(dataModel==null) {
            return false;
        }
        DataModelAttr dataModelAttr = dataModel.getDataModelAttr(parentAttrCode);
        return dataModelAttr!=null&&dataModelAttr.getValueDataType() == 5;
    }

    /**
     * Example: a time T saved by saveTokenTime gives true while now is at most T + 604500000 ms.
     * With no saved time getTokenTime returns 0, so the bound is 604500000 ms after the epoch and
     * the result is false.
     */
    public boolean isTokenValid(String user) {
        // Token lives 7 days; treat it as expired 5 minutes early
        return System.currentTimeMillis() <= getTokenTime(user) + 604800000L - 300000L;
    }

    /**
     * Sets order to the list index on each passed device and on its cached counterpart, which may
     * be a different object, so the in-memory order changes at once. Example: [B, A, C] gives B 0,
     * A 1 and C 2, and getDeviceListInHome then sorts them in that order. The caller's objects are
     * what gets written.
     */
    public void orderHomeDeviceList(ArrayList<Device> devices) {
        if (devices == null || devices.size() == 0) {
            return;
        }
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            if (device != null) {
                device.setOrder(i);
                Device old = deviceMap.get(device.getMac());
                if (old != null) {
                    old.setOrder(i);
                }
            }
        }
        // The write runs on the io thread after this method returns, and a failure is dropped.
        asyncOperate(devices, new Function<ArrayList<Device>, Object>() {
            @Override
            public Boolean apply(@io.reactivex.annotations.NonNull ArrayList<Device> devices){
                database().dbDao().insertDeviceList(devices);
                return true;
            }
        });
    }
    /**
     * Same as orderHomeDeviceList but sets orderInRoom, the field that sortDeviceInRoom reads for
     * room lists.
     */
    public void orderRoomDeviceList(ArrayList<Device> devices) {
        if (devices == null || devices.size() == 0) {
            return;
        }
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.get(i);
            if (device != null) {
                device.setOrderInRoom(i);
                Device old = deviceMap.get(device.getMac());
                if (old != null) {
                    old.setOrderInRoom(i);
                }
            }
        }
        asyncOperate(devices, new Function<ArrayList<Device>, Object>() {
            @Override
            public Boolean apply(@io.reactivex.annotations.NonNull ArrayList<Device> devices){
                database().dbDao().insertDeviceList(devices);
                return true;
            }
        });
    }
    /**
     * Index-as-order for rooms, applied to both the passed and the cached objects, then written
     * asynchronously.
     */
    public void orderRoomList(ArrayList<Room> rooms) {
        if (rooms == null || rooms.size() == 0) {
            return;
        }
        for (int i = 0; i < rooms.size(); i++) {
            Room room = rooms.get(i);
            if (room != null) {
                room.setOrder(i);
                Room old = roomMap.get(room.getCode());
                if (old != null) {
                    old.setOrder(i);
                }
            }
        }
        asyncOperate(rooms, new Function<ArrayList<Room>, Object>() {
            @Override
            public Boolean apply(@io.reactivex.annotations.NonNull ArrayList<Room> rooms){
                database().dbDao().insertRoomList(rooms);
                return true;
            }
        });
    }

    /**
     * Scene version of the same index-as-order pattern, keyed by scene code.
     */
    public void orderSceneList(ArrayList<Scene> scenes) {
        if (scenes == null || scenes.size() == 0) {
            return;
        }
        for (int i = 0; i < scenes.size(); i++) {
            Scene scene = scenes.get(i);
            if (scene != null) {
                scene.setOrder(i);
                Scene old = sceneMap.get(scene.getSceneCode());
                if (old != null) {
                    old.setOrder(i);
                }
            }
        }
        asyncOperate(scenes, new Function<ArrayList<Scene>, Object>() {
            @Override
            public Boolean apply(@io.reactivex.annotations.NonNull ArrayList<Scene> scenes){
                database().dbDao().insertSceneList(scenes);
                return true;
            }
        });
    }

    /**
     * Timer version, keyed by timer code; getTimerList and the timer queries sort by the result.
     */
    public void orderTimerList(ArrayList<Timer> timers) {
        if (timers == null || timers.size() == 0) {
            return;
        }
        for (int i = 0; i < timers.size(); i++) {
            Timer timer = timers.get(i);
            if (timer != null) {
                timer.setOrder(i);
                Timer old = timerMap.get(timer.getTimerCode());
                if (old != null) {
                    old.setOrder(i);
                }
            }
        }
        asyncOperate(timers, new Function<ArrayList<Timer>, Object>() {
            @Override
            public Boolean apply(@io.reactivex.annotations.NonNull ArrayList<Timer> timers){
                database().dbDao().insertTimerList(timers);
                return true;
            }
        });
    }

    /**
     * Zone version; getZoneListInHome sorts by the order set here.
     */
    public void orderZoneList(ArrayList<Zone> zones) {
        if (zones == null || zones.size() == 0) {
            return;
        }
        for (int i = 0; i < zones.size(); i++) {
            Zone zone = zones.get(i);
            if (zone != null) {
                zone.setOrder(i);
                Zone old = zoneMap.get(zone.getCode());
                if (old != null) {
                    old.setOrder(i);
                }
            }
        }
        asyncOperate(zones, new Function<ArrayList<Zone>, Object>() {
            @Override
            public Boolean apply(@io.reactivex.annotations.NonNull ArrayList<Zone> zones){
                database().dbDao().insertZoneList(zones);
                return true;
            }
        });
    }

    /**
     * Replaces a cached host's children. A new child equal to an old one gets the old one's extras
     * through updateExtra. Every old child is then removed from the map and database, the host is
     * saved with the new list, and the new children are cached and inserted. An unknown parent is
     * ignored, and a null list leaves the host with none.
     */
    public void saveChildInDevice(ArrayList<Device> childs,String parentMac){
        if(TextUtils.isEmpty(parentMac)){
            return;
        }
        Device host = deviceMap.get(parentMac);
        if(host!=null){
            ArrayList<Device> oldChilds = host.getChilds();
            if(oldChilds!=null){
                for(Device temp:oldChilds){
                    if(childs!=null) {
                        int index = childs.indexOf(temp);
                        if (index != -1) {
                            Device old = childs.get(index);
                            old.updateExtra(temp);
                        }
                    }
                    // Old children are removed even when they appear in the new list, because the
                    // new ones are added again below. Children left out of the new list leave the
                    // map and database this way.
                    deviceMap.remove(temp.getMac());
                    database().dbDao().deleteDevice(temp);
                }
            }
            host.setChilds(childs);
            getInstance().saveDevice(host);
            if(null!=childs){
                for(Device device:childs){
                    deviceMap.put(device.getMac(), device);
                }
                database().dbDao().insertDeviceList(childs);
            }
        }
    }

    /**
     * When cached, the existing object is updated in place, so references held elsewhere see the
     * change, and that object is written. Otherwise the new object is cached. saveDevice,
     * saveHome, saveRoom, saveScene, saveTimer and saveZone follow the same pattern.
     */
    public void saveDataModel(DataModel dataModel) {
        DataModel old = dataModelMap.get(dataModel.getModelCode());
        if (old != null) {
            old.update(dataModel);
            dataModel = old;
        } else {
            dataModelMap.put(dataModel.getModelCode(), dataModel);
        }

        database().dbDao().insertDataModel(dataModel);
    }

    /**
     * Replaces all data models. Entries with an empty code are removed from the caller's list, so
     * neither the map nor the table gets them. A null list leaves both empty.
     */
    public void saveDataModelList(ArrayList<DataModel> dataModels) {
        dataModelMap.clear();
        database().dbDao().deleteAllDataModel();

        if (dataModels != null) {
            ListIterator<DataModel> iterator = dataModels.listIterator();
            DataModel dataModel;
            while (iterator.hasNext()) {
                dataModel = iterator.next();
                if (!TextUtils.isEmpty(dataModel.getModelCode())) {
                    dataModelMap.put(dataModel.getModelCode(), dataModel);
                } else {
                    iterator.remove();
                }
            }
            database().dbDao().insertDataModelList(dataModels);
        }
    }

    /**
     * A device already cached keeps its object identity, so containers and children that share it
     * see the update.
     */
    public void saveDevice(Device device) {
        Device old = deviceMap.get(device.getMac());
        if (old != null) {
            old.update(device);
            device = old;
        } else {
            deviceMap.put(device.getMac(), device);
        }
        database().dbDao().insertDevice(device);
    }

    /**
     * A null list wipes devices. Otherwise cached devices are merged with the incoming ones, the
     * table is refilled from the incoming list, and new MACs are added. Unlike the other list
     * saves, the map is not cleared, so its entries for other MACs stay.
     */
    public void saveDeviceList(ArrayList<Device> devices) {
        if (devices == null) {
            deviceMap.clear();
            database().dbDao().deleteAllDevice();
        } else {
            if (deviceMap.size() > 0) {
                Device old;
                for (Device device : devices) {
                    old = deviceMap.get(device.getMac());
                    if (old != null) {
                        // Runs updateExtra on the incoming device before update on the cached one.
                        // In the other order, update would see the incoming device before it
                        // received anything from the cached copy.
                        device.updateExtra(old);
                        old.update(device);
                    }
                }
            }
            database().dbDao().deleteAllDevice();

            for (Device device : devices) {
                // Only MACs seen for the first time are added. A cached object is kept and was
                // already updated above.
                if (!deviceMap.containsKey(device.getMac())) {
                    deviceMap.put(device.getMac(), device);
                }
            }
            database().dbDao().insertDeviceList(devices);
        }
    }

    public void saveHome(Home home) {
        Home old = homeMap.get(home.getCode());
        if (old != null) {
            old.update(home);
            home = old;
        } else {
            homeMap.put(home.getCode(), home);
        }
        database().dbDao().insertHome(home);


    }

    /**
     * Replaces all homes. Incoming homes with a known code first take extras from the cached
     * object, then the map and table are cleared and reloaded. The incoming objects become the
     * cached ones.
     */
    public void saveHomeList(ArrayList<Home> homes) {
        if (homes == null) {
            homeMap.clear();
            database().dbDao().deleteAllHome();
        } else {
            if (homeMap.size() > 0) {
                for (Home home : homes) {
                    if (homeMap.containsKey(home.getCode())) {
                        home.updateExtra(homeMap.get(home.getCode()));
                    }
                }
            }

            // Cleared only after the merge loop, because updateExtra reads the old objects from
            // this map.
            homeMap.clear();
            database().dbDao().deleteAllHome();

            for (Home home : homes) {
                homeMap.put(home.getCode(), home);
            }

            database().dbDao().insertHomeList(homes);
        }
    }

    /**
     * The account is stored in plain preferences. On API 23 or later the password goes to the
     * encrypted file. Example: saveLoginInfo("a", "p") leaves "null" in the default entry and "p"
     * in the encrypted one, and getLoginInfo returns a and p. On older versions the password is
     * not stored.
     */
    public void saveLoginInfo(String account, String password) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("loginAccount", account).apply();
            // The real password is kept only in the encrypted preferences
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("loginPassword", "null").apply();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (sharedPreferences == null) {
                        sharedPreferences = EncryptedSharedPreferences.create(
                                "shared_preferences_filename",
                                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                                context,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        );
                    }
                    sharedPreferences.edit().putString("loginPassword", password).apply();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void saveRoom(Room room) {
        Room old = roomMap.get(room.getCode());
        if (old != null) {
            old.update(room);
            room = old;
        } else {
            roomMap.put(room.getCode(), room);
        }
        database().dbDao().insertRoom(room);

    }

    /**
     * Same full replace as saveHomeList, applied to rooms keyed by code.
     */
    public void saveRoomList(ArrayList<Room> rooms) {
        if (rooms == null) {
            roomMap.clear();
            database().dbDao().deleteAllRoom();
        } else {
            if (roomMap.size() > 0) {
                for (Room room : rooms) {
                    if (roomMap.containsKey(room.getCode())) {
                        room.updateExtra(roomMap.get(room.getCode()));
                    }
                }
            }
            roomMap.clear();
            database().dbDao().deleteAllRoom();

            for (Room room : rooms) {
                roomMap.put(room.getCode(), room);
            }

            database().dbDao().insertRoomList(rooms);
        }
    }

    /**
     * Replaces only the rooms reached from this home through its zones, so the home's zones must
     * be cached first. Matching old rooms give their extras to the incoming ones. Removing through
     * roomMap.values() drops map entries whose value equals an old room. Other homes' rooms are
     * not touched. A null list just deletes.
     */
    public void saveRoomListInHome(ArrayList<Room> rooms, String homeCode) {
        ArrayList<Room> oldRooms = getRoomListInHome(homeCode);
        if (rooms == null) {
            roomMap.values().removeAll(oldRooms);
            database().dbDao().deleteRoomList(oldRooms);
        } else {
            if (oldRooms.size() > 0) {
                int index;
                for (Room room : rooms) {
                    index = oldRooms.indexOf(room);
                    if (index != -1) {
                        room.updateExtra(oldRooms.get(index));
                    }
                }
            }

            roomMap.values().removeAll(oldRooms);
            database().dbDao().deleteRoomList(oldRooms);

            for (Room room : rooms) {
                roomMap.put(room.getCode(), room);
            }
            database().dbDao().insertRoomList(rooms);
        }
    }

    public void saveScene(Scene scene) {
        Scene old = sceneMap.get(scene.getSceneCode());
        if (old != null) {
            old.update(scene);
            scene = old;
        } else {
            sceneMap.put(scene.getSceneCode(), scene);
        }
        database().dbDao().insertScene(scene);
    }

    /**
     * Full replace of scenes with the same extras merge. Timers for scenes that vanish are not
     * removed here.
     */
    public void saveSceneList(ArrayList<Scene> scenes) {
        if (scenes == null) {
            sceneMap.clear();
            database().dbDao().deleteAllScene();
        } else {
            if (sceneMap.size() > 0) {
                for (Scene scene : scenes) {
                    if (sceneMap.containsKey(scene.getSceneCode())) {
                        scene.updateExtra(sceneMap.get(scene.getSceneCode()));
                    }
                }
            }
            sceneMap.clear();
            database().dbDao().deleteAllScene();

            for (Scene scene : scenes) {
                sceneMap.put(scene.getSceneCode(), scene);
            }

            database().dbDao().insertSceneList(scenes);
        }
    }

    public void saveTimer(Timer timer) {
        Timer old = timerMap.get(timer.getTimerCode());
        if (old != null) {
            old.update(timer);
            timer = old;
        } else {
            timerMap.put(timer.getTimerCode(), timer);
        }
        database().dbDao().insertTimer(timer);

    }

    /**
     * Full replace of timers keyed by timer code, with extras from the cached timer of the same
     * code.
     */
    public void saveTimerList(ArrayList<Timer> timers) {
        if (timers == null) {
            timerMap.clear();
            database().dbDao().deleteAllTimer();
        } else {
            if (timerMap.size() > 0) {
                for (Timer timer : timers) {
                    if (timerMap.containsKey(timer.getTimerCode())) {
                        timer.updateExtra(timerMap.get(timer.getTimerCode()));
                    }
                }
            }
            timerMap.clear();
            database().dbDao().deleteAllTimer();

            for (Timer timer : timers) {
                timerMap.put(timer.getTimerCode(), timer);
            }

            database().dbDao().insertTimerList(timers);
        }
    }

    /**
     * Only the preferences change; the cached user's token fields are not updated.
     */
    public void saveToken(String accessToken, String refreshToken) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("accessToken", accessToken).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("refreshToken", refreshToken).apply();
        }
    }

    /**
     * Stores the current time only when none is stored for this user, so later logins keep the
     * first timestamp. Before storing, the file is cleared, so it holds at most one user. Example:
     * {u1: T1}, then saveTokenTime("u2") gives {u2: now}.
     */
    public void saveTokenTime(String user) {
        if (context != null) {
            SharedPreferences spf = context.getSharedPreferences("tokentimer", Context.MODE_PRIVATE);
            if (spf.getLong(user, 0) == 0) {
                spf.edit().clear().apply();
                spf.edit().putLong(user, System.currentTimeMillis()).apply();
            }
        }
    }

    /**
     * The stored JSON is what getUser reads and what database() falls back on when curUser is
     * null.
     */
    public void saveUser(User user) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user", JSONUtils.toJson(user)).apply();
        }
    }

    public void saveZone(Zone zone) {
        Zone old = zoneMap.get(zone.getCode());
        if (old != null) {
            old.update(zone);
            zone = old;
        } else {
            zoneMap.put(zone.getCode(), zone);
        }
        database().dbDao().insertZone(zone);
    }

    /**
     * Full replace of zones with the same extras merge as the other list saves.
     */
    public void saveZoneList(ArrayList<Zone> zones) {
        if (zones == null) {
            zoneMap.clear();
            database().dbDao().deleteAllZone();
        } else {
            if (zoneMap.size() > 0) {
                for (Zone zone : zones) {
                    if (zoneMap.containsKey(zone.getCode())) {
                        zone.updateExtra(zoneMap.get(zone.getCode()));
                    }
                }
            }
            zoneMap.clear();
            database().dbDao().deleteAllZone();

            for (Zone zone : zones) {
                zoneMap.put(zone.getCode(), zone);
            }

            database().dbDao().insertZoneList(zones);
        }
    }

    /**
     * Removes this home's cached zones from the map and database, then adds the new ones. Unlike
     * saveRoomListInHome, no extras are merged. Rooms in removed zones stay cached. A null list
     * leaves the home with no zones.
     */
    public void saveZoneListInHome(ArrayList<Zone> zones, String homeCode) {
        ArrayList<Zone> oldZones = getZoneListInHome(homeCode);

        zoneMap.values().removeAll(oldZones);
        database().dbDao().deleteZoneList(oldZones);

        if (zones != null) {
            for (Zone zone : zones) {
                zoneMap.put(zone.getCode(), zone);
            }
            database().dbDao().insertZoneList(zones);
        }
    }

    /**
     * Changing the user also changes the key database() uses, so every later DAO call goes to that
     * user's database.
     */
    public void setCurUser(User curUser) {
        this.curUser = curUser;
        saveUser(curUser);
    }

    /**
     * Clears the old current flag and sets the new one in memory at once, and writes each changed
     * home through saveHome on the io thread. With an unknown code the old flag is still cleared,
     * and getCurrentHome then falls back to an arbitrary home. A home that is already current is
     * cleared and set again, which gives two writes.
     */
    public void setCurrentHome(String homeCode) {
        if (!TextUtils.isEmpty(homeCode)) {
            for (Home home : homeMap.values()) {
                if (home.isCurrent()) {
                    home.setCurrent(false);
                    asyncOperate(home, new Function<Home, Object>() {
                        @Override
                        public Object apply(@io.reactivex.annotations.NonNull Home home) throws Exception {
                            saveHome(home);
                            return true;
                        }
                    });
                }
                if (home.getCode().equals(homeCode)) {
                    home.setCurrent(true);
                    asyncOperate(home, new Function<Home, Object>() {
                        @Override
                        public Object apply(@io.reactivex.annotations.NonNull Home home) throws Exception {
                            saveHome(home);
                            return true;
                        }
                    });
                }
            }
        }

    }

    public synchronized void setLan(boolean lan) {
        isLan = lan;
    }
    /**
     * Puts the device in the target home's own list, replacing an equal entry or appending, and
     * removes it from every other home and every room. Zones are not changed. Each container that
     * changed is written.
     */
    public void updateHomeDevice(String homeCode, Device device){
        if (!TextUtils.isEmpty(homeCode)) {
            for (Home home : homeMap.values()) {
                if(home.getCode().equals(homeCode)){
                    ArrayList<Device> homeDevices=home.getDevices();
                    if(homeDevices==null)
                        homeDevices=new ArrayList<>();
                    int index=homeDevices.indexOf(device);
                    if(index != -1){
                        homeDevices.set(index, device);
                    }else{
                        homeDevices.add(device);
                    }
                    home.setDevices(homeDevices);
                    database().dbDao().insertHome(home);
                }else{
                    if(home.getDevices()!=null&&home.getDevices().remove(device)){
                        database().dbDao().insertHome(home);
                    }
                }
            }
            for (Room room : roomMap.values()) {
                if(room.getDevices()!=null&&room.getDevices().remove(device)){
                    database().dbDao().insertRoom(room);
                }

            }
        }
    }
    /**
     * Puts the device in the target room, replacing an equal entry or appending. It is removed
     * from other rooms and from every home's own list, but zone lists are not changed.
     */
    public void updateRoomDevice(String roomCode, Device device){
        if (!TextUtils.isEmpty(roomCode)) {
            for (Room room : roomMap.values()) {
                if(room.getCode().equals(roomCode)){
                    ArrayList<Device> roomDevices=room.getDevices();
                    if(roomDevices==null)
                        roomDevices=new ArrayList<>();
                    int index=roomDevices.indexOf(device);
                    if(index != -1){
                        roomDevices.set(index, device);
                    }else{
                        roomDevices.add(device);
                    }
                    room.setDevices(roomDevices);
                    database().dbDao().insertRoom(room);
                }else{
                    if(room.getDevices()!=null&&room.getDevices().remove(device)){
                        database().dbDao().insertRoom(room);
                    }
                }
            }
            for (Home home : homeMap.values()) {
                if(home.getDevices()!=null&&home.getDevices().remove(device)){
                    database().dbDao().insertHome(home);
                }
            }
        }
    }
    /**
     * Puts the device in the target zone and removes it from other zones and from all rooms. Home
     * lists are not changed.
     */
    public void updateZoneDevice(String zoneCode, Device device){
        if (!TextUtils.isEmpty(zoneCode)) {
            for (Zone zone : zoneMap.values()) {
                if(zone.getCode().equals(zoneCode)){
                    ArrayList<Device> zoneDevices=zone.getDevices();
                    if(zoneDevices==null)
                        zoneDevices=new ArrayList<>();
                    int index=zoneDevices.indexOf(device);
                    if(index != -1){
                        zoneDevices.set(index, device);
                    }else{
                        zoneDevices.add(device);
                    }
                    zone.setDevices(zoneDevices);
                    database().dbDao().insertZone(zone);
                }else{
                    if(zone.getDevices()!=null&&zone.getDevices().remove(device)){
                        database().dbDao().insertZone(zone);
                    }

                }

            }
            for (Room room : roomMap.values()) {
                if(room.getDevices()!=null&&room.getDevices().remove(device)){
                    database().dbDao().insertRoom(room);
                }

            }

        }
    }

    /**
     * Picks the key the same way as database(), so it closes the database that was in use. "id"
     * is the key when no user is known or curUser's code is empty.
     */
    private void closeDB() {
        // When curUser is null but a stored user exists, that user's code is used as is.
        // database() picks its key the same way.
        String key = curUser == null && getUser() != null ? getUser().getUserCode() : curUser != null && !TextUtils.isEmpty(curUser.getUserCode()) ? curUser.getUserCode() : "id";
        AppDatabase.closeDB(context, key);
    }

    /**
     * Resolved again on each DAO access, so a change to curUser takes effect on the next call.
     * With curUser null, a stored user must exist; otherwise getUser() returns null and
     * getUserCode() throws.
     */
    private AppDatabase database() {
        String key = curUser == null ? getUser().getUserCode() : !TextUtils.isEmpty(curUser.getUserCode()) ? curUser.getUserCode() : "id";
        return AppDatabase.getInstance(context, key);
    }

    /**
     * Same as the two-argument overload, but the result and any error reach the given consumers on
     * the main thread.
     */
    public <T> void asyncOperate(final T t, Function<T,Object> function, Consumer<Object> onSuccess, Consumer<Throwable> onFailure) {
        Flowable.just(t)
                .map(function)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, onFailure);
    }

    /**
     * Returns the first cached home whose own device list contains the device by equals; zones and
     * rooms are not searched.
     */
    public Home getHome(Device device){
        if (device == null){ return null;}
        for(Home home : getHomeList()){
            if (home.getDevices() != null && home.getDevices().contains(device)){
                return home;
            }
        }
        return null;
    }

    /**
     * Returns [account, password], with either slot null when it is missing, before init, or when
     * the encrypted read fails.
     */
    public String[] getLoginInfo() {
        String[] loginInfos = new String[2];
        if (context != null) {
            loginInfos[0] = PreferenceManager.getDefaultSharedPreferences(context).getString("loginAccount", null);

            String password = PreferenceManager.getDefaultSharedPreferences(context).getString("loginPassword", null);
            // "null" is the marker that saveLoginInfo writes in the plain entry, meaning the real
            // value is in the encrypted file. Any other value is returned as it is.
            if ("null".equals(password)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (sharedPreferences == null) {
                            sharedPreferences = EncryptedSharedPreferences.create(
                                    "shared_preferences_filename",
                                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                                    context,
                                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                            );
                        }
                        loginInfos[1] = sharedPreferences.getString("loginPassword", null);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                loginInfos[1] = password;
            }
        }

        return loginInfos;
    }

    /**
     * Searches only rooms of the current home, unlike getDeviceRoom, which covers every home.
     */
    public Room getRoom(Device device) {
        if (device == null){ return null;}
        for(Room room : getRoomListInHome()){
            if (room.getDevices() != null && room.getDevices().contains(device)){
                return room;
            }
        }
        return null;
    }

    /**
     * Collects the home's own devices and those of each zone in the home and each room in those
     * zones. Hosts are left out unless isContainHost is true, cached objects are swapped in, and
     * the result is sorted by order. A device listed in two containers appears twice. Example: D
     * in both a zone and a room gives two entries.
     */
    public ArrayList<Device> getDeviceListInHome(String homeCode,boolean isContainHost) {
        ArrayList<Device> devices = new ArrayList<Device>();

        ArrayList<Device>  all=new ArrayList<>();
        Home home = getHome(homeCode);
        if (home != null) {
            if (home.getDevices() != null) {
                all.addAll(home.getDevices());
            }
            for (Zone zone : zoneMap.values()) {
                if(home.getCode().equals(zone.getHomeCode())) {
                    if (zone.getDevices() != null) {
                        all.addAll(zone.getDevices());
                    }
                    for (Room room : roomMap.values()) {
                        if (zone.getCode().equals(room.getZoneCode())) {
                            if (room.getDevices() != null) {
                                all.addAll(room.getDevices());
                            }
                        }
                    }
                }
            }
        }

        for (Device device : all) {
            if(!isContainHost&&device.isHost()){
                continue;
            }
            if (deviceMap.containsKey(device.getMac())) {
                devices.add(deviceMap.get(device.getMac()));
            } else {
                devices.add(device);
            }
        }
        sort(devices);
        return devices;
    }

    /**
     * Same zone-based walk as the no-argument version but for any home code. A null code matches
     * no zone and gives an empty list.
     */
    public ArrayList<Room> getRoomListInHome(String homeCode) {
        ArrayList<Room> rooms = new ArrayList<Room>();

        for(Zone zone:zoneMap.values()) {
            if(zone.getHomeCode().equals(homeCode)){
                for (Room room : roomMap.values()) {
                    if (zone.getCode().equals(room.getZoneCode())) {
                        rooms.add(room);
                    }
                }
            }
        }
        sort(rooms);
        return rooms;
    }
}
