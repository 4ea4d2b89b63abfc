/*
 * Opens and closes a writable SQLite database and defines its five tables: user, badge, activity,
 * commitment and smallstart. The nested helper creates the tables on first open and drops and
 * recreates them all on a version change. Callers must call open() and check its result before
 * getDatabase() returns a usable handle. close() ends both the handle and the helper.
 */
package com.tordeno.streaks.streaks_android_htn.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseAccessor {

    /**
     * Raising this number makes the next open run onUpgrade, which deletes every stored row.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mContext;
    /**
     * Stays null until open() succeeds, and keeps the last handle after close().
     */
    private SQLiteDatabase mDatabase;
    private DatabaseHelper mDatabaseHelper;

    /**
     * Returns null before a successful open(), so callers check the result or the open() return
     * value.
     */
    public synchronized SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public DatabaseAccessor(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(mContext);
    }

    /**
     * Runs close() when the object is garbage collected, so an accessor that was never closed
     * releases its handle then.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    /**
     * Returns false when SQLite throws while opening or migrating; the field then keeps its
     * previous value, which is null on a first attempt. On success, the helper creates or upgrades
     * the schema before the handle comes back.
     */
    public synchronized boolean open() {
        boolean valid;
        try {
            mDatabase = mDatabaseHelper.getWritableDatabase();
            valid = true;
        } catch (SQLiteException e) {
            Log.w("DatabaseAccessor", "Opening the database failed");
            valid = false;
        }
        return valid;
    }

    /**
     * Closes the handle, if open() gave one, before the helper. Call open() again before further
     * use.
     */
    public synchronized void close() {
        if (mDatabase != null) {
            mDatabase.close();
        }
        mDatabaseHelper.close();
    }

    /**
     * Ties the database file name and version to the create and upgrade steps run by
     * getWritableDatabase().
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Passing null as the cursor factory gives default cursors, and the version constant
            // decides whether onUpgrade runs.
            super(context, "smallstarts.db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The IF NOT EXISTS clause makes the onCreate call from onUpgrade safe if a drop was
            // skipped. Every column defaults to an empty string, including DATETIME and BOOLEAN
            // ones, so omitted values read back as '' rather than NULL. AUTOINCREMENT keeps _id
            // values from being reused after deletes.
            String userQuery = "CREATE TABLE IF NOT EXISTS user("+
                    " _id                 INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                    " userID       TEXT DEFAULT '',"+
                    " updatedAt        DATETIME DEFAULT '',"+
                    " createdAt        DATETIME DEFAULT '',"+
                    " email               TEXT DEFAULT '',"+
                    " firstName           TEXT DEFAULT '',"+
                    " lastName            TEXT DEFAULT '',"+
                    " city                TEXT DEFAULT '',"+
                    " zipcode             TEXT DEFAULT '',"+
                    " facebookId          TEXT DEFAULT '',"+
                    " shareActivity       BOOLEAN DEFAULT '',"+
                    " sendHighFives       BOOLEAN DEFAULT '',"+
                    " affiliateID         TEXT DEFAULT '',"+
                    " profilePicturePath  TEXT DEFAULT '',"+
                    " credentialUsername  TEXT DEFAULT '',"+
                    " credentialPassword  TEXT DEFAULT '' );";
            db.execSQL(userQuery);

            // A numeric column given DEFAULT '' stores an empty text value when omitted, because
            // SQLite cannot convert '' to a number.
            String badgeQuery = "CREATE TABLE IF NOT EXISTS badge("+
                    " _id              INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                    " badgeID          INTEGER DEFAULT '',"+
                    " code             TEXT DEFAULT '',"+
                    " updatedAt        DATETIME DEFAULT '',"+
                    " createdAt        DATETIME DEFAULT '',"+
                    " name             TEXT DEFAULT '',"+
                    " exclamation      TEXT DEFAULT '',"+
                    " descriptionText  TEXT DEFAULT '',"+
                    " iconPath         TEXT DEFAULT '' );";
            db.execSQL(badgeQuery);

            // The userID, badgeID and startID columns refer to other tables only by value. There
            // are no foreign-key constraints, so dropping or deleting in any order is allowed.
            String activityQuery = "CREATE TABLE IF NOT EXISTS activity("+
                    " _id              INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                    " activityID       INTEGER DEFAULT '',"+
                    " updatedAt        DATETIME DEFAULT '',"+
                    " createdAt        DATETIME DEFAULT '',"+
                    " type             TEXT DEFAULT '',"+
                    " body             TEXT DEFAULT '',"+
                    " highFiveCount    INTEGER DEFAULT '',"+
                    " highFiveGiven    INTEGER DEFAULT '',"+
                    " userID           INTEGER DEFAULT '',"+
                    " badgeID          INTEGER DEFAULT '',"+
                    " startID          INTEGER DEFAULT '' );";
            db.execSQL(activityQuery);

            // checkIns is a single TEXT column, so however many check-ins there are must fit in
            // one string.
            String commitmentQuery = "CREATE TABLE IF NOT EXISTS commitment("+
                    " _id                     INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                    " commitmentID            INTEGER DEFAULT '',"+
                    " updatedAt               DATETIME DEFAULT '',"+
                    " createdAt               DATETIME DEFAULT '',"+
                    " notificationsEnabled    BOOLEAN DEFAULT '',"+
                    " notificationsFrequency  INTEGER DEFAULT '',"+
                    " notificationsTime       TEXT DEFAULT '',"+
                    " smallStartID            TEXT DEFAULT '',"+
                    " checkIns                TEXT DEFAULT '',"+
                    " completed               BOOLEAN DEFAULT '' );";
            db.execSQL(commitmentQuery);

            // Like the other tables, smallstart keeps its server id separate from the local _id
            // primary key.
            String smallstartQuery = "CREATE TABLE IF NOT EXISTS smallstart("+
                    " _id                 INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
                    " smallStartID       INTEGER DEFAULT '',"+
                    " updatedAt        DATETIME DEFAULT '',"+
                    " createdAt        DATETIME DEFAULT '',"+
                    " name                TEXT DEFAULT '',"+
                    " snippet             TEXT DEFAULT '',"+
                    " descriptionText     TEXT DEFAULT '',"+
                    " category            TEXT DEFAULT '',"+
                    " imagePath           TEXT DEFAULT '',"+
                    " suggestedFrequency  INTEGER DEFAULT '',"+
                    " activeTennesseans   INTEGER DEFAULT '' );";
            db.execSQL(smallstartQuery);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("DatabaseAccessor",
                    "Upgrading database from version " + oldVersion + " to " + newVersion +
                            ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS user");
            db.execSQL("DROP TABLE IF EXISTS badge");
            db.execSQL("DROP TABLE IF EXISTS activity");
            db.execSQL("DROP TABLE IF EXISTS commitment");
            db.execSQL("DROP TABLE IF EXISTS smallstart");
            // Recreates the five empty tables with the current schema.
            onCreate(db);
        }
    }

}
