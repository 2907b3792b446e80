/*
 * Exercises PlaylistManager as a started service without any activity. Each test hands intents
 * straight to onStartCommand on one created instance and reads back the local broadcasts it sends.
 * setUp registers a single receiver for the load, not-loaded, expanded, saved and error actions.
 * start clears the collected intents, delivers a request with a fresh start id and then pumps the
 * main looper until enough broadcasts arrive. Assertions check the action, the EXTRA_STATUS string
 * and the status that PlaylistManager.getStatus reports afterwards.
 */
package com.elrizo.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread as the looper delivers broadcasts; start clears it before each
     * request.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<PlaylistManager> controller;
    /**
     * Incremented for each request, so every call carries a new start id as the system would give.
     */
    private int startId;

    @Before
    public void setUp() {
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // A broadcast that carries the default category matches only a filter that also lists it,
        // so this keeps such broadcasts from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                PlaylistManager.BROADCAST_PLAYLIST_SAVED, PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Starts the intent on the service and returns the broadcasts it has sent once there are count of them (10 s at most). */
    private List<Intent> start(Intent intent, int count) throws InterruptedException {
        received.clear();
        // Calling onStartCommand directly skips the system's start queue; flags 0 marks a normal
        // start rather than a redelivery.
        controller.get().onStartCommand(intent, 0, ++startId);
        // Polls every 10 ms and idles the main looper each time, because local broadcasts are
        // delivered through the main thread; after 10 s it stops and lets the assert report how
        // many arrived.
        for (long end = System.currentTimeMillis() + 10000; received.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("broadcasts: " + received.size(), received.size() >= count);
        // A copy is returned so the next call's clear() leaves earlier results intact.
        return new ArrayList<>(received);
    }

    private Intent load(String filename, long maxAge) {
        // As the stale check below relies on, a saved file older than maxAge milliseconds does not
        // load.
        return PlaylistManager.buildLoadIntent(app, filename).putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent expand(String filename) {
        // Expansion takes the resource ids of four parallel string arrays and a filename to save
        // to; the save flag makes a SAVED broadcast follow the EXPANDED one.
        return new Intent(PlaylistManager.ACTION_EXPAND, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static void assertBroadcast(Intent bcast, String action, PlaylistStatus status) {
        assertEquals(action, bcast.getAction());
        assertEquals(status.name(), bcast.getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    private void setBasePlaylist() {
        // Expansion needs a current playlist to build on; without one it fails, as the last test
        // shows.
        Playlist p = new Playlist(app.getString(R.string.playlist_id), app.getString(R.string.playlist_name));
        p.location = app.getString(R.string.playlist_location);
        p.artist = app.getString(R.string.playlist_artist);
        p.category = app.getString(R.string.playlist_category);
        p.genre = app.getString(R.string.playlist_genre);
        PlaylistManager.setCurrentPlaylist(p);
    }

    @Test
    public void expandsTheAppsPlaylistSavesItAndLoadsItFresh() throws Exception {
        setBasePlaylist();
        List<Intent> bcasts = start(expand("playlist.json"), 2);
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, bcasts.get(0).getAction());
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED, bcasts.get(1).getAction());

        // Cleared so the load must read the file written by the expansion.
        PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = start(PlaylistManager.buildLoadIntent(app, "playlist.json"), 1).get(0);
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals(app.getString(R.string.playlist_id), loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(app.getString(R.string.playlist_artist), playlist.artist);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(files.length, playlist.items.size());
        for (int i = 0; i < files.length; i++) {
            // Each item path is the location with the file name appended directly, with no
            // separator added between them.
            assertEquals(app.getString(R.string.playlist_location) + files[i], playlist.items.get(i).path);
            assertEquals(titles[i], playlist.items.get(i).title);
        }
    }

    @Test
    public void loadReportsStaleMissingAndEmptyFilename() throws Exception {
        setBasePlaylist();
        // Saved synchronously through PlaylistLoader, without going through the service.
        new Playlist.PlaylistLoader(PlaylistManager.getCurrentPlaylist()).save(app, "old.json");
        // After a 20 ms sleep and with a 10 ms maximum age, the file is at least twice too old, so
        // it reads as STALE.
        Thread.sleep(20);
        assertBroadcast(start(load("old.json", 10L), 1).get(0), PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
        assertEquals(PlaylistStatus.STALE, PlaylistManager.getStatus(app));
        // A nonexistent file gives NOT_FOUND on the not-loaded action, while an empty filename
        // counts as a loading error on the error action.
        assertBroadcast(start(load("missing.json", 0L), 1).get(0), PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);
        assertBroadcast(start(load("", 0L), 1).get(0), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING);
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.getStatus(app));
    }

    @Test
    public void expandWithoutPlaylistFailsAndCancelEndsLaterRequests() throws Exception {
        // With no current playlist set, expansion fails with ERROR_EXPANDING.
        assertBroadcast(start(expand("playlist.json"), 1).get(0), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);

        // A count of 0 returns at once, since the cancel request itself is not expected to
        // broadcast anything.
        start(new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class), 0);
        // After the cancel, a later load reports CANCELLED_LOADING even for a file that does not
        // exist, instead of NOT_FOUND.
        assertBroadcast(start(load("missing.json", 0L), 1).get(0), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING);
        setBasePlaylist();
        assertBroadcast(start(expand("playlist.json"), 1).get(0), PlaylistManager.BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING);
        // The pause gives any late work time to run, so the check below confirms that nothing
        // overwrote the cancelled status.
        Thread.sleep(100);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.getStatus(app));
    }
}
