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

import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests: binds AudioCacheService as bindService would, and
 * starts each service intent the app sends.
 */
final class Services {
    private Services() {
    }

    static AudioCacheService bindAudioCache() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * Delivers main-thread work and starts sent services until done holds, for ten seconds at most.
     */
    @SuppressWarnings("unchecked")
    static void runUntil(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                // bindService records its intent here too, but binding starts nothing.
                if (type != AudioCacheService.class) {
                    Robolectric.buildService(type, started).create().startCommand(0, 1);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
