package com.solmeno.id3.sdk.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * One SQLite database per user (by user code): a single table of JSON rows, one per cached
 * object, keyed by type and code.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static final Map<String, AppDatabase> INSTANCES = new HashMap<>();

    private final AppDao dao = new AppDao(this);

    private AppDatabase(Context context, String key) {
        super(context.getApplicationContext(), "id3_cache_" + key + ".db", null, VERSION);
    }

    /**
     * The open database of this user, created on first use.
     */
    public static synchronized AppDatabase getInstance(Context context, String key) {
        AppDatabase database = INSTANCES.get(key);
        if (database == null) {
            database = new AppDatabase(context, key);
            INSTANCES.put(key, database);
        }
        return database;
    }

    public static synchronized void closeDB(Context context, String key) {
        AppDatabase database = INSTANCES.remove(key);
        if (database != null) {
            database.close();
        }
    }

    public AppDao dbDao() {
        return dao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + AppDao.TABLE + " (type TEXT NOT NULL, code TEXT NOT NULL, json TEXT NOT NULL,"
                + " PRIMARY KEY (type, code))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + AppDao.TABLE);
        onCreate(db);
    }
}
