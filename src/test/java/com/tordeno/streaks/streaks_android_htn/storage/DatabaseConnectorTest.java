/*
 * Checks the local SQLite store under Robolectric. A map of column values is inserted into a named
 * table, and the returned model's id is used to read the value back with a raw query. A second
 * table shows the insert is not tied to one table, and the wipe at the end must leave the user
 * table with no rows.
 */
package com.tordeno.streaks.streaks_android_htn.storage;

import android.database.DatabaseUtils;

import com.tordeno.streaks.streaks_android_htn.models.HTModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseConnectorTest {

    @Test
    public void storesARowAndEmptiesTheTables() {
        DatabaseConnector connector = DatabaseConnector.getDatabase(RuntimeEnvironment.getApplication());
        HashMap<String, String> row = new HashMap<>();
        row.put("firstName", "Ann");
        row.put("email", "ann@example.com");

        HTModel model = connector.addModelObjectToTable("user", row);
        // The assertion expects the insert to write the new row id into the caller's map under
        // "_id", so the map and the model report the same id.
        assertEquals(row.get("_id"), model.getID());
        assertEquals("Ann", DatabaseUtils.stringForQuery(connector.db,
                "SELECT firstName FROM user WHERE _id = ?", new String[]{model.getID()}));

        HashMap<String, String> badge = new HashMap<>();
        badge.put("code", "first-step");
        badge.put("name", "First Step");
        // The badge row is found only through the id the returned model gives, so a wrong id would
        // make the query find nothing.
        String badgeId = connector.addModelObjectToTable("badge", badge).getID();
        assertEquals("first-step", DatabaseUtils.stringForQuery(connector.db,
                "SELECT code FROM badge WHERE _id = ?", new String[]{badgeId}));

        // Only the user table is counted after the wipe; zero rows there is the pass condition.
        connector.removeAllDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(connector.db, "user"));
    }
}
