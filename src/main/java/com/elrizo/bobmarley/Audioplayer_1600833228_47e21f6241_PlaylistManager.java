/*
 * Runs playlist work on an IntentService worker thread: it loads a stored playlist file, expands
 * the current playlist from four string-array resources, and saves a playlist to a file.
 * onHandleIntent picks a branch by action, and each branch records its progress through
 * updateStatus, which sets the status field and writes it to shared preferences. Results go out as
 * local broadcasts carrying the status, filename or playlist id. The loaded or expanded playlist
 * is kept in a static field that AudioService is told about. Cancel requests are caught on the
 * main thread in onStartCommand and flag the running loader or expander, so those fields are
 * volatile.
 */
package com.elrizo.bobmarley;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600833228_47e21f6241_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so action and broadcast names can be appended directly; PREFS_NAME strips
     * that dot.
     */
    private static final String ACTION_PREFIX = "com.elrizo.bobmarley" + ".Audioplayer_1600833228_47e21f6241.PlaylistManager.";

    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.elrizo.bobmarley.PlaylistManager.";

    /**
     * Loads the playlist from a file
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Expands the current playlist from resource arrays
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Preferences file name
     */
    public static final String PREFS_NAME =  ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Key under PREFS_NAME, which is ACTION_PREFIX without its trailing dot:
     * "com.elrizo.bobmarley.Audioplayer_1600833228_47e21f6241.PlaylistManager". The stored value is
     * a PlaylistStatus name, so renaming enum constants makes readStatus fail on existing
     * preferences.
     */
    public static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; load and expand replace it only on success.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; savePlaylist reuses this field for its writing loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent assigns this, always to true, so once set every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value given to updateStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be updated before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Built as an explicit intent, so it reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600833228_47e21f6241_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip its age check, so a stored file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @see android.app.IntentService
     */
    public Audioplayer_1600833228_47e21f6241_PlaylistManager() {
        super("Audioplayer_1600833228_47e21f6241_PlaylistManager");
    }

    /**
     * Initialise broadcasters particularly
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast below goes through this manager and stays inside the app process;
        // onCreate runs before any intent is handled, so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any pending loading
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            // When status is SAVING the loader is the writing one from savePlaylist, so a save is
            // left to finish; a read is cancelled by setting its state directly.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel any pending expansion
        if (expander != null && (expander.isRunning() || expander.isQueued())) {
            // Only a running or queued expansion is cancelled; a finished expander is left alone.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see android.app.IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // This could take some time
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets one day, 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Success needs no cancel flag, no loader error and no cancelled expander, so
                    // a loader error also ends in CANCELLED_LOADING. A null playlist otherwise
                    // carries whatever status loadPlaylist recorded, such as STALE or NOT_FOUND,
                    // in the not-loaded broadcast.
                    if (!cancelled &&
                            (loader == null || !loader.hasError()) &&
                            (expander == null || !expander.isCancelled())) {
                        // If we have a playlist to broadcast - let's do that otherwise report
                        // that it could not be loaded
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced and AudioService notified before
                                // broadcasting, so receivers of PLAYLIST_LOADED can already read
                                // it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            Intent notloadedIntent = new Intent();
                            notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notloadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notloadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notloadedIntent);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A missing or empty filename fails before any loader is created.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Get values from current playlist
                Playlist current = currentPlaylist;
                // The static field was read once into a local, so a concurrent setCurrentPlaylist
                // cannot change the source during expansion.
                if (current != null) {
                    String playlist_id = current.id;
                    // Get expansion parameters from intent
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four extras must name string-array resources; each defaults to 0, which
                    // is not a valid resource id.
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save flag set savePlaylist
                    // later rejects it and reports ERROR_SAVING.
                    boolean saveResult = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before this intent ran stops here, before any
                    // resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Expand the playlist
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            // The expander was stored in the field before expanding so a cancel
                            // from the main thread can reach it; category, artist, genre and
                            // location are copied so the expanded playlist keeps them.
                            if (expander != null) {
                                String files[] = res.getStringArray(files_res_id);
                                String titles[] = res.getStringArray(titles_res_id);
                                String descriptions[] = res.getStringArray(descriptions_res_id);
                                String track_types[] = res.getStringArray(track_types_res_id);
                                expander.category = current.category;
                                expander.artist = current.artist;
                                expander.genre = current.genre;
                                expander.location = current.location;
                                playlist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during expansion discards the result and
                    // reports the id captured before expanding.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else {
                        // Broadcast an expanded playlist otherwise an error
                        if (playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);

                            // This receives the expanded playlist; currentPlaylist is swapped
                            // below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Save expanded playlist if necessary
                            if (saveResult) {
                                // Saving comes after the swap and broadcast, so receivers get
                                // PLAYLIST_EXPANDED first and then a SAVED or ERROR broadcast.
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever is current; if nothing has been loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here because onHandleIntent runs requests one at a time, so a cancel queued
            // there would only arrive after the work it should stop; the intent still goes to
            // super and is queued, where its branch does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;

        // Use passed in filename to load playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long currentMilliSeconds = System.currentTimeMillis();
                // Load the playlist
                loader.load(this, filename);
                // A failed or cancelled load returns null without setting a status, leaving the
                // caller's checks to choose the outcome.
                if (loader.hasError() || loader.isCancelled()) {
                    // do nothing, just don't attempt to build()
                }
                else {
                    // Example: with maxAge of one day (86,400,000 ms) and a file saved 25 hours
                    // ago, fileAge is 90,000,000, which is more than maxAge, so the status becomes
                    // STALE and null is returned; a timestamp in the future gives a negative age
                    // and is treated as stale too.
                    long fileAge = currentMilliSeconds - loader.timestamp;

                    // Only use the stored playlist if it's within the given age limit,
                    // otherwise it's too old and null is returned
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = loader.readPlaylist(this);

                        // Successfully loaded
                        updateStatus(PlaylistStatus.FRESH);

                        ret = playlist;
                    }
                }
            }
            catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no running
     * service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1600833228_47e21f6241_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            String statusVal = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusVal);
        }
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one holding the playlist to write; onDestroy's SAVING
            // check keeps this loader from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Success returns here; a null playlist, a bad filename or an IOException falls
                // through to ERROR_SAVING and an error broadcast.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then preferences: broadcasts in this class read the field, while
     * readStatus and the is* helpers read preferences.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PREF, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        // commit() writes synchronously, so the status is on disk before
        // the next step; this only runs from onHandleIntent, on the worker thread.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // We need an Editor object to make preference changes.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());

                // Commit the edits!
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Filename and id are added only when non-null, so receivers must handle either being absent;
     * the status comes from the field set by the preceding updateStatus.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the prefix with its trailing dot, which action and broadcast names share but extras
     * do not.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }
}
