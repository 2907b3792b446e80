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

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving
 * Playlists in the background.
 */
public class Audioplayer_1600832594_6547c9bc20_PlaylistManager extends IntentService {
    // Action for loading a playlist
    private static final String ACTION_LOAD =
            "com.elrizo.bobmarley.Audioplayer_1600832594_6547c9bc20.PlaylistManager.action.LOAD";

    // Action for expanding a playlist and maybe saving it
    private static final String ACTION_EXPAND =
            "com.elrizo.bobmarley.Audioplayer_1600832594_6547c9bc20.PlaylistManager.action.EXPAND";

    // Action for saving a playlist to file
    private static final String ACTION_SAVE =
            "com.elrizo.bobmarley.Audioplayer_1600832594_6547c9bc20.PlaylistManager.action.SAVE";

    // Action for cancelling loading or expansion.
    private static final String ACTION_CANCEL =
            "com.elrizo.bobmarley.Audioplayer_1600832594_6547c9bc20.PlaylistManager.action.CANCEL";

    // Extra: Filename to load from or save to
    private static final String EXTRA_FILENAME =
            "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";

    // Extra: Max age of a playlist file before it is considered stale
    private static final String EXTRA_MAX_AGE = 
    		"com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
    // Extra: Resource id of the files array to expand.
    private static final String EXTRA_FILES_RES_ID =
            "com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID";

    // Extra: Resource id of the titles array of an expanded playlist.
    private static final String EXTRA_TITLES_RES_ID =
            "com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID";

    // Extra: Resource id of the descriptions array of an expanded playlist.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra: Resource id of the track types array of an expanded playlist.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra: If true, a expanded playlist will be saved to filename specified.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra: The id of the playlist concerned.
    private static final String EXTRA_PLAYLIST_ID =
            "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";

    // Extra: The value of an enum PlaylistStatus.
    private static final String EXTRA_STATUS =
            "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";

    // Data for shared preferences.
    // -----
        // Filename for shared preferences.
        private static final String PREFS_NAME =
                "com.elrizo.bobmarley.Audioplayer_1600832594_6547c9bc20.PlaylistManager";

        // Key used to store status of the PlaylistManager in shared preferences. Value
        // is a PlaylistStatus saved as a string.
        private static final String PREFS_STATUS_KEY = "STATUS";

    // Broadcast actions and associated data
    // -----
        // Base action string for sending broadcasts.
        private static final String BROADCAST_ACTION_BASE =
                "com.elrizo.bobmarley.Audioplayer_1600832594_6547c9bc20.PlaylistManager.broadcast";

        // Broadcast action sent when loading has finished. The extra EXTRA_FILENAME is set to the
        // name of the playlist file. The extra EXTRA_PLAYLIST_ID is set to the Playlist.id of the
        // playlist.
        private static final String BROADCAST_ACTION_LOADED = "PLAYLIST_LOADED";

        // Broadcast action sent when loading produced no playlist.
        private static final String BROADCAST_ACTION_NOT_LOADED = "PLAYLIST_NOT_LOADED";

        // Broadcast action sent when loading, expanding or saving a playlist fails or is cancelled.
        private static final String BROADCAST_ACTION_ERROR = "ERROR";

        // Broadcast action sent when expansion has finished. The extra EXTRA_PLAYLIST_ID is set
        // to the Playlist.id of the expanded playlist.
        private static final String BROADCAST_ACTION_EXPANDED = "PLAYLIST_EXPANDED";

        // Broadcast action sent when saving has finished. The extra EXTRA_FILENAME is set to the
        // name of the playlist file.
        private static final String BROADCAST_ACTION_SAVED = "PLAYLIST_SAVED";

    // Loads and saves Playlists. Volatile so that ACTION_CANCEL can stop it from another thread.
    private volatile Playlist.PlaylistLoader loader;

    // Expands Playlists from string-array resources.
    private volatile Playlist.PlaylistExpander expander;

	// Current Playlist, either loaded from file or expanded from resources.
	private static Playlist currentPlaylist;

    // Used to deliver broadcasts to UI component(s).
    private LocalBroadcastManager broadcastManager;

    // The current PlaylistStatus. Use a volatile reference for the PlaylistStatus to ensure
    // visibility between threads.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // True if ACTION_CANCEL was posted to cancel the loading or expanding of a Playlist.
    private volatile boolean cancelled;
	
    /**
     * The name is given to the IntentService worker thread that runs onHandleIntent.
     */
    public Audioplayer_1600832594_6547c9bc20_PlaylistManager() {
        super("Audioplayer_1600832594_6547c9bc20_PlaylistManager");
    }
	
    /**
     * Creates an Intent that starts this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
   		// Explicit intent aimed at this service; the action picks the branch taken in
   		// onHandleIntent.
   		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600832594_6547c9bc20_PlaylistManager.class);
   		intent.putExtra(EXTRA_FILENAME, filename);
   		intent.putExtra(EXTRA_MAX_AGE, 0L); // a max age of 0 never treats the file as stale
   		return intent;
    }

    /**
     * Loads a Playlist from a file.
     * @param filename The name of the file to load from.
     * @param maxAge Age in milliseconds after which the file is stale; 0 or less disables the check.
     * @return the loaded Playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null whenever the file is stale, missing or unreadable, or the loader was
        // cancelled or failed on open.
        long now;
        long age;
        Playlist playlist = null;
        // Stored in the volatile field first so onStartCommand and onDestroy, on the main thread,
        // can cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Time is taken before opening, so a slow open does not add to the measured age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: now 90,000,000 and lastModified 2,000,000 give an age of 88,000,000
                    // ms, over the one-day default of 86,400,000, so the file is stale.
                    age = now - loader.timestamp;
                    // A negative age (clock or file date off) counts as stale as well.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Status turns FRESH only after readPlaylist returns; if it throws
                        // IOException, the status becomes ERROR_LOADING instead.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, which it extends, so a missing file is reported as
                // NOT_FOUND and not as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the PlaylistStatus for an activity/service from shared preferences.
     * @param activity The activity/service to check.
     * @return the saved PlaylistStatus, if found, or PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        // Reads the value setStatus wrote, so any component can query the status without a
        // reference to the running service.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.
                        getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return The prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ constant and of BROADCAST_ACTION_BASE, but not the
        // EXTRA_ keys, which use a shorter prefix.
        return "com.elrizo.bobmarley.Audioplayer_1600832594_6547c9bc20.PlaylistManager.";
    }
	
	/**
	 * Sets the current Playlist.
	 * @param playlist The Playlist to make current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives any one service instance and is shared with callers
        // that hold no reference to the service.
        currentPlaylist = playlist;
    }

    /**
     * Gets the current Playlist.
     * @return The current playlist or null.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Checks if the PlaylistManager is busy expanding a playlist.
     * @param activity The activity/service to check.
     * @return true if expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper activity) {
        // Like the other is* checks, this reads the persisted prefs, not the volatile field.
        return PlaylistStatus.EXPANDING == readStatus(activity);
    }

    /**
     * Checks if the PlaylistManager is busy loading or expanding a playlist.
     * @param activity The activity/service to check.
     * @return true if loading or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        // Expansion counts as loading as well.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Checks if the PlaylistManager is busy saving or expanding a playlist.
     * @param activity The activity/service to check.
     * @return true if saving or expanding a playlist.
     */
    static boolean isSaving(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        // Expansion counts as saving too, since it can end with a save.
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Setup the PlaylistManager service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, as every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops this service by cancelling an expansion or load in progress.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader if the service is stopped, unless we're saving in which case save
        // should be allowed to finish.
        if (PlaylistStatus.SAVING != status) {
            if (null != loader) {
                if (loader.isWriting() || loader.isReading()) {
                    // The loader is cancelled by setting its state directly; a save in progress
                    // was excluded above.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel the expander, if running.
        if (null != expander) {
            if (expander.isQueued() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            // Intents are handled one at a time on the worker thread, so a LOAD queued behind an
            // EXPAND waits for it to finish.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Check for cancellation.
                    if (cancelled || (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        // Cancellation wins over a result, so a playlist loaded just before the
                        // cancel is neither broadcast nor made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_BASE + '.' + BROADCAST_ACTION_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            // Tell the AudioService about the newly loaded playlist.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_BASE + '.' + BROADCAST_ACTION_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells STALE, NOT_FOUND and ERROR_LOADING apart.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the expansion works on one playlist even if the
                // field is replaced meanwhile.
                final Playlist source = currentPlaylist;
                if (null != source) {
                    Playlist playlist = null;
                    // Kept so error broadcasts after the expansion still name the source playlist.
                    final String playlistId = source.id;
                    String filename = "";
                    int saveAfter = 0;
                    // Each id must name a string-array resource; a missing extra leaves 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0;
                    }
                    // Check for cancellation before expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (null != source) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // Stored in the volatile field before building so a cancel from
                                // onStartCommand can reach it mid-expansion.
                                expander = new Playlist.PlaylistExpander(source.id, source.name);
                                if (null != expander) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata comes from the source playlist; only the tracks
                                    // come from the resource arrays.
                                    expander.location = source.location;
                                    expander.genre = source.genre;
                                    expander.artist = source.artist;
                                    expander.category = source.category;
                                    playlist = expander.
                                            expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Check for cancellation. May have been cancelled while expanding.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != playlist) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_BASE + '.' + BROADCAST_ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source as the current playlist before the broadcast, as
                            // the load path does.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers get EXPANDED first
                        // and then SAVED or ERROR.
                        if (saveAfter != 0) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand; the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the work so onDestroy does not cancel the loader during the
                // write.
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current at this point.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Saves the given Playlist to a file.
     * @param playlist The Playlist to save.
     * @param filename The name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            // Set again here because the expand path arrives with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so onDestroy checks this writer, not an earlier reader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Success returns here; null arguments and write failures fall through to
                    // ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, in which case the broadcast has no filename extra.
        broadcastError(filename, null);
    }
	
    /**
     * Writes a PlaylistStatus to shared preferences under the given key.
     * @param key Key to write.
     * @param status PlaylistStatus to write.
     */
    private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (null != editor) {
	            editor.putString(key, status.name());
	            // commit writes synchronously, so the status is in prefs before the caller goes on
	            // to broadcast; this runs on the worker thread.
	            editor.commit();
	        }
        }
    }

    /**
     * Sends a broadcast after successfully saving the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_BASE + '.' + BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
	
    /**
     * Sets the status of the playlist manager.
     * @param status The new PlaylistStatus.
     */
    private void setStatus(PlaylistStatus status) {
        // Field first, then prefs; broadcastError reads the field, so setStatus must come before
        // any broadcastError.
        this.status = status;
        writeStatus(PREFS_STATUS_KEY, status); // update shared prefs preserved across rotations
    }
	
    /**
     * Sends an error broadcast with the current PlaylistStatus.
     * @param filename Name of the file issuing the error. May be null.
     * @param playlistId Id of the playlist model issuing the error. May be null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_BASE + '.' + BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus last stored, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles ACTION_CANCEL as soon as it arrives; all intents are then passed on to the
     * IntentService.
     * @param intent The Intent that started the service.
     * @param flags Additional flags for the request.
     * @param startId A unique identifier for the request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            // If any requests to cancel expansion or load are received, set the cancel flag,
            // stop the loader and expander and call stopSelf.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the intent is queued, so the cancel reaches a
                // load or expansion still running on the worker thread instead of waiting behind
                // it.
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent itself is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
