/*
 * Test harness that stands in for the Android system around the app's screens and services. The
 * constructor clears static singletons, routes AsyncTasks to a paused executor and registers both
 * services' binders. start and closeScreen drive one screen at a time through its lifecycle. After
 * each step, runServices drains looper messages, background tasks and started intents until
 * everything has settled.
 */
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the app under Robolectric: one AudioService and one
 * AudioCacheService instance each serve both the screens' binds and their started intents, every
 * intent the app starts is handed to its service, and background tasks run when runServices does,
 * as Android would do.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks queue here and run only when runServices calls runAll.
     */
    final PausedExecutorService background = new PausedExecutorService();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /**
     * Incremented for every start command, so each delivered intent gets a distinct start id.
     */
    private int startId;
    private ActivityController<? extends Activity> screen;

    AppHost() {
        // Each host is a fresh process: receivers that earlier screens registered with the static
        // LocalBroadcastManager must not hear this one's broadcasts, and cache maps registered
        // before are gone.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
            registry.setAccessible(true);
            registry.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(background);
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Every bind to AudioService, whatever its intent, gets this one service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        // The cache binder is registered for this exact intent, so a screen's bind to
        // AudioCacheService is answered only when it uses the START action.
        Intent cacheStart = new Intent("com.example.lagureggaeindonesia.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cacheStart, cacheStart.getComponent(), cache.get().onBind(cacheStart));
    }

    /**
     * Runs the main looper and the background tasks, then the next started intent in its service,
     * until nothing is left. Robolectric also records binds as starts; both bound services ignore
     * their START action.
     */
    @SuppressWarnings("unchecked")
    void runServices() throws ClassNotFoundException {
        while (true) {
            // The looper runs first, so messages posted by services and results of finished tasks
            // are delivered before the next intent is taken.
            idle();
            // Tasks may post messages or start services, so the loop starts again whenever any
            // ran. It ends only when the looper, the executor and the started intents are all
            // empty.
            if (background.runAll() > 0) {
                continue;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // The class is found by name from the intent's component; a service that is neither
            // bound service nor an IntentService is taken off the queue without running.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (service == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else if (IntentService.class.isAssignableFrom(service)) {
                // Each IntentService intent gets a fresh instance that handles it synchronously
                // and is then destroyed, so its work is finished before the loop continues.
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent)
                        .create().handleIntent().destroy();
            }
        }
    }

    /**
     * Closes the screen started before, as the user leaving it would, then starts this one and
     * lets its services run.
     */
    <T extends Activity> T start(Class<T> screenClass) throws ClassNotFoundException {
        closeScreen();
        // setup drives the activity through create, start and resume before the services run.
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

    /**
     * Chooses a row's context menu item, as the user would: the group is the action and the item
     * id the row.
     */
    static void choose(Activity screen, int group, int position) {
        // The item id is the position, which screens read as the row.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    static void idle() {
        // Runs every message already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
