/*
 * A single Robolectric test of the launcher, RadioMe. It checks that the dashboard layout is
 * shown, that the bound service is the one Phone started, and that the welcome dialog and a
 * notification appear. It also checks that both database tables exist. A second launch must then
 * show no welcome dialog, and destroying the launcher must unbind its service connection.
 */
package com.sydarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: the launcher with its service bound. */
@RunWith(RobolectricTestRunner.class)
public class RadioMeTest {

    @Test
    public void launcherShowsDashboardWelcomeOnceAndBindsService() {
        RadioMeService service = Phone.startService();
        RadioMe activity = Robolectric.buildActivity(RadioMe.class).setup().get();
        Phone.idle();

        assertNotNull(activity.findViewById(R.id.MusicVolume));
        // assertSame proves the activity received the very instance Phone registered for binding.
        assertSame(service, activity.service);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertEquals(activity.getString(R.string.welcome_title), shadowOf(welcome).getTitle());

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(889979953));

        Cursor tables = service.database.rawQuery("select name from sqlite_master where type='table' and name in ('updates', 'providers')", null);
        assertEquals(2, tables.getCount());
        tables.close();

        // Reset first, so that any dialog found afterwards could only come from the second launch.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(RadioMe.class).setup().pause().stop().destroy();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Exactly one connection is expected unbound after the second launcher is destroyed.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
