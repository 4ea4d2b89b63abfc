/*
 * Wraps one shared DatabaseAccessor, opened once, and writes rows into its tables. getDatabase
 * creates and opens the singleton on its first call, and later calls return it unchanged. The
 * insert and delete methods use the stored handle and are synchronized on the instance.
 */
package com.tordeno.streaks.streaks_android_htn.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tordeno.streaks.streaks_android_htn.models.HTModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatabaseConnector {
    Context mContext;
    DatabaseAccessor databaseAccessor;

    private static DatabaseConnector me;
    /**
     * If opening fails on the first call, the instance is still stored with a null handle, and no
     * later call tries to open again.
     */
    public static synchronized DatabaseConnector getDatabase(Context myContext) {
        if(me == null) {
            me = new DatabaseConnector(myContext);
            me.open();
        }
        return me;
    }

    private DatabaseConnector(Context context) {
        mContext = context;
        databaseAccessor = new DatabaseAccessor(mContext);
    }

    /**
     * Reports false when the accessor fails or returns no handle, but getDatabase ignores this
     * result.
     */
    private boolean open() {
        boolean result = databaseAccessor.open();
        db = databaseAccessor.getDatabase();
        if(db==null) result = false;
        return result;
    }

    SQLiteDatabase db;

    /**
     * Moves every entry into ContentValues and then writes the insert result back under "_id".
     * SQLiteDatabase.insert returns -1 on failure, so the model's id becomes "-1" then.
     */
    public synchronized HTModel addModelObjectToTable(String tableName, HashMap<String, String> map) {
        ContentValues cv = new ContentValues();

        for(Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> pairs = it.next();
            cv.put(pairs.getKey(),pairs.getValue());
            // Removing each entry empties the caller's map, so after the call it holds only "_id".
            it.remove();
        }

        map.put("_id",Long.toString(db.insert(tableName, null, cv)));

        // The returned model carries the new row's id.
        HTModel modelObject = new HTModel();
        modelObject.setID(map.get("_id"));

        return modelObject;
    }

    /**
     * Deletes every row from the five tables but keeps the tables themselves, so the schema stays
     * usable.
     */
    public synchronized void removeAllDatabase() {
        db.delete("user", null, null);
        db.delete("activity",null,null);
        db.delete("badge",null,null);
        db.delete("commitment",null,null);
        db.delete("smallstart",null,null);
    }

}
