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
 * An {@link android.app.IntentService} that loads, expands and saves playlists.
 */
public class Audioplayer_1600840446_f8c93dd92e_PlaylistManager extends IntentService {

    /** Prefix for intent actions */
    private static final String ACTION_PREFIX = "com.elrizo.bobmarley.Audioplayer_1600840446_f8c93dd92e";

    /** Shared preferences file name */
    private static final String PREFERENCES_FILE = ACTION_PREFIX + ".PlaylistManager";

    /** Action to start playlist loading */
    public static final String ACTION_LOAD =
        ACTION_PREFIX + ".PlaylistManager.action.LOAD";

    /** Action to start playlist expanding */
    public static final String ACTION_EXPAND =
        ACTION_PREFIX + ".PlaylistManager.action.EXPAND";

    /** Action to save the current playlist */
    public static final String ACTION_SAVE =
        ACTION_PREFIX + ".PlaylistManager.action.SAVE";

    /** Action to cancel loading or expanding the current playlist */
    public static final String ACTION_CANCEL =
        ACTION_PREFIX + ".PlaylistManager.action.CANCEL";

    /** Playlist filename parameter */
    public static final String EXTRA_FILENAME =
        "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";

    /** Playlist ID parameter */
    public static final String EXTRA_PLAYLIST_ID =
        "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";

    /** Current playlist status parameter */
    public static final String EXTRA_STATUS =
            "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";

    /** Files string array resource parameter */
    public static final String EXTRA_FILES_RES_ID =
        "com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID";

    /** Titles string array resource parameter */
    public static final String EXTRA_TITLES_RES_ID =
        "com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID";

    /** Descriptions string array resource parameter */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Track types string array resource parameter */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Maximum age in milliseconds of a loaded playlist
     *
     * <p>Playlists older than this are considered to be stale.</p>
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Whether to save playlist after expansion */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent action broadcast once playlist has been successfully loaded */
    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Intent action broadcast once playlist has been successfully expanded */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Intent action broadcast once playlist has been successfully saved */
    public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Intent action broadcast if a playlist cannot be loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Intent action broadcast if some kind of error occurs */
    public static final String BROADCAST_ERROR =
    	ACTION_PREFIX + ".PlaylistManager.broadcast.ERROR";

    /** Preference where current playlist status is saved */
    public static final String PREF_STATUS = "STATUS";

    /** Default max age for a playlist in milliseconds */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /** Whether this service has been cancelled by the user */
    private volatile boolean cancelled;

    /** Current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Current playlist loader if any - may be cancelled */
    private volatile Playlist.PlaylistLoader loader;

    /** Current playlist expander if any - may be cancelled */
    private volatile Playlist.PlaylistExpander expander;

    /** Broadcast manager for playlist broadcast notifications */
    private LocalBroadcastManager broadcastManager;

    /** Currently loaded playlist */
    private static Playlist loadedPlaylist;

    /**
     * The name passed to IntentService labels the worker thread on which onHandleIntent runs the
     * queued intents one at a time.
     */
    public Audioplayer_1600840446_f8c93dd92e_PlaylistManager() {
        super("Audioplayer_1600840446_f8c93dd92e_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param      context  Context
     * @param      filename   Filename
     * @return     Intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {

        // An explicit component intent, so only this service receives ACTION_LOAD.
        Intent i =
            new Intent(ACTION_LOAD, null,
                       context, com.elrizo.bobmarley.Audioplayer_1600840446_f8c93dd92e_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is loaded. Without this extra, onHandleIntent would use DEFAULT_MAX_AGE_MILLISECS
        // (24 * 60 * 60 * 1000 = 86,400,000 ms).
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads a playlist saved locally.
     *
     * @param       filename                  (Local) filename
     * @param       maxAgeMilliSecs           Maximum age in milliseconds of a playlist
     *                                        before it will be considered to be stale.
     * @return      A playlist
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs) {

        // Stays null when the playlist is stale, missing, unreadable, cancelled or failed. The
        // caller treats null as not loaded.
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before the file, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if ((!this.loader.isCancelled()) && (!this.loader.hasError())) {
                    long playlistAge = now - this.loader.timestamp;

                    // A negative age means the saved timestamp is later than now, and it is
                    // treated as stale too. For example, with a max age of 86,400,000 ms and a
                    // timestamp 90,000,000 ms old, the status is STALE and null is returned. A max
                    // age of 0 or less skips the check.
                    if ((maxAgeMilliSecs > 0) &&
                    	(playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
            	// This catch must come before IOException, since FileNotFoundException is a
            	// subclass. It keeps NOT_FOUND apart from other read errors.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current playlist status.
     *
     * @param       context    Context
     * @return     Playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN if no status has been stored yet. The stored string comes from setStatus
        // as an enum name(), so renaming a constant makes an older stored value fail in valueOf.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
            context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
                                                             PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts stay inside the process, so receivers must register through
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, this.loader is the loader writing the file, so it is not marked cancelled
        // here.
        if ((this.status != PlaylistStatus.SAVING) &&
            (this.loader != null)) {
            if ((this.loader.isWriting()) ||
                (this.loader.isReading())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((this.expander != null) &&
            ((this.expander.isQueued()) ||
             (this.expander.isRunning()))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before the load, so isLoading() elsewhere sees LOADING
                // while it runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24 h limit. createLoadIntent always passes 0 instead.
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename gives ERROR_LOADING and an error broadcast, and no
                // loader is created.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns. If the service, the loader
                    // or the expander was cancelled, the result is dropped, loadedPlaylist is left
                    // unchanged and an error is broadcast.
                    if ((!this.cancelled) &&
                        ((this.loader == null) || (!this.loader.isCancelled())) &&
                        ((this.expander == null) || (!this.expander.isCancelled()))) {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist itself is kept in the static field for later EXPAND
                                // and SAVE intents. The broadcast carries only the filename and
                                // the id.
                                com.elrizo.bobmarley.Audioplayer_1600840446_f8c93dd92e_PlaylistManager.loadedPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist stored by an earlier LOAD or by setLoadedPlaylist.
                // Otherwise it ends with ERROR_EXPANDING and an error broadcast carrying no ids.
                Playlist playlist = com.elrizo.bobmarley.Audioplayer_1600840446_f8c93dd92e_PlaylistManager.loadedPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    /*
                     * Retrieve references to array resources containing
                     * the details of each file in the playlist.
                     */
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each extra must name a string array resource. The default of 0 is not a
                    // valid resource id.
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) &&
                                                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                         false));

                    /*
                     * Expand the playlist to include details of each
                     * of the files.
                     */
                    Playlist expandedPlaylist = null;

                    // The service-level cancel is checked before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            this.expander =
                                new Playlist.PlaylistExpander(playlist.id,
                                                              playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions =
                                    res.getStringArray(descriptionsId);
                                String[] trackTypes =
                                    res.getStringArray(trackTypesId);

                                // Copying these fields keeps the loaded playlist's description,
                                // artwork, source and options on the expanded playlist.
                                this.expander.location = playlist.location;
                                this.expander.category =
                                    playlist.category;
                                this.expander.genre =
                                    playlist.genre;
                                this.expander.artist =
                                    playlist.artist;

                                expandedPlaylist = this.expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    if ((expander == null) || (!expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // or getLoadedPlaylist() returns the expanded version.
                                com.elrizo.bobmarley.Audioplayer_1600840446_f8c93dd92e_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Saving runs after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A null stored playlist or a null or empty filename ends with ERROR_SAVING in
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = com.elrizo.bobmarley.Audioplayer_1600840446_f8c93dd92e_PlaylistManager.loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do apart from stopping service, which
                // is done elsewhere.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread. In onHandleIntent it would wait behind the
        // intent being processed. The cancelled field is volatile because the worker thread reads
        // it.
        if ((intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a playlist to local storage.
     *
     * @param       playlist     Playlist
     * @param       filename     Filename
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {

        // Starts as an error, and only a completed save clears it. Every other path ends with
        // ERROR_SAVING and an error broadcast.
        boolean error = true;

        if (playlist != null) {
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);

                // Replaces this.loader with the saving loader. This is why onDestroy leaves the
                // loader alone while the status is SAVING.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader != null) {
                    try {
                        this.loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        error = false;

                        broadcastPlaylistSaved(filename);
                    }
                    catch (IOException e) {
                    	e.printStackTrace();
                    }
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status. This is saved in persistent storage
     * so it can be read from elsewhere.
     *
     * @param       status      Current status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcastError and the not-loaded broadcast report the same
        // status that is persisted.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Sends details of the filename the playlist that was saved.
     *
     * @param       filename  Filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current loading or expanding status.
     *
     * @param       statusFlag     Status flag
     */
    private void saveStatus(String statusFlag, PlaylistStatus status) {
        SharedPreferences sp =
            getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(statusFlag, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // status once setStatus returns.
                ed.commit();
            }
        }
    }

    /**
     * Sends details of the error that occurred.
     *
     * @param       filename  Filename
     * @param       playlistId      Playlist ID
     */
    private void broadcastError(String filename,
    		                    String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always sent. The filename and playlist id are added only when they are not
        // null.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the intent action prefix used.
     *
     * @return     Intent action prefix
     */
    public static String getActionPrefix() {
        // Has a trailing dot. For example, ACTION_LOAD equals getActionPrefix() + "action.LOAD".
        // The EXTRA_ keys use a different prefix and do not start with this one.
        return ACTION_PREFIX + ".PlaylistManager.";
    }

    /**
     * Gets the currently loaded playlist.
     *
     * @return     Playlist
     */
    static Playlist getLoadedPlaylist() {
    	// Static, so it is shared across service instances and with the rest of the process, and
    	// it is lost when the process ends.
    	return com.elrizo.bobmarley.Audioplayer_1600840446_f8c93dd92e_PlaylistManager.loadedPlaylist;
    }

    /**
     * Sets the currently loaded playlist.
     *
     * @param      playlist  Playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	com.elrizo.bobmarley.Audioplayer_1600840446_f8c93dd92e_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Checks if the loader thread is loading tracks.
     *
     * @param       context  Context
     * @return      <code>true</code> if the loader thread is loading tracks
     */
    static boolean isLoading(ContextWrapper context) {

        boolean isLoading = false;
        // Reflects the last persisted status, not whether the service is running. It is true for
        // LOADING and EXPANDING.
        PlaylistStatus status = readStatus(context);

        // Statuses not listed, such as SAVED, NOT_FOUND and ERROR_SAVING, fall to default and
        // return false.
        switch (status) {
        case LOADING:
        case EXPANDING:
            isLoading = true;
            break;

        case UNKNOWN:
        case FRESH:
        case STALE:
        case EXPANDED:
        case SAVING:
        case CANCELLED_LOADING:
        case CANCELLED_EXPANDING:
        case ERROR_LOADING:
        case ERROR_EXPANDING:
        default:
            break;
        }

        return isLoading;
    }

    /**
     * Checks if the loader thread is expanding tracks.
     *
     * @param       context  Context
     * @return      <code>true</code> if the loader thread is expanding tracks
     */
    static boolean isExpanding(ContextWrapper context) {

        boolean isExpanding = false;
        PlaylistStatus status = readStatus(context);

        switch (status) {
        case EXPANDING:
            isExpanding = true;
            break;

        case UNKNOWN:
        case FRESH:
        case STALE:
        case LOADING:
        case EXPANDED:
        case SAVING:
        case CANCELLED_LOADING:
        case CANCELLED_EXPANDING:
        case ERROR_LOADING:
        case ERROR_EXPANDING:
        default:
            break;
        }

        return isExpanding;
    }

    /**
     * Checks if the loader thread is saving or expanding track info.
     *
     * @return      <code>true</code> if the loader thread is saving or expanding track info
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        boolean isSavingOrExpanding = false;
        // True only for SAVING or EXPANDING.
        PlaylistStatus status = readStatus(context);

        switch (status) {
        case SAVING:
        case EXPANDING:
            isSavingOrExpanding = true;
            break;

        case UNKNOWN:
        case FRESH:
        case STALE:
        case LOADING:
        case EXPANDED:
        case CANCELLED_LOADING:
        case CANCELLED_EXPANDING:
        case ERROR_LOADING:
        case ERROR_EXPANDING:
        default:
            break;
        }

        return isSavingOrExpanding;
    }
}
