/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file, expanding the
 * loaded playlist with tracks listed in string-array resources, and saving a playlist to a file.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static readStatus helpers can report progress from another context. Results go out as local
 * broadcasts, and the current playlist is kept in a static field that load and expand replace and
 * expand and save read. A CANCEL intent is handled as soon as it arrives rather than in queue
 * order, by flagging the service and any active loader or expander.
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

    public class Audioplayer_1600840407_9c0338a864_PlaylistManager extends IntentService   {

    /**
     * Also used as the SharedPreferences file name for the persisted status, and as the prefix of
     * every action and broadcast name.
     */
    private final static String PACKAGE_PREFIX = "com.elrizo.bobmarley.Audioplayer_1600840407_9c0338a864.PlaylistManager";

    // Extras use a shorter prefix than actions and broadcasts.
    private final static String EXTRA_PACKAGE_PREFIX = "com.elrizo.bobmarley.PlaylistManager";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance between queued intents. EXPAND and SAVE
     * work on whatever a previous LOAD or EXPAND stored here, or on what setLoadedPlaylist set.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread and read in onDestroy and broadcastError, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by the worker thread while onStartCommand and onDestroy may read it on the main thread
     * to cancel the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent in onStartCommand. Nothing in this class clears it, so later intents
     * handled by the same instance also see it as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1600840407_9c0338a864_PlaylistManager() {
        super("Audioplayer_1600840407_9c0338a864_PlaylistManager");
    }

    /**
     * Explicit intent for this service. A max age of 0 switches off the staleness check in
     * loadPlaylist, so any readable file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(Audioplayer_1600840407_9c0338a864_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1600840407_9c0338a864_PlaylistManager.class);
        intent.putExtra(Audioplayer_1600840407_9c0338a864_PlaylistManager.EXTRA_FILENAME, filePath);
        intent.putExtra(Audioplayer_1600840407_9c0338a864_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever the playlist is not accepted: cancelled or failed load, stale file,
     * missing file or I/O error. In the cancelled and loader-error cases the status stays LOADING.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Taken before the load starts, so the age is measured from when the request
                // began.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filePath);
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    long age = currentTime - this.loader.timestamp;
                    // Example with the 24-hour default of 86,400,000 ms: a file stamped 2 days
                    // earlier has an age of 172,800,000, which exceeds the limit, so the result is
                    // STALE and null. A timestamp later than now gives a negative age, which also
                    // counts as stale unless maxAgeMillis is 0 or less.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status any instance persisted. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper serviceContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = serviceContext.getSharedPreferences(Audioplayer_1600840407_9c0338a864_PlaylistManager.PACKAGE_PREFIX, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    @SuppressWarnings("unused")
    public static String getPackagePrefix() {
        // The trailing dot lets callers append a suffix, for example "broadcast.ERROR", to get the
        // same string as BROADCAST_ERROR. Extras use the other prefix, so this does not build
        // extra keys.
        return PACKAGE_PREFIX + '.';
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1600840407_9c0338a864_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty path, skips straight to ERROR_SAVING. Only a save that
     * completes without an exception returns early with SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if ((playlist != null) && (filePath != null) && !"".equals(filePath)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader, which also makes it visible to onDestroy and
            // onStartCommand.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filePath);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filePath);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Also reached after a caught IOException. The error broadcast carries the path, which may
        // be null.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filePath, null);
    }

    /**
     * Keeps the field and the persisted copy in step. commit() writes synchronously on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.persistStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1600840407_9c0338a864_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1600840407_9c0338a864_PlaylistManager.EXTRA_FILENAME, filePath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(Audioplayer_1600840407_9c0338a864_PlaylistManager.PACKAGE_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra lets receivers tell which step failed or was cancelled. The path and id are
     * added only when non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1600840407_9c0338a864_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1600840407_9c0338a864_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filePath != null) {
            broadcastIntent.putExtra(Audioplayer_1600840407_9c0338a864_PlaylistManager.EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audioplayer_1600840407_9c0338a864_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return the loadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper serviceContext) {
        return (Audioplayer_1600840407_9c0338a864_PlaylistManager.readStatus(serviceContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too, since an expansion also produces a new loaded playlist.
     */
    static boolean isLoading(ContextWrapper serviceContext) {
        PlaylistStatus status = Audioplayer_1600840407_9c0338a864_PlaylistManager.readStatus(serviceContext);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper serviceContext) {
        PlaylistStatus status = Audioplayer_1600840407_9c0338a864_PlaylistManager.readStatus(serviceContext);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast. It runs before onHandleIntent, so every broadcast method
        // can rely on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so a write is not interrupted halfway. Otherwise
        // an active read or write is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && (this.loader.isReading() || this.loader.isWriting())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isQueued())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before the path is checked, so readStatus reports
                // LOADING even for a request that fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filePath != null) && !"".equals(filePath)) {
                    Playlist loadedPlaylist = this.loadPlaylist(filePath, maxAgeMillis);
                    // Cancellation takes priority over a result. A playlist read before the cancel
                    // arrived is dropped and reported as CANCELLED_LOADING.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filePath, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1600840407_9c0338a864_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored in the static field before AudioService is told, so the new
                            // playlist is already visible to this class's getter while that call
                            // runs.
                            Audioplayer_1600840407_9c0338a864_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1600840407_9c0338a864_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here explains the null result, for example STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING after a cancelled or failed loader.
                        broadcastIntent.putExtra(Audioplayer_1600840407_9c0338a864_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedBasePlaylist = Audioplayer_1600840407_9c0338a864_PlaylistManager.loadedPlaylist;
                String previousPlaylistId = null;
                String filePath = null;
                boolean savePlaylist = false;
                Playlist expandedPlaylist = null;
                if (loadedBasePlaylist != null) {
                    previousPlaylistId = loadedBasePlaylist.id;
                    // Resource ids default to 0 when an extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path also passes this test, so the flag is read. savePlaylist then
                    // rejects the null path and reports ERROR_SAVING.
                    if (!"".equals(filePath)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point aborts at once with the base
                    // playlist's id, and no expander is created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedBasePlaylist.id);
                        return;
                    } else if (loadedBasePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(loadedBasePlaylist.id, loadedBasePlaylist.name);
                            if (this.expander != null) {
                                String[] filesToLoad = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the base playlist's id and name
                                // through the constructor, and these descriptive fields are copied
                                // across as well.
                                this.expander.artist = loadedBasePlaylist.artist;
                                this.expander.category = loadedBasePlaylist.category;
                                this.expander.location = loadedBasePlaylist.location;
                                this.expander.genre = loadedBasePlaylist.genre;
                                expandedPlaylist = this.expander.expand(filesToLoad, titles, descriptions, types).build();
                            }
                        }
                    }
                }
                // Checked after expand() returns, because onStartCommand can cancel the expander
                // while it runs on this thread.
                if ((loadedBasePlaylist != null) && (this.expander != null) && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, previousPlaylistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1600840407_9c0338a864_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the base one, so a later SAVE or EXPAND
                        // works on it.
                        Audioplayer_1600840407_9c0338a864_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the expanded broadcast, so receivers see EXPANDED first
                    // and then SAVED or an error.
                    if (savePlaylist) {
                        this.savePlaylist(expandedPlaylist, filePath);
                    }
                } else {
                    // Reached when there was no loaded playlist, resources were unavailable, or
                    // build() returned null. The id is null in the first case.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, previousPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently loaded. If none is, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = Audioplayer_1600840407_9c0338a864_PlaylistManager.loadedPlaylist;
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist,filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Deliberately empty. The cancel work is done in onStartCommand, which runs on the
                // main thread as soon as the intent arrives, while this method only sees the
                // intent after earlier jobs have finished.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while a worker job may be in progress, which is why the
        // flags it sets are volatile.
        if ((intent != null) && Audioplayer_1600840407_9c0338a864_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued, so it also reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
