/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome by local broadcast and keeps a status value in private shared
 * preferences, which the static is... checks read. The static current playlist links the steps: a
 * load or an expansion replaces it, an expansion reads it as its source, and a save writes it out.
 * A cancel request is handled in onStartCommand, ahead of the queue; it sets a flag and stops the
 * active loader or expander. onHandleIntent checks those flags after each step and reports a
 * cancelled status in place of a result.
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

public class PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent, or by onStartCommand for ACTION_CANCEL, followed by the
     * local broadcast actions sent back; every one starts with the string returned by getPrefix.
     */
    public static final String ACTION_CANCEL = "com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =  "com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =  "com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager.broadcast.ERROR";
    /**
     * Intent extra keys; the four *_RES_ID extras carry string-array resource ids and are read
     * only by the expand action.
     */
    public static final String EXTRA_FILES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS"; // a playlist older than this is treated as stale
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // the most recently loaded or expanded playlist
    /**
     * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so once set, every later load or expand
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000; // default max age of a playlist in milliseconds
    /**
     * Key of the status entry in the private preferences file that getStatus reads and saveStatus
     * writes.
     */
    private static final String STATUS = "STATUS";

    public PlaylistManager() {
        super("Audioplayer_1600833355_0ec8ca82af_PlaylistManager");
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys.
     */
    public static String getPrefix() {
        return "com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager.";
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status last stored by updateStatus, so a caller can get it without a service
     * instance. A missing entry yields UNKNOWN, and the stored text must be an enum name for
     * valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // a local broadcast, from this app, is all we want
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops in-flight work as the service goes down. The loader is left alone while status is
     * SAVING, so a save in progress keeps running.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null)
                && (expander.isRunning()
                        || expander.isQueued())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Sets max age to 0, which loadPlaylist treats as no limit, so the stored playlist is returned
     * however old; an intent without this extra gets the one-day default instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when it loads and is fresh; otherwise null. Status becomes STALE,
     * NOT_FOUND or ERROR_LOADING for those cases, and stays as the caller left it when the loader
     * reports cancellation or its own error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long playlistTimestamp;

                // get the existing playlist if it's present
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                playlistTimestamp = loader.timestamp;

                if (!loader.isCancelled() && !loader.hasError()) {
                    // a playlist older than the max age is stale and isn't returned
                    long playlistAge = currentTime - playlistTimestamp;

                    if ((maxAgeMilliSecs > 0L)
                            && ((playlistAge < 0L) || (playlistAge > maxAgeMilliSecs))) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // get the file list
                        playlist = loader.readPlaylist(PlaylistManager.this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new loader and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException sets ERROR_SAVING and sends an error broadcast, which includes
     * the filename when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);

            // Replacing loader means onDestroy and a cancel request now see this writing loader
            // instead of any earlier reading one.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    // save the playlist
                    loader.save(PlaylistManager.this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    // announce playlist has been saved
                    broadcastPlaylistSaved(filename);

                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

        }

        if (!saved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the field used in broadcasts in step with the
     * stored copy that getStatus reads.
     */
    private void updateStatus(PlaylistStatus s) {
        status = s;
        saveStatus(STATUS, s);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences appPrefs = this.getSharedPreferences("com.elrizo.bobmarley.Audioplayer_1600833355_0ec8ca82af.PlaylistManager", MODE_PRIVATE);

        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the stored status is already current when the
                // next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Handles one queued intent at a time on the worker thread, dispatching on its action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist updatedPlaylist = null;
            String filename;

            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit; buildLoadIntent always sets 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {
                    // load the list
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // if it hasn't been cancelled, broadcast the results
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        // Any cancel flag wins over a loaded result, so a playlist read before
                        // cancelling is dropped and never made current.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            // broadcast the fact
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // pass the playlist to any listeners
                            currentPlaylist = newPlaylist;
                            // The broadcast carries only the filename and id; receivers reach the
                            // playlist itself through getCurrentPlaylist, which was updated just
                            // above.
                            AudioService.onPlaylistLoaded(newPlaylist);
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                    }
                    else {
                        // tell the listener
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why loading failed: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader stopped on its own error.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that reassigning the static field during expansion doesn't
                // change what this request expands.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // A missing resource-id extra reads as 0.
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when it was requested. A null one
                    // doesn't, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = this.getResources();

                        if (res != null) {
                            // expand the playlist
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if (expander != null) {
                                String[] fileNames = res.getStringArray(fileListResId),
                                        titles = res.getStringArray(titleListResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        trackTypes = res.getStringArray(trackTypesResId);
                                // The result keeps the source's id, name, location, artist,
                                // category and genre; only the four track arrays come from
                                // resources.
                                expander.location = sourcePlaylist.location;
                                expander.artist = sourcePlaylist.artist;
                                expander.category = sourcePlaylist.category;
                                expander.genre = sourcePlaylist.genre;
                                updatedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel from the main thread can arrive during expand, so the flag is
                    // checked before any result is published.
                    if ((expander != null)
                            && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (updatedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Gets the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(updatedPlaylist);

                        if (updatedPlaylist != null) {
                            // broadcast the fact
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // pass the playlist to any listeners
                            currentPlaylist = updatedPlaylist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }

                        // Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
                        // first and then PLAYLIST_SAVED or an error.
                        if (saveAfter) {
                            savePlaylist(updatedPlaylist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // can't do anything
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist is current, so this error broadcast carries only the status.
                    broadcastError(null, null);
                }
             }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; when it is null,
                // savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
         }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach the request
     * in progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader
                }

                if (expander != null) {
                    expander.cancel(); // cancel the expander
                }

                // The cancel intent is still handed to super below and queued, but onHandleIntent
                // does nothing with it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        // announce the save
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, the current status name; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bcast);
    }

}
