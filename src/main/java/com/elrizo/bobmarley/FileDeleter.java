/*
 * Each execute call runs one File.delete on a new thread, then posts the boolean outcome to a
 * main-looper Handler, so onDeleteResult always runs on the main thread.
 */
package com.elrizo.bobmarley;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a worker thread and reports the result on the main thread.
 */
public class FileDeleter {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        // Bound to the main looper explicitly, so execute may be called from any thread, even one
        // without its own Looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File.delete reports failure, including a missing file, as false rather than by
                // throwing.
                final boolean success = new File(path).delete();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleteResult(success);
                    }
                });
            }
        }).start();
    }
}
