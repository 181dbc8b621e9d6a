/*
 * Static helpers that set up the device side of a Robolectric test and run the service's
 * background work to its end. startService must come first. It registers an accelerometer and the
 * media store provider, inserts the given songs, and creates RadioMeService. It also makes every
 * bindService for that service connect to its binder. The other helpers open activities, store
 * accounts and updates through the service, and wait on its threads. Each wait ends by idling the
 * main looper, so posted results are applied before the caller asserts.
 */
package com.sydarel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sydarel.providers.ProviderAccount;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import standin.MediaStoreProvider;

/**
 * The phone's part: an accelerometer, the media store stand-in registered, the service created
 * and handed out to the activities' own bindService calls, as the system would.
 */
final class Phone {

    private Phone() {
    }

    /**
     * Songs are titled as given, by "Artist", in the order given (their track), album id their
     * position from 1; the media player knows each file, three minutes long.
     */
    static RadioMeService startService(String... songs) {
        // The field is static, so it is reset here rather than carried over from an earlier test
        // in the same process.
        RadioMe.welcomeShown = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (int i = 0; i < songs.length; i++) {
            String path = "/sdcard/Music/" + songs[i] + ".mp3";
            ContentValues song = new ContentValues();
            song.put("title", songs[i]);
            song.put("artist", "Artist");
            // Album id and track follow the argument order, so songs "A", "B", "C" get 1, 2 and 3.
            song.put("album_id", i + 1);
            song.put("track", i + 1);
            song.put("_data", path);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
            // Each path is given a 180000 ms duration, three minutes, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        RadioMeService service = Robolectric.buildService(RadioMeService.class).create().get();
        // From here on, bindService for this component connects with this binder, so every
        // activity gets the same service instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioMeService.class), service.onBind(null));
        return service;
    }

    /** Starts the screen as the phone would, through resume, and lets the main looper run. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early if the intent names a different screen than the one being built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Lets the main looper run what is due now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the thread to end, then runs what it left for the main looper. */
    static void join(Thread thread) throws InterruptedException {
        if (thread != null) {
            // The 20-second timeout keeps a stuck thread from hanging the test, and the looper is
            // idled either way.
            thread.join(20000);
        }
        idle();
    }

    /**
     * Lets the update and speak threads run, and the utterances end, until none is left. The main
     * looper runs only once both threads have ended, so no utterance ends while one is speaking.
     */
    static void settle(RadioMeService service) throws InterruptedException {
        // Repeats because idling can start a new update or speak thread. The loop ends only once
        // neither thread is alive.
        do {
            if (service.updateThread != null) {
                service.updateThread.join(20000);
            }
            join(service.speakThread);
        } while (service.updateThread != null && service.updateThread.isAlive()
                || service.speakThread != null && service.speakThread.isAlive());
    }

    /** Runs a refresh (state 0) to its end, the speech it starts included. */
    static void refresh(RadioMeService service) throws InterruptedException {
        service.setState(0);
        settle(service);
    }

    /** An active account of the type, stored through the service. */
    static ProviderAccount account(RadioMeService service, int type, String userId) {
        ProviderAccount account = new ProviderAccount();
        account.providerType = type;
        account.userId = userId;
        // Passes through insertProvider, so the row gets whatever defaults the service applies.
        service.insertProvider(account);
        return account;
    }

    /** An unread update from the user, stored through the service. */
    static Update queue(RadioMeService service, int type, int priority, String user, String text, long minutesAgo) {
        Update update = new Update();
        update.providerType = type;
        update.priority = priority;
        update.userId = user;
        update.userName = user;
        update.message = text;
        // Dated minutesAgo minutes before now, e.g. 5 gives a timestamp 300000 ms in the past.
        update.timeStamp = System.currentTimeMillis() - minutesAgo * 60000;
        ArrayList<Update> updates = new ArrayList<Update>();
        updates.add(update);
        service.addUpdates(updates);
        return update;
    }

    static int count(SQLiteDatabase database, String table, String where) {
        // Counts the rows that match the where clause, or every row when where is null.
        Cursor cursor = database.query(table, null, where, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
