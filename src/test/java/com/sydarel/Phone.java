package com.sydarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.MediaStoreProvider;

/**
 * The phone's part: the media store stand-in registered, the service created and handed out to
 * the activities' own bindService calls, as the system would.
 */
final class Phone {

    private Phone() {
    }

    static RadioMeService startService() {
        RadioMe.welcomeShown = false;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        RadioMeService service = Robolectric.buildService(RadioMeService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioMeService.class), service.onBind(null));
        return service;
    }

    /** Lets the main looper run what is due now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
