/*
 * Runs each download request on its own thread, and lets a later CANCEL for the same FROM_URI stop
 * it. The downloads map ties each URL to the thread now entitled to write it. A thread that finds
 * itself no longer mapped throws InterruptedIOException and reports CANCELLED rather than ERROR.
 * Every reply copies all of the request's extras, so receivers can tell downloads apart by
 * FROM_URI. The service stops itself once the last running download ends.
 */
package com.elrizo.bobmarley;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH on a worker thread, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR in local broadcasts that carry the request's extras. The CANCEL
 * action stops the download of FROM_URI and removes its partial file.
 */
public class FileDownloader extends Service {

    /**
     * Prefix of every extra key, e.g. EXTRA + "FROM_URI"; callers must build their keys the same
     * way.
     */
    private static final String EXTRA = "com.elrizo.bobmarley.extra.";
    private static final String BROADCAST = "com.elrizo.bobmarley.FileDownloader.broadcast.";

    /**
     * The thread of each running download by URL. CANCEL removes the entry, and the thread then
     * stops at its next read.
     */
    private final Map<String, Thread> downloads = new ConcurrentHashMap<>();

    /**
     * Volatile because worker threads read it in download's finally block while onStartCommand
     * writes it on the main thread.
     */
    private volatile int lastStartId;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        lastStartId = startId;

        if ("com.elrizo.bobmarley.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // No interrupt is sent; the worker notices only after its next read returns, so a
            // stalled read delays the cancellation.
            downloads.remove(fromUri);
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
            // A repeated request for a URL still downloading replaces the entry, so the older
            // thread sees itself unmapped at its next read and ends as CANCELLED.
            downloads.put(fromUri, thread);
            thread.start();
        }

        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        Thread self = Thread.currentThread();
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));

            // The media type without parameters such as "; charset=utf-8"
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException("Unacceptable content type " + type);

            // -1 when the server sends no length; receivers get that value unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            send(reply(request, "DOWNLOADING"));

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0, progressTime = 0;

                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Compared by identity: null after CANCEL, or another thread after a repeated
                    // request, both count as cancelled.
                    if (downloads.get(fromUri) != self)
                        throw new InterruptedIOException("Cancelled");

                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // At most two progress broadcasts a second
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        // progressTime starts at 0, so the first chunk always triggers a PROGRESS
                        // broadcast.
                        progressTime = System.currentTimeMillis();
                        send(reply(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }

            send(reply(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Removes whatever was written, for failures and cancellations alike.
            file.delete();

            // Still mapped means nobody cancelled, so the exception is a real failure, such as the
            // refused content type; otherwise a CANCEL or a newer request took the URL.
            if (downloads.get(fromUri) == self) {
                send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
            } else {
                send(reply(request, "CANCELLED"));
            }
        } finally {
            if (connection != null)
                connection.disconnect();

            // The two-argument remove drops the entry only while it still maps to this thread, so
            // a newer download of the same URL stays registered.
            downloads.remove(fromUri, self);

            // Stops only when no start request came after the last one seen here.
            if (downloads.isEmpty())
                stopSelf(lastStartId);
        }
    }

    private Intent reply(Intent request, String name) {
        // CATEGORY_DEFAULT is added so that filters declaring that category match the reply.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding yields no binder.
        return null;
    }
}
