/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome through local broadcasts and through a status name kept in private shared
 * preferences. onHandleIntent sends LOAD to loadPlaylist, builds EXPAND results with a
 * Playlist.PlaylistExpander fed from four string-array resources, and sends SAVE to savePlaylist.
 * A loaded or expanded playlist is kept in a static field and handed to AudioService. CANCEL is
 * acted on in onStartCommand on the main thread by setting volatile fields that the worker thread
 * reads.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audioplayer_1600840594_2fc8fa5a20_PlaylistManager extends IntentService {
    // Intent extras
    public static final String EXTRA_FILENAME = "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";
    /**
     * Long value in milliseconds. A value of 0 or less turns off the age check in loadPlaylist;
     * when the extra is absent, LOAD falls back to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays for EXPAND; each one is read with a default of 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only read when the EXPAND filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";

    // Intent actions
    public static final String ACTION_BASE = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    /**
     * Prefix shared by every outcome action that this service broadcasts to local receivers.
     */
    public static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            Audioplayer_1600840594_2fc8fa5a20_PlaylistManager.ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            Audioplayer_1600840594_2fc8fa5a20_PlaylistManager.ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            Audioplayer_1600840594_2fc8fa5a20_PlaylistManager.ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            Audioplayer_1600840594_2fc8fa5a20_PlaylistManager.ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR =
            Audioplayer_1600840594_2fc8fa5a20_PlaylistManager.ACTION_BROADCAST_BASE + "ERROR";

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     * Nothing in this class resets it, so once it is set, every later LOAD or EXPAND in the same
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status. broadcastError and the NOT_LOADED broadcast read it,
     * so setStatus must run before they send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load and each save. onStartCommand and onDestroy reset its state from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader store;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance for as long as the process lives. EXPAND and
     * SAVE act on it, so a LOAD or a setCurrentPlaylist call must happen first.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1600840594_2fc8fa5a20_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audioplayer_1600840594_2fc8fa5a20_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.elrizo.bobmarley.Audioplayer_1600840594_2fc8fa5a20.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts rely on this manager, so they only work after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its loader state untouched. Otherwise a loader that is still
        // reading or writing is put back to IDLE, and a queued or running expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isReading() || store.isWriting())) {
                store.state = Playlist.PlaylistLoader.LoaderState.IDLE;
            }
        }

        if (expander != null && (expander.isQueued() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Creates an intent that starts this service to perform action LOAD
     * without a maximum playlist age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600840594_2fc8fa5a20_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns off the staleness check, because loadPlaylist compares ages only when
        // maxAgeMillis > 0.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        String statusKey = "STATUS";

        // The preference file name and the "STATUS" key must match the ones saveStatus writes.
        SharedPreferences playlistPreferences = wrapper.getSharedPreferences("com.elrizo.bobmarley.Audioplayer_1600840594_2fc8fa5a20.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored key, the result stays UNKNOWN.
        if ((playlistPreferences != null) && playlistPreferences.contains(statusKey) == true) {
            String statusString = playlistPreferences.getString(statusKey, PlaylistStatus.UNKNOWN.name());
            // valueOf needs the exact constant name, which saveStatus writes via name().
            readStatus = PlaylistStatus.valueOf(statusString);
        }

        return readStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Handles load, expand and save actions passed via startService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so the static readers see
                // the request as started.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends as ERROR_LOADING. An empty name is still attached
                // to the error broadcast, while a null one is left out.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                    return;
                }

                Playlist pl = loadPlaylist(fileName, maxAgeMillis);

                // The service-wide cancel flag is checked before the loader and expander flags.
                // All three paths end as CANCELLED_LOADING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(fileName, null);
                    return;
                }

                if (
                        (store != null && store.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(fileName, null);
                    return;
                }

                // pl is null after STALE, NOT_FOUND or ERROR_LOADING, for example, and
                // EXTRA_STATUS then carries that name, such as "STALE". If the loader reported its
                // own error, status is still LOADING.
                if (pl != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Save the currently loaded playlist
                    Audioplayer_1600840594_2fc8fa5a20_PlaylistManager.setCurrentPlaylist(pl);

                    // The playlist is stored and AudioService is told before receivers get the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(pl);

                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = null;

                Playlist currentPlaylist = getCurrentPlaylist();
                String plId = "";
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }
                plId = currentPlaylist.id;

                // A missing extra gives resource id 0.
                int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Example: fileName "" gives false. A null fileName still reads the extra, and if
                // that extra is true, savePlaylist later rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // A new expander is made for each request and kept in the field so that
                        // onStartCommand and onDestroy can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(plId, currentPlaylist.name);

                        if (expander != null) {
                            String[] files = res.getStringArray(resFiles);
                            String[] titles = res.getStringArray(resTitles);
                            String[] descriptions = res.getStringArray(resDescriptions);
                            String[] trackTypes = res.getStringArray(resTrackTypes);

                            // The expanded playlist carries the current playlist's location,
                            // artist, genre and category.
                            expander.location = currentPlaylist.location;
                            expander.artist = currentPlaylist.artist;
                            expander.genre = currentPlaylist.genre;
                            expander.category = currentPlaylist.category;
                            pl = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrived during expand is caught here. Any playlist it built is
                // dropped and the current playlist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, plId);
                    return;
                }

                if (!(pl == null)) {
                    // After this, the static current playlist is the expanded one, so a later SAVE
                    // writes the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(pl);

                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save the expanded playlist as the current one
                        Audioplayer_1600840594_2fc8fa5a20_PlaylistManager.setCurrentPlaylist(pl);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, plId);
                    return;
                }

                // Runs only after a successful expansion, moving the status on to SAVING and then
                // to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(pl, fileName);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = getCurrentPlaylist();

                // A null current playlist or a missing filename is turned into ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at
        // once, even while the worker is busy. The intent is still passed to super, reaching
        // onHandleIntent, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.IDLE;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even while other intents are
                // still queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist pl = null;

        // A new loader for each load, kept in the field so that a cancel can reach it.
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // Captured before load, so the age is measured from when the request started
                // reading.
                long start = System.currentTimeMillis();

                store.load(this, fileName);

                // Returns null without changing status, so a loader error or cancel leaves LOADING
                // in place.
                if (store.isCancelled() == true || store.hasError() == true) {

                    return pl;
                }

                // Example: start 10,000,000 and timestamp 9,000,000 give age 1,000,000, which is
                // under the one-day default of 86,400,000, so the playlist is FRESH. A timestamp
                // later than start makes age negative, which counts as STALE.
                long age = start - store.timestamp;

                // Discard the playlist if it's older than the specified max age
                if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }

                pl = store.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
            } catch (java.io.FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    private void savePlaylist(Playlist pl, String fileName) {
        // Any of the three rejects ends as ERROR_SAVING with an error broadcast; an empty filename
        // is still attached to it.
        if (pl == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist for writing. While status is SAVING, onDestroy leaves its
        // state alone.
        store = new Playlist.PlaylistLoader(pl);

        if (store != null) {
            try {
                store.save(this, fileName);

                // SAVED is persisted before the broadcast, so receivers that call readStatus see
                // it.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(fileName, null);
            }
        }
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences playlistPreferences = getSharedPreferences("com.elrizo.bobmarley.Audioplayer_1600840594_2fc8fa5a20.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPreferences != null) {
            SharedPreferences.Editor playlistPreferencesEditor = playlistPreferences.edit();
            if (playlistPreferencesEditor != null) {
                playlistPreferencesEditor.putString(statusKey, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                playlistPreferencesEditor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Both the field and the stored copy are updated, keeping broadcasts and the static
        // readers in agreement.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String plId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id are added only when non-null, so receivers must treat both
        // as optional.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (plId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
