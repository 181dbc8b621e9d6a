/*
 * Runs under Robolectric against the schema DatabaseHelper creates. Each test gets a writable
 * database, stores updates one at a time through save, and reads them back with getNextUnread or
 * by counting rows with Phone.count. JUnit makes a new instance, and so a new UpdateManager, for
 * each test.
 */
package com.sydarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the queue of updates rests on, on the database the app creates. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    Context context;

    SQLiteDatabase db;

    UpdateManager updates = new UpdateManager();

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Wraps one update of provider type 1 in a list, as saveUpdates wants. A minutesAgo of 3 gives
     * a timestamp 180000 ms before now.
     */
    void save(int priority, String message, long minutesAgo) {
        Update update = new Update();
        update.providerType = 1;
        update.priority = priority;
        update.message = message;
        update.timeStamp = System.currentTimeMillis() - minutesAgo * 60000;
        ArrayList<Update> list = new ArrayList<Update>();
        list.add(update);
        updates.saveUpdates(context, list, db);
    }

    int count(String where) {
        return Phone.count(db, "updates", where);
    }

    @Test
    public void nextUnreadIsLowestPriorityThenOldest() {
        assertNull(UpdateManager.getNextUnread(db));
        save(30, "timeline", 3);
        save(20, "new message", 1);
        save(20, "old message", 2);

        // Priority 20 beats the older 30. Of the two 20s, the one saved 2 minutes ago comes before
        // the one saved 1 minute ago.
        Update next = UpdateManager.getNextUnread(db);
        assertEquals("old message", next.message);
        UpdateManager.markUpdateAsRead(next, db);
        assertEquals("new message", UpdateManager.getNextUnread(db).message);
    }

    @Test
    public void savingDropsRepeatsAndWhatIsOlderThanTheBuffer() {
        save(30, "it's the same", 1);
        save(25, "it's the same", 1);
        assertEquals(1, count(null));

        // With this preference false, a repeat is kept, and it stays false for the rest of the
        // test.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("avoid_duplicate_updates", false).commit();
        save(25, "it's the same", 1);
        assertEquals(2, count(null));

        // A 10-minute buffer drops the update 11 minutes old and keeps the 9-minute one. The 3
        // rows left are the two repeats plus fresh.
        updates.setRetentionMinutes(10);
        save(30, "stale", 11);
        save(30, "fresh", 9);
        assertEquals(0, count("message='stale'"));
        assertEquals(3, count("message!='stale'"));
    }
}
