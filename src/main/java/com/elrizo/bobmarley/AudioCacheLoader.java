/*
 * Handles each start request on its own: the request's FILENAME and MERGE_AND_DELETE come back in
 * the reply, so the listener can tell which load finished and whether to merge it.
 * stopSelf(startId) lets the service end once its last request is answered.
 */
package com.elrizo.bobmarley;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR. Like AudioCacheSaver, it works on the main thread.
 */
public class AudioCacheLoader extends Service {

    private static final String EXTRA = "com.elrizo.bobmarley.extra.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";

        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.elrizo.bobmarley.AudioCacheLoader.broadcast." + result);
        // With this category on the intent, a receiver's filter must list CATEGORY_DEFAULT to
        // match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // stopSelf with this startId does nothing if a later request has already arrived, so that
        // request still gets handled.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
