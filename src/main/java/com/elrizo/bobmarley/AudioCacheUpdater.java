/*
 * Handles one SET_DOWNLOADED request per start: it finds or reads the map for
 * AUDIO_CACHE_FILENAME, records KEY as finished at PATH and writes the whole map back. Using the
 * registered map when there is one means a map already loaded in memory sees the change too.
 */
package com.elrizo.bobmarley;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file read from disk), saves that file, and broadcasts SAVED or ERROR
 * with the request's extras. Like AudioCacheSaver, it works on the main thread.
 */
public class AudioCacheUpdater extends Service {

    private static final String EXTRA = "com.elrizo.bobmarley.extra.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this);
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

            if (map == null)
                map = AudioCacheMap.read(this, fileName);

            // setItemFlag comes first because it adds an unknown KEY; getItem on an unknown URL
            // returns a detached empty item, so setting filePath before it would be lost.
            map.setItemFlag(key, true);
            map.getItem(key).filePath = intent.getStringExtra(EXTRA + "PATH");
            // The status is set last, so a registered map's status listener sees the finished
            // item.
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, fileName);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.elrizo.bobmarley.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, are copied so the receiver can match the
        // reply to its request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
