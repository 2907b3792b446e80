/*
 * Service that loads, expands and saves a playlist and reports each outcome. A load reads a file
 * through Playlist.PlaylistLoader and may reject it as stale. An expand builds a new playlist from
 * four string-array resources through Playlist.PlaylistExpander and may then save it, and a save
 * writes the current playlist. The static currentPlaylist links the requests, so a load must
 * succeed before an expand or save has a playlist to work on. Every step changes status only
 * through setStatus, and cancel requests act on the main thread through onStartCommand, setting
 * flags that the worker checks between steps.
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
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus in shared preferences so other components can query it
 * through readStatus, and results go out as local broadcasts.
 */
public class Audioplayer_1600834233_9b8862c79a_PlaylistManager extends IntentService {
    /**
     * Action strings that onHandleIntent compares with equals; an intent with any other action, or
     * none, does nothing there.
     */
    public static final String ACTION_LOAD = "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager.action.CANCEL";

    /**
     * Extra keys read by onHandleIntent; they use a shorter prefix than the action strings, so
     * callers should use these constants rather than build the strings by hand.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it inside this process
     * get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager.broadcast.ERROR";

    /**
     * Preference key under which setStatus stores the status name, and the only key readStatus
     * looks up.
     */
    public static final String STATUS = "STATUS";

    /**
     * Name of the private preference file shared by putStatus and readStatus; both must use the
     * same name for readers to see what the service wrote.
     */
    private static final String PREFS_NAME = "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager";

    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run before any
     * intent is handled.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel in onStartCommand; onHandleIntent reads it to turn a request into a
     * CANCELLED_ status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so expand and save requests act on the playlist left by an earlier request, even in
     * a later instance of the service.
     */
    private static Playlist currentPlaylist = null;

    /**
     * IntentService needs a no-argument constructor, and the name passed up labels its worker
     * thread. The field starts as UNKNOWN, while the stored copy keeps whatever an earlier
     * instance wrote until the first setStatus.
     */
    public Audioplayer_1600834233_9b8862c79a_PlaylistManager() {
        super("Audioplayer_1600834233_9b8862c79a_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this load proceeds however
     * old the file is. Intents without the extra get the 24 hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);
        ret.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        // 0L keeps the extra a long; getLongExtra returns its default when a value was stored as
        // an int.
        ret.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * This is PREFS_NAME with a trailing dot.
     */
    public static String getKeyPrefix() {
        return "com.elrizo.bobmarley.Audioplayer_1600834233_9b8862c79a.PlaylistManager.";
    }

    /**
     * commit writes synchronously, so the status is stored before the next step runs and
     * readStatus from another component already sees it.
     */
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        // If either lookup returned null, the status would not be stored and only the field would
        // change.
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which readStatus turns back with valueOf, so renaming a
                // PlaylistStatus constant stops values already stored from being read.
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Both copies must change together: broadcasts read the field and other components read the
     * stored value.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // The field is set first, so a broadcast sent right after carries the new status whether
        // or not the commit succeeds.
        this.putStatus(STATUS, playlistStatus);
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. The stored string must be a PlaylistStatus name
     * as written by putStatus, since valueOf throws for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Sends BROADCAST_PLAYLIST_SAVED with the filename; it is called only after SAVED has been
     * stored.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The status comes from the field, so setStatus must run first for the broadcast to carry the
     * right reason. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also called from onHandleIntent after a load or an expansion, which replaces any playlist
     * set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads preferences rather than the field, so any component holding a ContextWrapper can ask;
     * it is true only while the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING alone returns false here.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. The cancelled
     * or failed path leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        // The loader is kept in the field before load starts, so a cancel from onStartCommand or
        // onDestroy can mark this loader cancelled while it reads.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus loadStatus;
            try {
                // The time is taken before open, so the file's age is measured from the start of
                // the request.
                long millisecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                // With an error but no cancel, no status is set here, so the status stays LOADING
                // and the not-loaded broadcast in onHandleIntent carries LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    long lastModified = this.loader.timestamp;
                    long deltaMillisecs = millisecs - lastModified;
                    // For example, with a max age of 86,400,000 ms and a file modified 25 hours
                    // ago, delta is 90,000,000, so the status becomes STALE and nothing is loaded.
                    // A negative delta, meaning a modification time in the future, also counts as
                    // stale.
                    if (maxAgeMillisecs > 0 && (deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // readPlaylist runs only for a fresh file, and FRESH is stored after it
                        // returns, whatever it returned.
                        ret = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else {
                    ret = null;
                }
                // Returning here means the setStatus below runs only when an exception was caught.
                return ret;
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; the
                // other order would not compile.
                loadStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(loadStatus);
        }
        return ret;
    }


    /**
     * A null playlist, a null or empty filename, or an IOException all end with ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Cleared only after save returns and the saved broadcast is sent; every path that skips
        // that line ends in the error block below.
        boolean fatalError = true;
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    // SAVING is set again here even after ACTION_SAVE set it, because the expand
                    // path calls this method directly while the status is EXPANDED.
                    this.setStatus(PlaylistStatus.SAVING);
                    // This replaces the loader field. onDestroy checks for SAVING so that it
                    // leaves this saving loader running.
                    this.loader = new Playlist.PlaylistLoader(playlist);
                    if (this.loader != null) {
                        try {
                            this.loader.save(this, filename);
                            this.setStatus(PlaylistStatus.SAVED);
                            this.broadcastPlaylistSaved(filename);
                            fatalError = false;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        return;
                    }
                }
            }
        }
        if (fatalError) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename, which may be null or empty, is passed on with no playlist id;
            // broadcastError leaves out only a null filename.
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since IntentService calls onCreate before its
        // first onStartCommand.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is allowed to finish. Pending or running loads and expansions are
     * marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isWriting() || this.loader.isReading())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only a queued or running expander is cancelled; a finished one is left alone, so its
        // isCancelled stays false.
        if (this.expander != null && (this.expander.isQueued() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches one intent by action on the worker thread. Each branch stores an in-progress
     * status first and normally ends with a result status and one broadcast. A successful expand
     * that also saves sends the expanded broadcast and then a saved or error one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see loading even
                // for a request that is about to fail.
                this.setStatus(PlaylistStatus.LOADING);
                // A null or empty filename skips loading and ends in ERROR_LOADING below.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000*60*60*24 = 86,400,000, which fits in an int. This default applies only when
                // the extra is absent.
                long defaultTime = 1000*60*60*24;  // 24 hours
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultTime);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist leaves its loader in the field, so the cancel checks below look
                    // at the loader of this request.
                    playlist = loadPlaylist (filename, maxAgeMillisecs);
                    // Cancellation is checked before the result because a cancelled load also
                    // returns null and would otherwise be reported as not loaded.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (this.loader != null && this.loader.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            // AudioService is told only after FRESH has been stored.
                            AudioService.onPlaylistLoaded(playlist);
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(intent2);
                        }
                    }
                    else {
                        // Let the caller know that we were not able to load the requested playlist.
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason for the failure, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, as set in loadPlaylist.
                        intent2.putExtra(EXTRA_STATUS, this.status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(intent2);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename is left out of the broadcast, while an empty one is
                    // included.
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the current playlist is checked, so isLoading and
                // isSavingOrExpanding briefly report true even when there is nothing to expand.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = getCurrentPlaylist();
                if (playlist2 == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor an id is known here, so the error broadcast carries
                    // only the status.
                    broadcastError(null, null);
                }
                else {
                    // Kept so the error broadcasts after expansion name the playlist that was
                    // being expanded.
                    String playlistId = playlist2.id;
                    // All four ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename3 = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty check, so saving then
                    // ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals (filename3) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that already reached onStartCommand ends the request here, before
                    // any resource is read and before any save.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    }
                    else if (playlist2 != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
                            if (this.expander != null) {
                                // All four arrays are read before expand. An unknown resource id
                                // makes getStringArray throw Resources.NotFoundException, which
                                // leaves onHandleIntent while the stored status is still
                                // EXPANDING.
                                String[] mediaFiles = resources.getStringArray(filesResId);
                                String[] mediaTitles = resources.getStringArray(titlesResId);
                                String[] mediaDescs = resources.getStringArray(descResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                                this.expander.location = playlist2.location;
                                this.expander.category = playlist2.category;
                                this.expander.artist  = playlist2.artist;
                                this.expander.genre = playlist2.genre;
                                // The local name shadows the field; the cancel check below reads
                                // this.expander, not the object that expand returned.
                                final Playlist.PlaylistExpander expander = this.expander.expand(mediaFiles, mediaTitles, mediaDescs, trackTypeArray);
                                expandedPlaylist = expander.build();
                            }
                        }
                    }
                    // The expander is checked after build, so a cancel that arrives during
                    // expansion wins over the result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService and any receiver is told.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes the
                        // current one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent3.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            intent3.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(intent3);
                        }
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // before SAVED or the error.
                        if (saveAfterExpanding) {
                            // The expanded playlist is passed directly, so this save does not read
                            // currentPlaylist.
                            this.savePlaylist(expandedPlaylist, filename3);
                        }
                    }
                    else {
                        // Reached when resources were unavailable or build returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the filename is read. With no current playlist, as
                // before any successful load or expand in this process, savePlaylist ends in
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename4 = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename4);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as each intent is queued, so a cancel reaches a request already
     * running in onHandleIntent. The cancelled flag is never reset, so later queued requests in
     * this instance also report cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a cancel is acted on here; every other intent passes straight to
        // super.onStartCommand, which queues it for the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set on the main thread while onHandleIntent may be partway through a request; the
            // worker reads it between steps.
            this.cancelled = true;
            if (this.loader != null) {
                // The loader and expander are whatever the latest request left in the fields, so
                // this cancels that work. Unlike onDestroy, it does not spare a loader that is
                // saving.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The cancel intent is still queued afterwards and does nothing in onHandleIntent.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
