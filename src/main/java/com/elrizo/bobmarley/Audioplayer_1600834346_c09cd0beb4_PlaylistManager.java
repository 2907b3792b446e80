/*
 * Loads a saved playlist file, rebuilds the loaded playlist from four string-array resources, and
 * saves it back, with each step sent as an intent and handled in onHandleIntent. Every step
 * reports progress through setStatus, which sets the volatile field and commits the same name to
 * SharedPreferences for the static helpers to read. A successful load or expansion replaces the
 * static loadedPlaylist and informs AudioService before a local broadcast goes out. Failures send
 * an error or not-loaded broadcast that carries the status name. A cancel flags the current loader
 * and expander from the main thread and stops the service.
 */
package com.elrizo.bobmarley;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the single shared playlist on its worker thread, one
 * intent at a time. Status lives in a field and in SharedPreferences, so other components can read
 * it through loadStatus. Results go out as local broadcasts.
 */
public class Audioplayer_1600834346_c09cd0beb4_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at the start of every load and every save, so a cancel reaches whichever read or
     * write began last. onDestroy and onStartCommand set its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned only by EXPAND and never cleared, so once an expansion is cancelled, later loads in
     * the same instance also end as CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset. For the rest of this instance every load ends as
     * CANCELLED_LOADING, and every expansion of a loaded playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Process-wide. Only a successful load or expansion replaces it, and ACTION_SAVE writes
     * whatever it holds.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate. Every broadcast below goes through it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Base for the action and broadcast names, and the value that getPrefixForExtras returns.
     */
    private static final String PREFIX = "com.elrizo.bobmarley.Audioplayer_1600834346_c09cd0beb4.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS_NAME = "com.elrizo.bobmarley.Audioplayer_1600834346_c09cd0beb4.PlaylistManager";

    /**
     * onHandleIntent and onStartCommand match these with equals. An intent with any other action
     * is ignored.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extra keys are built on this prefix, which lacks the class-specific segment that PREFIX has.
     */
    private static final String EXTRA_PREFIX = "com.elrizo.bobmarley.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read with getLongExtra, so the sender must store a long. A value of 0 or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name the string arrays for files, titles, descriptions and track
     * types that EXPAND reads. A missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A boolean. When it is true and the filename is not empty, EXPAND saves the expanded playlist
     * to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers can turn it back into
     * a PlaylistStatus with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * Broadcast actions sent through broadcastManager. Each broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Holds the playlist's id string on loaded and expanded broadcasts and on some error
     * broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a load intent has no
     * max-age extra.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    public Audioplayer_1600834346_c09cd0beb4_PlaylistManager() {
        // IntentService uses this as the name of its worker thread.
        super("Audioplayer_1600834346_c09cd0beb4_PlaylistManager");
    }

    /**
     * Null until a load or expansion succeeds in this process or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns PREFIX, the same string that the action and broadcast names begin with.
     */
    public static String getPrefixForExtras() {
        return PREFIX;
    }

    /**
     * True only while the last persisted status is exactly EXPANDING.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = loadStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so it reflects the last state written even after the service has
     * been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = loadStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for the PlaylistManager component, with this class's LOAD action
     * and the given filename.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Replaces the shared playlist directly. The next EXPAND starts from it and the next SAVE
     * writes it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper ctx) {
        PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus result = defStatus;
        // Uses the caller's context, so the status can be read when no service instance is
        // running.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", defStatus.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = loadStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field is set first because broadcastError and the not-loaded broadcast read it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The key is always STATUS, the same key loadStatus reads.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String statusPrefsId, PlaylistStatus status) {
        // MODE_PRIVATE is Context's constant, which the service inherits.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusPrefsId, status.name());
                // commit() blocks until written, and every caller runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns null for a missing file, an I/O error, a stale file, or a loader that reports
     * cancelled or failed. In the last case status is left as the caller set it, otherwise it
     * names the cause.
     */
    private Playlist loadPlaylist (String playlistFilename, long maxAgeMillis) {
        Playlist result = null;
        // A new loader for each load replaces any earlier one that was held for a save.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                // A FileNotFoundException from load or readPlaylist becomes NOT_FOUND. Any other
                // IOException becomes ERROR_LOADING.
                loader.load(this, playlistFilename);
                // A cancelled or failed loader skips both branches. result stays null and status
                // stays as the caller set it, normally LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: a file written 2 h ago gives 7,200,000 ms, which is within the
                    // default 86,400,000, so it is read. A negative age (timestamp in the future)
                    // counts as stale unless maxAgeMillis <= 0.
                    long fileAge = now - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
                        // FRESH is persisted right after the read. onHandleIntent may still
                        // overwrite it with CANCELLED_LOADING.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx) {
                // The stack trace is printed and nothing is rethrown, so the caller only sees
                // null.
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without a playlist id.
     */
    private void savePlaylist (Playlist pl, String playlistFilename) {
        // The arguments are checked before SAVING is set here. ACTION_SAVE has already set SAVING
        // before calling.
        if ((pl != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
            // While status is SAVING, onDestroy leaves the loader alone, so the write is not cut
            // short by destruction.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader that replaces the field, so a cancel acts on this
            // writer.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            else {
                try {
                    loader.save(this, playlistFilename);
                    // SAVED is set before the saved broadcast, so a receiver that reads the status
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                }
                catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // The error broadcast carries the filename but no playlist id.
                    broadcastError(playlistFilename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Status is always sent. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String plId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller must set status first, because its current name is what gets sent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (plId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        // super.onCreate starts the worker thread. broadcastManager is assigned right after, still
        // on the main thread.
        super.onCreate();
        // Created here, so it exists before any onHandleIntent call. Broadcasts stay inside the
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A running save is never cut short here. A loader still reading or writing is flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isWriting() || loader.isReading())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, as long as it is queued or running.
        if ((expander != null) && (expander.isQueued() || expander.isRunning())) {
            expander.cancel();
        }
        // super.onDestroy quits the worker looper, so no further queued intent is handled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // turns true at once.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day. createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((playlistFilename == null) || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else {
                    // Example: with maxAgeMillis 0 from createLoadIntent, any readable file
                    // returns a playlist and the status becomes FRESH.
                    Playlist pl = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation wins over a result. Even with a non-null pl, loadedPlaylist is
                    // not replaced and CANCELLED_LOADING is reported.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver calling getLoadedPlaylist
                            // sees the new playlist. The status stays FRESH.
                            loadedPlaylist = pl;
                            // AudioService hears of the playlist before the loaded broadcast goes out.
                            AudioService.onPlaylistLoaded(pl);
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null with no cancel. If the loader
                        // only reported an error, the status is still LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status tells receivers why nothing was loaded, e.g. NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set even when no playlist is loaded. In that case ERROR_EXPANDING
                // replaces it below.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the expansion works from this reference even if loadedPlaylist
                // changes in the meantime.
                Playlist origPl = loadedPlaylist;
                if (origPl != null) {
                    Playlist pl = null;
                    // Kept for the id extra on the cancel and error broadcasts below.
                    String origPlId = origPl.id;
                    // A missing id extra reads as 0, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename keeps it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        ("".equals(playlistFilename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resource is read, so returning here skips the expander
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPl.id);
                        return;
                    }
                    else {
                        pl = null;
                        if (origPl != null) {
                            // The resources hold the string arrays that supply the new track list.
                            // If none are available, pl stays null and the expansion ends in
                            // ERROR_EXPANDING.
                            Resources rs = getResources();
                            if (rs != null) {
                                // Id and name come from the loaded playlist. Title, description,
                                // author and artwork are copied on below.
                                expander = new Playlist.PlaylistExpander(origPl.id, origPl.name);
                                if (expander != null) {
                                    // The four arrays are read and passed on in the order files,
                                    // titles, descriptions, track types.
                                    String[] files = rs.getStringArray(filesResId);
                                    String[] titles = rs.getStringArray(titlesResId);
                                    String[] descriptions = rs.getStringArray(descriptionsResId);
                                    String[] trackTypes = rs.getStringArray(trackTypesResId);
                                    // Besides id and name, the fields carried over are genre,
                                    // location, artist and category.
                                    expander.genre = origPl.genre;
                                    expander.location = origPl.location;
                                    expander.artist = origPl.artist;
                                    expander.category = origPl.category;

                                    pl = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Catches a cancel made during expansion, which leaves no playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlId);
                    }
                    else if (pl != null) {
                        // EXPANDED is persisted before AudioService and the broadcast receivers
                        // see the new playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before loadedPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers can get the expanded playlist
                            // through getLoadedPlaylist.
                            loadedPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the expanded broadcast and writes pl, which is
                        // now loadedPlaylist.
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
                            // save the final status is no longer EXPANDED.
                            savePlaylist(pl, playlistFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlId);
                    }
                }
                else {
                    // No playlist is loaded, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so a rejected argument still passes through
                // SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // With no playlist loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Everything is done in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread. onHandleIntent takes queued intents one
            // by one and would reach this only after the current work ends.
            if (ACTION_CANCEL.equals(action)) {
                // Written on the main thread. The worker reads it after loadPlaylist returns and
                // before expansion starts.
                cancelled = true;
                if (loader != null) {
                    // Unlike onDestroy, this cancels the loader even while a save is running.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the loader and expander checks.
                stopSelf();
            }
        }
        // The cancel intent still goes to super, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
