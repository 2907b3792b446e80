/*
 * running keeps one created instance per service class name, and runningFor records the
 * Application they belong to, so a new application per test empties the map. drive first idles the
 * main looper so queued work can call startService. It then drains the shadow application's
 * started-service queue in order, creating each service on first use and idling again after each
 * onStartCommand. runUntil repeats drive every 10 ms until its condition holds or ten seconds
 * pass.
 */
package com.elrizo.bobmarley;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests: binds AudioCacheService as bindService would, and
 * starts each service intent the app sends, on one instance of each service as Android keeps it.
 */
final class Services {
    private static final Map<String, Service> running = new HashMap<>();
    private static Application runningFor;

    private Services() {
    }

    static AudioCacheService bindAudioCache() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate once, and the binder that onBind returns is what every later
        // bindService for this component receives.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * Delivers main-thread work and starts the services sent so far.
     */
    static void drive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Identity comparison: Robolectric gives each test a new Application, and services from an
        // earlier one must not get intents.
        if (app != runningFor) {
            running.clear();
            runningFor = app;
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // bindService records its intent here too, but binding starts nothing.
            if (name.equals(AudioCacheService.class.getName())) {
                continue;
            }
            if (!running.containsKey(name)) {
                // A service is created only on its first intent; later intents reach the same
                // instance, as Android keeps one running.
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
            }
            // The start id is always 1 here, and idling after each start delivers its posts and
            // broadcasts before the next intent is taken.
            running.get(name).onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Drives the services until done holds, for ten seconds at most.
     */
    static void runUntil(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            drive();
            if (done.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true on
            // the final pass still succeeds.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
