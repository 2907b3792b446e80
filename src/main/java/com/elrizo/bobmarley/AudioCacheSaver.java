/*
 * Handles each start request by entering the foreground first, then saving the registered map and
 * replying with FILENAME, so the listener knows which save finished. stopSelf(startId) ends the
 * service once its last request is done.
 */
package com.elrizo.bobmarley;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED or ERROR. The file is small and the maps are only touched on the main thread,
 * so the work is done there.
 */
public class AudioCacheSaver extends Service {

    private static final String EXTRA = "com.elrizo.bobmarley.extra.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before any work, so the foreground call is made even when the write fails.
        showNotification(this);
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "SAVED";

        try {
            AudioCacheService.getCacheMap(fileName).write(this, fileName);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.elrizo.bobmarley.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The startForeground call that a service started with startForegroundService owes, on
     * AudioCacheService's channel. Shared with AudioCacheUpdater.
     */
    static void showNotification(Service service) {
        // Both services use the same notification id, so their notifications replace one another
        // instead of piling up.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
