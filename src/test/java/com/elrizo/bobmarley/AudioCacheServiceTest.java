/*
 * Drives AudioCacheService in Robolectric against a local HTTP server. Each test creates a service
 * and reaches its AudioCacheApi through LocalBinder. It calls Services.drive, or Services.runUntil
 * with a condition, before checking broadcasts or item statuses. peekNextStartedService shows
 * whether a call started the service again. tearDown destroys every created service, stops the
 * server and shuts down its executor.
 */
package com.elrizo.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** AudioCacheService as a caller uses it: bound through LocalBinder, or started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The same prefix the service uses for extra keys, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.elrizo.bobmarley.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, e.g.
            // "com.elrizo.bobmarley.AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    /**
     * Every service built by newService, destroyed in tearDown so that none outlives its test.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private ExecutorService executor;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // *.html is refused as text/html; /slow* sends 4 bytes every 50 ms for 10 s.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Length 0 sends the slow body chunked with no declared length; 4 is the size of
            // "ID3\n".
            exchange.sendResponseHeaders(200, slow ? 0 : 4);
            try (OutputStream out = exchange.getResponseBody()) {
                // 200 writes with 50 ms sleeps give the 10 s mentioned above, long enough to
                // cancel midway.
                for (int i = 0; i < (slow ? 200 : 1); i++) {
                    out.write("ID3\n".getBytes());
                    out.flush();
                    if (slow) Thread.sleep(50);
                }
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction("com.elrizo.bobmarley.AudioCache.broadcast." + action);
        // Needed because a broadcast carrying CATEGORY_DEFAULT matches only a filter that lists
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) controller.destroy();
        server.stop(0);
        executor.shutdownNow();
    }

    private AudioCacheService newService() {
        // Only create is run through the controller; the tests call onBind and onStartCommand on
        // the service directly.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheApi api(AudioCacheService service) {
        // getService returns the AudioCacheApi that the tests call in place of a real binding.
        return ((LocalBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
    }

    private static Intent action(String name, String fileName) {
        // FILENAME names the cache file the action works on, as "save" in the save-and-load test.
        return new Intent("com.elrizo.bobmarley.AudioCache.action." + name).putExtra(EXTRA + "FILENAME", fileName);
    }

    @Test
    public void downloadsOnceThenDeletes() throws Exception {
        AudioCacheApi api = api(newService());
        String url = base + "song.mp3";
        assertTrue(api.downloadFile(url));
        // Results are read only after DOWNLOADED has been received.
        Services.runUntil(() -> broadcasts.contains("DOWNLOADED"));
        File file = new File(api.getFilePath(url));
        assertTrue(api.isDownloaded(url));
        // 4 bytes: the single "ID3\n" the server sends for paths other than /slow.
        assertEquals(4, file.length());
        assertEquals(api.getCacheDirectory(), file.getParent());

        assertTrue(api.downloadFile(url));
        // An already downloaded URL starts no service, yet ALREADY_IN_CACHE still arrives after
        // Services.drive.
        assertNull(shadowOf(app).peekNextStartedService());
        Services.drive();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));

        // Deleting a cached file needs no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(api.deleteCachedFile(url));
        Services.runUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(api.isDownloaded(url));
    }

    @Test
    public void refusedTypeFailsAndCancelLeavesNoFile() throws Exception {
        AudioCacheApi api = api(newService());
        String page = base + "page.html", slow = base + "slow.mp3";
        api.downloadFile(page);
        // page.html is served as "text/html; charset=utf-8", which is refused, so the item ends in
        // ERROR with no file left behind.
        Services.runUntil(() -> api.getCacheItem(page).status == CacheItem.Status.ERROR);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(new File(api.getFilePath(page)).exists());

        api.downloadFile(slow);
        // Waits until the slow download has begun, so that the cancel lands mid-transfer.
        Services.runUntil(() -> api.getCacheItem(slow).status == CacheItem.Status.DOWNLOADING);
        api.cancelDownload(slow);
        Services.runUntil(() -> api.getCacheItem(slow).status == CacheItem.Status.CANCELLED);
        // The cancel removed the partial file and left the item not downloaded.
        assertFalse(new File(api.getFilePath(slow)).exists());
        assertFalse(api.isDownloaded(slow));
    }

    @Test
    public void savesOnlyIfChangedAndLoadsInNewService() throws Exception {
        AudioCacheService service = newService();
        String url = base + "a.mp3";
        // Adding an item of size 7 changes the map, so the first SAVE_CACHE writes the file and
        // replies SAVED.
        api(service).setItemStatusWithSize(url, 7, CacheItem.Status.READY);
        service.onStartCommand(action("SAVE_CACHE", "save"), 0, 1);
        Services.drive();
        assertTrue(broadcasts.contains("SAVED"));
        // Nothing changed since that save, so with ONLY_IF_CHANGED the service starts nothing.
        service.onStartCommand(action("SAVE_CACHE", "save").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).peekNextStartedService());

        // A new service loads the file from disk (no LOADED: not its current file), can load it
        // again once that load has replied, then adopts it on switching to it, with no third load.
        AudioCacheService.registerCacheMap("save", null);
        AudioCacheService other = newService();
        other.onStartCommand(action("LOAD_CACHE", "save"), 0, 1);
        Services.drive();
        other.onStartCommand(action("LOAD_CACHE", "save"), 0, 2);
        // The earlier load has replied, so a repeated LOAD_CACHE starts the service again.
        assertNotNull(shadowOf(app).peekNextStartedService());
        Services.drive();
        api(other).switchCacheFile("save");
        assertNull(shadowOf(app).peekNextStartedService());
        // Size 7 survived the round trip through the saved file.
        assertEquals(7, api(other).getCacheItem(url).size);
    }

    @Test
    public void switchKeepsFilesApartAndMergeFoldsOneIn() throws Exception {
        AudioCacheApi api = api(newService());
        String a = base + "a.mp3", b = base + "b.mp3";
        api.switchCacheFile("one");
        api.setItemFlag(a, true);
        api.switchCacheFile("two");
        Services.drive();
        // "two" starts without a's entry, so each file keeps its own items.
        assertFalse(api.containsItem(a));
        api.setItemStatus(a, CacheItem.Status.READY);
        api.setItemStatus(b, CacheItem.Status.READY);
        api.switchCacheFile("one");
        Services.drive();
        // Back in "one", a is downloaded and b, added under "two", is absent.
        assertTrue(api.isDownloaded(a));
        assertFalse(api.containsItem(b));

        // "two" was saved by the switch; the merge reads it from disk, then deletes it. For a URL
        // in both files the downloaded item wins.
        api.requestMergeAndDelete("two");
        Services.runUntil(() -> !app.getFileStreamPath("two").exists());
        // After the merge a stays downloaded, and b has arrived from "two".
        assertTrue(api.isDownloaded(a));
        assertTrue(api.containsItem(b));

        api.requestMergeAndDelete("missing");
        Services.drive();
        api.requestMergeAndDelete("missing");
        // Once the first merge of the missing file has run, a second request for it is expected to
        // start no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        AudioCacheApi api = api(newService());
        String url = base + "c.mp3";
        api.switchCacheFile("first");
        Services.drive();
        // Requested while "first" is current; the switch to "second" follows before the download
        // ends.
        api.downloadFile(url);
        api.switchCacheFile("second");
        Services.runUntil(() -> broadcasts.contains("DOWNLOADED"));
        // The finished download is not added to "second", which is current when it completes.
        assertFalse(api.containsItem(url));

        AudioCacheService.registerCacheMap("first", null);
        api.switchCacheFile("first");
        Services.drive();
        // Switching back shows the download was recorded in "first", with its file on disk.
        assertTrue(api.isDownloaded(url));
        assertTrue(new File(api.getFilePath(url)).exists());
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the lambda logs each eviction's URL together with whether deleting its file
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        // createNewFile below fails unless the cache directory exists.
        new File(map.getDirectory()).mkdirs();
        for (String url : new String[] {"a", "b"}) {
            map.setItemFlag(url, true);
            assertTrue(new File(map.getFilePath(url)).createNewFile());
        }
        // Reading "a" makes it the most recently used, so b becomes the oldest.
        map.isDownloaded("a");
        map.setItemStatus("c", CacheItem.Status.QUEUED);
        // Adding c as a third item evicts b at once. Its file delete succeeded, and the log is
        // already filled when setItemStatus returns.
        assertEquals(List.of("b true"), deleted);
        assertFalse(map.containsItem("b"));
        assertFalse(new File(map.getFilePath("b")).exists());
        assertTrue(new File(map.getFilePath("a")).exists());
    }
}
