/*
 * A single-use loader: start spawns one thread that runs load. load asks the cache first and
 * otherwise downloads the URL into a fixed file in the app's cache directory. Every callback runs
 * on that worker thread, not on the main thread. cancel sets a volatile flag that stops the copy
 * loop and silences every later callback, onLoaded included.
 */
package com.elrizo.bobmarley;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a track's audio into a local file off the main thread, so that its tags can be read: the
 * cached file when the cache holds the track, else the file fetched from its URL. Failures are
 * reported with onMessage, -1 for an I/O failure and -3 for an HTTP error, and the load then ends
 * with a result without a file.
 */
class TrackInfoLoader {
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onMessage(String message, int code);
    }

    /**
     * Every loader writes the same "track_info" file, so a newer fetch overwrites the file that an
     * earlier result points to.
     */
    private final File fetchedFile;
    private final AudioItem item;
    private final AudioCacheApi audioCache;
    private final LoadCallback callback;
    private volatile boolean cancelled;

    TrackInfoLoader(Context context, AudioItem item, AudioCacheApi audioCache, LoadCallback callback) {
        this.fetchedFile = new File(context.getCacheDir(), "track_info");
        this.item = item;
        this.audioCache = audioCache;
        this.callback = callback;
    }

    void start() {
        new Thread(this::load, "TrackInfoLoader").start();
    }

    /**
     * The callback hears nothing more once this returns.
     */
    void cancel() {
        cancelled = true;
    }

    private void load() {
        String path = null;
        // With a null audioCache the track is always fetched.
        if (audioCache != null && audioCache.isDownloaded(item.path)) {
            path = audioCache.getFilePath(item.path);
        } else {
            try {
                path = fetch();
            } catch (IOException e) {
                // The message is the exception's class and text; path stays null, so onLoaded
                // still follows with no file.
                message(e.toString(), -1);
            }
        }
        // onLoaded runs after failures too, with a null path, so the callback always learns that
        // the load has ended unless it was cancelled.
        if (!cancelled) {
            callback.onLoaded(new LoadResult(path));
        }
    }

    private String fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(item.path).openConnection();
        try {
            // Any status but 200 counts as failure, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                message(connection.getResponseMessage(), -3);
                return null;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(fetchedFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops the copy and leaves a partial file, but load then suppresses
                // onLoaded, so that path is never reported.
                while ((count = in.read(buffer)) > 0 && !cancelled) {
                    out.write(buffer, 0, count);
                }
            }
            return fetchedFile.getPath();
        } finally {
            // Runs on every exit, including the early non-200 return.
            connection.disconnect();
        }
    }

    private void message(String message, int code) {
        if (!cancelled) {
            callback.onMessage(message, code);
        }
    }
}
