/*
 * A background IntentService loads, expands and saves playlists for the player, one request at a
 * time on its worker thread. Each request is an action string made of getActionPrefix() plus a
 * suffix. LOAD reads a saved file; EXPAND builds a fuller playlist from the current one and
 * string-array resources; SAVE writes the current playlist. CANCEL is caught in onStartCommand on
 * the main thread, so it can flag and stop the loader or expander while the worker is busy. Every
 * status change is kept in a field and written to SharedPreferences, so the static
 * isLoading/isSaving/readStatus can check it from other components. Results reach listeners as
 * local broadcasts, and loaded or expanded playlists become the shared static currentPlaylist.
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

public class Audioplayer_1600840464_531d7e17de_PlaylistManager
extends IntentService
{
    /**
     * Every action and broadcast name is built from this prefix, and onHandleIntent and
     * onStartCommand match actions by joining the same prefix to a suffix.
     */
    public static String getActionPrefix()
    {
        return "com.elrizo.bobmarley.Audioplayer_1600840464_531d7e17de.PlaylistManager.";
    }
    public static final String EXTRA_FILENAME = "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";
    /**
     * A static field, so it is shared by every instance of the service and outlives a stopped
     * service while the process lives. LOAD and EXPAND set it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only CANCEL sets this. Once true, it stays true for this service instance, so later LOAD or
     * EXPAND intents queued on the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    
    public Audioplayer_1600840464_531d7e17de_PlaylistManager()
    {
        super("Audioplayer_1600840464_531d7e17de_PlaylistManager");
        // The status is UNKNOWN only in memory here; nothing goes to the preferences until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Sends the current status name so receivers can tell which step failed. Filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the save. Like an IOException, it ends
     * in ERROR_SAVING and an error broadcast. The saved flag makes every failure path lead to that
     * single report.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                if (false)
                    throw new IOException();
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and the shared preferences together, so readStatus in other components
     * matches what this service last did.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus("STATUS", status);
    }
    
    /**
     * Returns a playlist only when the load succeeds and the data is fresh; in every other case it
     * returns null. A zero or negative maxAgeMillisecs turns off the age check. Example:
     * maxAgeMillisecs 86,400,000 and a timestamp two days old give an age of 172,800,000, which is
     * STALE. A timestamp in the future gives a negative age, which is also STALE. If the loader
     * reports an error or a cancel without throwing, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // The current time is read before load, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 ||
                            ageMillisecs > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Sets a max age of 0, so LOAD accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                                       null, context,
                                       Audioplayer_1600840464_531d7e17de_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    private static final String PREFS = "com.elrizo.bobmarley.Audioplayer_1600840464_531d7e17de.PlaylistManager";
    /**
     * This key is the same literal that setStatus passes to writeStatus.
     */
    private static final String KEY_STATUS = "STATUS";
    private volatile PlaylistStatus status;
    
    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = this.getSharedPreferences(PREFS,
                                                             Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker goes
                // on.
                editor.commit();
            }
        }
    }
    
    /**
     * These checks read the stored status, not a service instance, so they work when the service
     * is not running. EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * If the key is absent, the result is UNKNOWN. Stored values come from status.name(), so
     * valueOf maps them back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS,
                                                               Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast helpers depend on this being set, which onCreate does before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is busy while saving is left to finish. Otherwise the loader is marked
        // cancelled and a queued or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isWriting() || loader.isReading()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isQueued() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is 1000*60*60*24 = 86,400,000 ms, which is one
                // day.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                boolean loaded = playlist != null;
                // Cancellation is checked after the load and comes before the result, so a
                // playlist loaded just before a cancel is dropped.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() +
                                               "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is set before AudioService is notified and the
                        // broadcast goes out, so anyone calling getCurrentPlaylist sees the new
                        // one.
                        setCurrentPlaylist(playlist);
                        AudioService.onPlaylistLoaded(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent failedIntent = new Intent();
                    failedIntent.setAction(getActionPrefix() +
                                           "broadcast.PLAYLIST_NOT_LOADED");
                    failedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status here tells receivers why loading failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING if the loader failed without throwing.
                    failedIntent.putExtra(EXTRA_STATUS, status.name());
                    failedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(failedIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlist != null ? playlist.id : null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                // Each resource id defaults to 0 when its extra is missing. The
                                // four arrays are passed to expand in the order names, titles,
                                // descriptions, types.
                                int filesRID = intent.getIntExtra(
                                    EXTRA_FILES_RES_ID, 0);
                                int titlesRID = intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID, 0);
                                int descRID = intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                                int typesRID = intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);
                                final String[] names =
                                    resources.getStringArray(filesRID);
                                final String[] titles =
                                    resources.getStringArray(titlesRID);
                                final String[] descriptions =
                                    resources.getStringArray(descRID);
                                final String[] types =
                                    resources.getStringArray(typesRID);
                                // The expanded playlist takes its artist, genre, location and
                                // category from the source playlist.
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                expander.location = playlist.location;
                                expander.category = playlist.category;
                                expanded = expander.expand(names, titles,
                                          descriptions, types).build();
                            }
                        }
                    }
                }
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. If the save flag is set, savePlaylist then
                // rejects the null name and reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expanded != null) {
                    // The status becomes EXPANDED before AudioService is told. A save that follows
                    // moves it on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        setCurrentPlaylist(expanded);
                        Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix() +
                                          "broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    if (save)
                        savePlaylist(expanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING through
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                        EXTRA_FILENAME));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action))
                // nothing to do here, cancelling is handled in onStartCommand
                ;
        }
    }
    
    /**
     * This runs on the main thread before the intent is queued, so CANCEL acts at once. The CANCEL
     * intent still goes to super, which queues it, and onHandleIntent then treats it as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }
    
}
