/*
 * Stores seven kinds of cached objects in the single table of AppDatabase, each as a row holding a
 * type tag, a key code and JSON text. Every kind has insert, list insert, delete, delete-all and
 * get-all methods, and zones and rooms also have list deletes. All of them go through put, delete,
 * deleteAll and getAll, and list operations run in one transaction through inTransaction.
 */
package com.solmeno.id3.sdk.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmeno.id3.sdk.data.DataModel;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Timer;
import com.solmeno.id3.sdk.data.Zone;
import com.solmeno.id3.sdk.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the cached objects of {@link AppDatabase} as JSON. Inserting replaces the row
 * with the same code; objects without a code, and null objects given to delete, are skipped.
 */
public class AppDao {

    /**
     * Package-private so that AppDatabase creates the table under this name.
     */
    static final String TABLE = "cache";

    /**
     * These are the values of the type column; renaming one leaves its existing rows out of reach
     * of these methods.
     */
    private static final String DATA_MODEL = "dataModel";
    private static final String DEVICE = "device";
    private static final String HOME = "home";
    private static final String ZONE = "zone";
    private static final String ROOM = "room";
    private static final String SCENE = "scene";
    private static final String TIMER = "timer";

    private final AppDatabase database;

    AppDao(AppDatabase database) {
        this.database = database;
    }

    // data models, by model code

    public void insertDataModel(DataModel dataModel) {
        // The object must be non-null; a null model code skips the insert.
        put(DATA_MODEL, dataModel.getModelCode(), dataModel);
    }

    public void insertDataModelList(List<DataModel> dataModels) {
        inTransaction(dataModels, this::insertDataModel);
    }

    public void deleteDataModel(DataModel dataModel) {
        if (dataModel != null) {
            delete(DATA_MODEL, dataModel.getModelCode());
        }
    }

    public void deleteAllDataModel() {
        deleteAll(DATA_MODEL);
    }

    public List<DataModel> getAllDataModel() {
        return getAll(DATA_MODEL, DataModel.class);
    }

    // devices, by mac

    public void insertDevice(Device device) {
        // Devices are keyed by mac, so a device without a mac is not cached.
        put(DEVICE, device.getMac(), device);
    }

    public void insertDeviceList(List<Device> devices) {
        inTransaction(devices, this::insertDevice);
    }

    public void deleteDevice(Device device) {
        if (device != null) {
            delete(DEVICE, device.getMac());
        }
    }

    public void deleteAllDevice() {
        deleteAll(DEVICE);
    }

    public List<Device> getAllDevice() {
        return getAll(DEVICE, Device.class);
    }

    // homes, by code

    public void insertHome(Home home) {
        put(HOME, home.getCode(), home);
    }

    public void insertHomeList(List<Home> homes) {
        inTransaction(homes, this::insertHome);
    }

    public void deleteHome(Home home) {
        if (home != null) {
            delete(HOME, home.getCode());
        }
    }

    public void deleteAllHome() {
        deleteAll(HOME);
    }

    public List<Home> getAllHome() {
        return getAll(HOME, Home.class);
    }

    // zones, by code

    public void insertZone(Zone zone) {
        put(ZONE, zone.getCode(), zone);
    }

    public void insertZoneList(List<Zone> zones) {
        inTransaction(zones, this::insertZone);
    }

    public void deleteZone(Zone zone) {
        if (zone != null) {
            delete(ZONE, zone.getCode());
        }
    }

    public void deleteZoneList(List<Zone> zones) {
        inTransaction(zones, this::deleteZone);
    }

    public void deleteAllZone() {
        deleteAll(ZONE);
    }

    public List<Zone> getAllZone() {
        return getAll(ZONE, Zone.class);
    }

    // rooms, by code

    public void insertRoom(Room room) {
        put(ROOM, room.getCode(), room);
    }

    public void insertRoomList(List<Room> rooms) {
        inTransaction(rooms, this::insertRoom);
    }

    public void deleteRoom(Room room) {
        if (room != null) {
            delete(ROOM, room.getCode());
        }
    }

    public void deleteRoomList(List<Room> rooms) {
        inTransaction(rooms, this::deleteRoom);
    }

    public void deleteAllRoom() {
        deleteAll(ROOM);
    }

    public List<Room> getAllRoom() {
        return getAll(ROOM, Room.class);
    }

    // scenes, by scene code

    public void insertScene(Scene scene) {
        put(SCENE, scene.getSceneCode(), scene);
    }

    public void insertSceneList(List<Scene> scenes) {
        inTransaction(scenes, this::insertScene);
    }

    public void deleteScene(Scene scene) {
        if (scene != null) {
            delete(SCENE, scene.getSceneCode());
        }
    }

    public void deleteAllScene() {
        deleteAll(SCENE);
    }

    public List<Scene> getAllScene() {
        return getAll(SCENE, Scene.class);
    }

    // timers, by timer code

    public void insertTimer(Timer timer) {
        put(TIMER, timer.getTimerCode(), timer);
    }

    public void insertTimerList(List<Timer> timers) {
        inTransaction(timers, this::insertTimer);
    }

    public void deleteTimer(Timer timer) {
        if (timer != null) {
            delete(TIMER, timer.getTimerCode());
        }
    }

    public void deleteAllTimer() {
        deleteAll(TIMER);
    }

    public List<Timer> getAllTimer() {
        return getAll(TIMER, Timer.class);
    }

    // the table

    private interface Op<T> {
        void run(T item);
    }

    /**
     * Runs op on each item in one transaction; if any op throws, endTransaction without
     * setTransactionSuccessful rolls back every earlier row too. items must not be null. put and
     * delete call getWritableDatabase again, which returns the same open database, so they join
     * this transaction.
     */
    private <T> void inTransaction(List<T> items, Op<T> op) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            for (T item : items) {
                op.run(item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void put(String type, String code, Object object) {
        // A null code cannot go into the NOT NULL key column, so such objects are skipped.
        if (code == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("code", code);
        values.put("json", JSONUtils.toJson(object));
        // CONFLICT_REPLACE on the (type, code) primary key makes insert an upsert: inserting a
        // home whose code is already stored overwrites its JSON.
        database.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void delete(String type, String code) {
        if (code != null) {
            // Removes at most one row, since type and code together form the primary key.
            database.getWritableDatabase().delete(TABLE, "type = ? AND code = ?", new String[]{type, code});
        }
    }

    private void deleteAll(String type) {
        database.getWritableDatabase().delete(TABLE, "type = ?", new String[]{type});
    }

    /**
     * There is no ORDER BY, so the list comes in whatever order SQLite returns; rows for which
     * fromJson gives null are skipped.
     */
    private <T> List<T> getAll(String type, Class<T> classOfT) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = database.getReadableDatabase().query(TABLE, new String[]{"json"}, "type = ?",
                new String[]{type}, null, null, null)) {
            while (cursor.moveToNext()) {
                T object = JSONUtils.fromJson(cursor.getString(0), classOfT);
                if (object != null) {
                    list.add(object);
                }
            }
        }
        return list;
    }
}
