/*
 * Keeps one static playlist for the process. LOAD reads it from a file with an optional age limit,
 * EXPAND rebuilds it from four string-array resources, and SAVE writes it back. Each step reports
 * progress through setStatus, which updates the volatile field used by broadcasts and commits the
 * same name to the preferences that the static query helpers read. A successful load or expansion
 * notifies AudioService first, and then the broadcast helpers replace currentPlaylist just before
 * sending. A cancel sets flags on the current loader and expander, which the worker checks after
 * each step.
 */
package com.elrizo.bobmarley;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it does not wait behind running work. Progress is
 * persisted as a PlaylistStatus in SharedPreferences, and results go out as local broadcasts.
 */
public class Audioplayer_1600840314_51a1d7cb00_PlaylistManager extends IntentService {
    /**
     * This string becomes the name of the IntentService worker thread.
     */
    public Audioplayer_1600840314_51a1d7cb00_PlaylistManager() {
        super("Audioplayer_1600840314_51a1d7cb00_PlaylistManager");
    }

    /**
     * Actions are matched with equals. An intent with any other action does nothing.
     */
    private static final String ACTION_LOAD = "com.elrizo.bobmarley.Audioplayer_1600840314_51a1d7cb00.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elrizo.bobmarley.Audioplayer_1600840314_51a1d7cb00.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elrizo.bobmarley.Audioplayer_1600840314_51a1d7cb00.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elrizo.bobmarley.Audioplayer_1600840314_51a1d7cb00.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, so only a long value counts. A value of 0 or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // accept playlists up to a day old by default
    private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;

    /**
     * Resource ids of the four string arrays that EXPAND reads. A missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A boolean. EXPAND saves after expanding only when it is true and the filename is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used as the preferences file name and, with a trailing dot, as the start of every broadcast
     * action.
     */
    private static final String PLAYLIST_BASE_PATH = "com.elrizo.bobmarley.Audioplayer_1600840314_51a1d7cb00.PlaylistManager";
    private static final String PLAYLIST_ACTION_PREFIX = PLAYLIST_BASE_PATH + '.';

    /**
     * Assigned in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcaster;

    // most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Returns the dotted base path that every broadcast action name starts with.
     */
    static public String getActionPrefix() {
        return PLAYLIST_ACTION_PREFIX;
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so this intent accepts a
     * saved playlist of any age. The one-day default applies only when the extra is absent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // An explicit intent for the PlaylistManager component, with this class's LOAD action.
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    /**
     * Returns null when the read is cancelled, fails or is stale, or the file is missing or
     * unreadable. If cancelled or failed, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A local that shadows the field. Only the catch paths pass it to setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Replaces the field, so a cancel that arrives during the read flags this loader.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // now is taken before the read, so age counts from when reading began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // In this case playlist stays null and the status is left as the caller set it,
                // normally LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasError()) {
                    // cancelled or failed, don't load playlist
                } else {
                    // Example: a file saved 3,600,000 ms before now gives an age of 3,600,000,
                    // well inside the one-day default.
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMilliSecs > 0) {
                        // A saved time in the future gives a negative age and counts as stale,
                        // e.g. now 1000 and saved 5000 gives age -4000.
                        if (age < 0 || age > maxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // FRESH is persisted before AudioService hears of the playlist.
                    // currentPlaylist is replaced only later, in broadcastLoad.
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                // Every path that throws no exception returns here, so the setStatus below runs
                // only after a catch.
                return playlist;

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return null;
    }

    /**
     * Reads the status last persisted by any instance of this service. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // The same file that putStatus writes, so any context in the app reads the shared status.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_BASE_PATH, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    /**
     * EXPANDING counts here as well as in isSavingOrExpanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while the persisted status is exactly EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Assigned only by EXPAND and never cleared. Once it is cancelled, later loads in this
     * instance also report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Replaced by every load and every save, so a cancel targets the most recent read or write.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Set by a cancel intent and never reset for the life of this instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Holds the last value given to setStatus. onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called. The field is
     * static, so all callers in the process share it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Called by broadcastLoad and broadcastExpand just before they send. Callers outside can also
     * use it to set the playlist that EXPAND or SAVE starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void putStatus(String tag, PlaylistStatus status) {
        // The same preferences file that readStatus reads.
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_BASE_PATH, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit blocks until the value is written. setStatus, its only caller here, runs
                // on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The field feeds the STATUS extra of broadcasts and the check in onDestroy; the preference
     * feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        // super.onCreate starts the worker thread. broadcaster is assigned right after, on the
        // main thread.
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a running load unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isWriting() || playlistStore.isReading())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isQueued() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        // super.onDestroy quits the worker looper, so no later queued intent is handled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading reports true during the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default to a day old maximum age playlist
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                // An empty or missing filename fails without reading any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Example: with maxAgeMilliSecs 0 from newLoadIntent, a readable file returns
                    // a playlist and the status becomes FRESH.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over a result: even after a load has set FRESH, the status
                    // becomes CANCELLED_LOADING and no playlist is broadcast. cancelled is never
                    // cleared, so it stays true for the rest of this service instance.
                    if (cancelled || ((playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // AudioService hears of the playlist before currentPlaylist is set and the
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastLoad(filename, playlist);
                    } else {
                        // status gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or still
                        // LOADING when the loader only reported an error.
                        broadcastLoadError(filename);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Set even when no playlist is loaded. In that case ERROR_EXPANDING replaces it
                // below.
                setStatus(PlaylistStatus.EXPANDING);
                // expand existing playlist given resource IDs for file, title, description, and track types
                Playlist inputPlaylist = currentPlaylist;
                // Stays null if no resources are available, which ends in ERROR_EXPANDING.
                Playlist playlist = null;
                if (inputPlaylist != null) {
                    // A missing ID extra defaults to 0, which is not a valid resource ID, so
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set a save is attempted
                    // and savePlaylist reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read. The return skips all expansion work.
                    if (cancelled) {
                        // cancelled expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        playlist = null;
                        return;
                    } else if (inputPlaylist != null) {
                        playlist = null;
                        Resources res = getResources();
                        if (res != null) {
                            // Id and name come from the input playlist. Location, genre, category
                            // and artist are copied next.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (playlistExpander != null) {
                                // All four arrays are fetched before expand runs, in the order
                                // files, titles, descriptions, track types.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.location = inputPlaylist.location;
                                playlistExpander.genre = inputPlaylist.genre;
                                playlistExpander.category = inputPlaylist.category;
                                playlistExpander.artist = inputPlaylist.artist;
                                // convert resource arrays to playlist entries
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while expand was running. No playlist is
                    // published in that case.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    } else if (playlist != null) {
                        // EXPANDED is persisted before AudioService and the receivers get the new
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. currentPlaylist is replaced by
                        // it only afterwards, in broadcastExpand.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpand(playlist);
                        // Saving starts only after the expand broadcast, so receivers see EXPANDED
                        // before SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no playlist was built and no cancel was seen.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    }
                } else {
                    // There is no current playlist, so the broadcast carries neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here, and set again inside savePlaylist when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last loaded or expanded. With none, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sets SAVING itself because it is also reached from EXPAND. A missing playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips the write and falls through to the
        // error below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // After this, a cancel in onStartCommand or onDestroy acts on this writer, not on an
            // earlier reader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    // An IOException leaves saved false, so the shared error path below runs.
                    playlistStore.save(this, filename);
                    saved = true;
                    // SAVED is set before the saved broadcast goes out.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The single exit for every failure. The broadcast carries the filename but no playlist
        // id.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name, so callers must call setStatus first. A null filename or ID
     * is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)  {
        Intent intent = new Intent();
        // The action is the dotted base path followed by broadcast.ERROR.
        intent.setAction(PLAYLIST_ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only called after a successful save, which requires a non-empty filename.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoadError(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, because it is what tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoad(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees the
        // loaded playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        // playlist must be non-null here. Its id goes out together with the filename.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpand(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as broadcastLoad.
        setCurrentPlaylist(playlist);
        // Expanded broadcasts carry only the playlist id and no filename.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued. stopSelf ends the service, so intents
     * still waiting in the queue are dropped. Work already running stops only through the flags
     * set here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The worker reads this after loadPlaylist returns and before expansion starts.
                cancelled = true;
                if (playlistStore != null) {
                    // Unlike onDestroy, this flags the loader even while a save is running.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which flags the loader and expander again where
                // that applies.
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it is queued and later ignored in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
