package com.dralerio.lagureggaeindonesia;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the app under Robolectric: one AudioService instance serves both
 * the screens' binds and their started intents, and every intent a screen starts is handed to its
 * service, as Android would do.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    private int startId;
    private ActivityController<? extends Activity> screen;

    AppHost() {
        // Each test is a fresh process: receivers that earlier tests' screens registered with the
        // static LocalBroadcastManager must not hear this test's broadcasts.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
    }

    /**
     * Runs the main looper, then each started intent in its service, until none is left. Robolectric
     * also records binds as starts; AudioService ignores their START action.
     */
    @SuppressWarnings("unchecked")
    void runServices() throws ClassNotFoundException {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent)
                        .create().handleIntent().destroy();
            }
            idle();
        }
    }

    /**
     * Closes the screen started before, as the user leaving it would, then starts this one and
     * lets its services run.
     */
    <T extends Activity> T start(Class<T> screenClass) throws ClassNotFoundException {
        closeScreen();
        ActivityController<T> controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller;
        runServices();
        return controller.get();
    }

    /**
     * Closes the screen last started and runs what it started on the way out.
     */
    void closeScreen() throws ClassNotFoundException {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
            runServices();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
