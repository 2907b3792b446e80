/*
 * Robolectric tests that drive the player screen end to end. Each test starts AudioPlayerActivity
 * through startPlayer, which keeps calling Services.runUntil until the track list shows one row
 * per entry of R.array.playlist_files. The test then acts on rows by click or context menu and
 * checks the playlist status, dialog, toast, cache file or ShadowMediaPlayer state that results.
 * setUp clears static state in PlaylistManager, AudioService and AudioCacheService and records
 * every MediaPlayer shadow in creation order. Tests that need audio over the network start a local
 * HttpServer on the playlist location's port.
 */
package com.elrizo.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of every MediaPlayer created during the test, in creation order, so players.get(0)
     * is always the first player the test made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** Destroyed after each test, so that no screen of an earlier test hears this one's playlist. */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HttpServer audioServer;
    private AudioCacheService audioCache;

    @Before
    public void setUp() {
        // Each of these calls hands null to static state that would otherwise carry over from an
        // earlier test in the same JVM.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        AudioCacheService.registerCacheMap(app.getString(R.string.playlist_id), null);
        // Set before any screen is built, so no player created by the activity escapes the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Bound before any activity exists; the returned instance is the one the tests ask for
        // cached paths and download state.
        audioCache = Services.bindAudioCache();
    }

    @After
    public void tearDown() {
        // Runs even after a failing test, because JUnit calls @After either way.
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        if (audioServer != null) {
            // stop(0) closes the server without waiting for open exchanges and frees the port for
            // the next test.
            audioServer.stop(0);
        }
    }

    /** Serves stubs/ on the playlist's port, as stubs/audio_server.py does. */
    private void startAudioServer() throws Exception {
        // The server must listen on the same port as the playlist location so that track URLs
        // built from that location reach it.
        int port = Uri.parse(app.getString(R.string.playlist_location)).getPort();
        audioServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        audioServer.createContext("/", exchange -> {
            // The request path maps straight onto a file under stubs, relative to the working
            // directory; if no such file exists, readAllBytes throws before any headers are sent.
            byte[] body = Files.readAllBytes(new File("stubs", exchange.getRequestURI().getPath()).toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The body length is known up front, so the response is sent with a fixed length
            // rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        audioServer.start();
    }

    private AudioPlayerActivity startPlayer() throws Exception {
        // setup() runs the activity through create, start, resume and visible, so the list is
        // attached before the wait begins.
        ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        screens.add(screen);
        AudioPlayerActivity player = screen.get();
        RecyclerView list = player.findViewById(R.id.track_list);
        // Rows appear only after the services started by the activity have run, which runUntil
        // drives; waiting for one row per file also assumes every track fits in the window at
        // once.
        Services.runUntil(() -> list.getChildCount() == app.getResources().getStringArray(R.array.playlist_files).length);
        return player;
    }

    private static View row(AudioPlayerActivity player, int index) {
        // getChildAt indexes attached child views, which matches the track index only while the
        // list is unscrolled.
        return ((RecyclerView) player.findViewById(R.id.track_list)).getChildAt(index);
    }

    private static void chooseFromContextMenu(AudioPlayerActivity player, int index, int itemId) {
        // The row is long-clicked before the item is delivered, the same order in which a user
        // would open the menu and then choose from it.
        row(player, index).performLongClick();
        player.onContextItemSelected(new RoboMenuItem(itemId));
    }

    /** Taps the row and waits until the track at its index plays from its URL. */
    private void assertTapPlays(AudioPlayerActivity player, int index) throws Exception {
        DataSource url = DataSource.toDataSource(PlaylistManager.getCurrentPlaylist().items.get(index).path);
        // MediaInfo(1000, 0) gives the URL a 1000 ms duration and no preparation delay, and it
        // must be registered before the click so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(url, new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(player, index).performClick();
        // Only players.get(0) is checked, so a later tap in the same test passes only if its track
        // is set on that same first player.
        Services.runUntil(() -> !players.isEmpty() && url.equals(players.get(0).getDataSource())
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesThenSecondStartLoadsAndATapPlaysTheTrackOnEach() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        AudioPlayerActivity first = startPlayer();
        assertEquals(titles[0], ((TextView) row(first, 0).findViewById(R.id.track_title)).getText().toString());
        // The first start finds no saved playlist, so it expands and saves, and the status ends as
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(first));
        assertTapPlays(first, 0);

        // Clearing the in-memory playlist forces the second start to read the saved file, which
        // gives FRESH instead.
        PlaylistManager.setCurrentPlaylist(null);
        AudioPlayerActivity second = startPlayer();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(second));
        assertEquals(titles[1], ((TextView) row(second, 1).findViewById(R.id.track_title)).getText().toString());
        assertTapPlays(second, 1);
    }

    @Test
    public void trackInfoShowsTagsOrTitleAndPathOrAToast() throws Exception {
        // The server must be up before the screen starts, because looking up track info fails
        // without it, as the end of this test shows.
        startAudioServer();
        AudioPlayerActivity player = startPlayer();
        List<AudioItem> tracks = PlaylistManager.getCurrentPlaylist().items;

        chooseFromContextMenu(player, 0, R.id.track_info);
        // trackInfoShown is a flag on the activity that only this test clears, so each wait needs
        // it reset first.
        Services.runUntil(() -> player.trackInfoShown);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(tracks.get(0).title, text(info, R.id.info_title));
        assertFalse(text(info, R.id.info_artist).isEmpty());
        assertFalse(text(info, R.id.info_album).isEmpty());
        assertFalse(text(info, R.id.info_year).isEmpty());

        // The last track has no tags.
        int untagged = tracks.size() - 1;
        // Cleared so the wait below sees the second lookup finish, not the first.
        player.trackInfoShown = false;
        chooseFromContextMenu(player, untagged, R.id.track_info);
        Services.runUntil(() -> player.trackInfoShown);
        // The dialog from the first lookup is read again, so this requires the activity to reuse
        // one dialog rather than show a new one.
        assertEquals(tracks.get(untagged).title, text(info, R.id.info_title));
        assertEquals(tracks.get(untagged).path, text(info, R.id.info_path));
        assertEquals("", text(info, R.id.info_artist));

        // Setting the field to null also keeps tearDown from stopping the server a second time.
        audioServer.stop(0);
        audioServer = null;
        chooseFromContextMenu(player, 0, R.id.track_info);
        Services.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(player.trackInfoError != null);
    }

    @Test
    public void settingsAutoplayReachesADownloadThatThenPlaysTheCachedFile() throws Exception {
        // Autoplay is switched on before any player screen exists.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        screens.add(screen);
        SettingsActivity settings = screen.get();
        RecyclerView preferences = ((SettingsActivity.SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        View checkboxRow = preferences.getChildAt(0);
        // The first preference row must not force its title onto a single line.
        assertFalse(((TextView) checkboxRow.findViewById(android.R.id.title)).isSingleLine());
        checkboxRow.performClick();
        // One click moves the stored value from its default of false to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsActivity.AUTOPLAY, false));

        startAudioServer();
        AudioPlayerActivity player = startPlayer();
        String url = PlaylistManager.getCurrentPlaylist().items.get(0).path;
        // The cache service is asked for the local path before the download, and the media info is
        // registered for that path rather than the URL.
        String cached = audioCache.getFilePath(url);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(1000, 0));
        chooseFromContextMenu(player, 0, R.id.download);
        Services.runUntil(() -> audioCache.isDownloaded(url));
        assertTrue(new File(cached).exists());
        // The test never taps the row, so with autoplay on, the finished download is what has to
        // start playback.
        Services.runUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(cached), players.get(0).getDataSource());
    }

    @Test
    public void wideScreenGetsMoreColumns() throws Exception {
        int narrow = ((GridLayoutManager) ((RecyclerView) startPlayer().findViewById(R.id.track_list)).getLayoutManager()).getSpanCount();
        // The new qualifiers apply to activities built after this call, so the second player lays
        // out for an 800dp-wide screen while the first keeps its span count.
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp");
        RecyclerView list = startPlayer().findViewById(R.id.track_list);
        int wide = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        assertTrue(wide > narrow);

        // Attached again, as when shown again, the list keeps its count.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(wide, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
