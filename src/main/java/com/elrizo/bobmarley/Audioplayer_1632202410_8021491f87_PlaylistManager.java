package com.elrizo.bobmarley;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager service loads, expands and saves {@link Playlist}s:
 *
 * <ol>
 *      <li>{@link #ACTION_LOAD}: Load a {@link Playlist} from a file and hand it to the
 *      {@link AudioService}.</li>
 *      <li>{@link #ACTION_EXPAND}: Expand the current {@link Playlist} with the files, titles,
 *      descriptions and track types taken from string array resources, and optionally save it.</li>
 *      <li>{@link #ACTION_SAVE}: Save the current {@link Playlist} to a file.</li>
 * </ol>
 *
 * The outcome of each action is sent as a local broadcast, and the current status is kept in
 * the shared preferences so other components can query it.
 *
 * @see android.app.IntentService
 */
public class Audioplayer_1632202410_8021491f87_PlaylistManager extends IntentService {
        /**
         * Handled in onStartCommand on the main thread. onHandleIntent takes queued intents one at
         * a time on the worker thread, so it could not reach a load or expansion already in
         * progress.
         */
        private static final String ACTION_CANCEL =
                "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager.action.CANCEL";
        private static final String ACTION_LOAD =
                "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager.action.LOAD";
        private static final String ACTION_SAVE =
                "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager.action.SAVE";
        private static final String ACTION_EXPAND =
                "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager.action.EXPAND";


        // Receivers check for these actions.
        static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String BROADCAST_PLAYLIST_LOADED =
            "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_SAVED =
            "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String BROADCAST_PLAYLIST_ERROR =
            "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager.broadcast.ERROR";

        // Name of the preferences file that holds the playlist manager status.
        private static final String PREFS_PLAYLIST_MANAGER =
                "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager";

        private static final String PREFIX = "com.elrizo.bobmarley.Audioplayer_1632202410_8021491f87.PlaylistManager.";
        private static final String PREF_STATUS = "STATUS";

        // Extras of the Load intent: the name of the playlist file and the maximum age
        // of the loaded playlist.
        private static final String EXTRA_FILENAME =
                "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";
        private static final String EXTRA_MAX_AGE = "com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";

        // For the expand action, we use these keys.
        private static final String EXTRA_FILES =
                "com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID";
        private static final String EXTRA_TITLES =
                "com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS =
                "com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES =
                "com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING =
                "com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        // These are returned to the broadcast receivers so they can check the status
        // and the expected playlist.
        private static final String EXTRA_STATUS =
                "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";
        private static final String EXTRA_PLAYLIST_ID =
                "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";

        // The playlist most recently loaded or expanded, shared through the static accessors.
        private static Playlist currentPlaylist = null;

        // This is used by anyone who wants to know what the Playlist Manager is up to.
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Written on the main thread by onStartCommand and read on the worker thread, hence
         * volatile. Once set, it stays true for the life of this instance.
         */
        private volatile boolean cancelled;

        /** The broadcast manager is used to send the results of the actions to local
         * broadcast receivers.*/
        private android.support.v4.content.LocalBroadcastManager broadcastManager;

        /** The current {@link com.elrizo.bobmarley.Playlist.PlaylistLoader} */
        private volatile Playlist.PlaylistLoader playlistLoader;

        /** The current {@link com.elrizo.bobmarley.Playlist.PlaylistExpander}. */
        private volatile Playlist.PlaylistExpander playlistExpander;

       public Audioplayer_1632202410_8021491f87_PlaylistManager() {
            // The IntentService gives this name to its worker thread.
            super("Audioplayer_1632202410_8021491f87_PlaylistManager");
        }

        /**
         * Create an intent that loads a {@link Playlist} from a file, regardless of its age.
         *
         * @param context The context used to address this service.
         * @param filename The name of the playlist file.
         * */
        static Intent createLoadIntent(Context context, String filename) {
            Intent i = new Intent(ACTION_LOAD, null, context,
                    Audioplayer_1632202410_8021491f87_PlaylistManager.class
            );
            i.putExtra(EXTRA_FILENAME, filename);
            // Zero disables the age check in loadPlaylist, so a file of any age is accepted.
            i.putExtra(EXTRA_MAX_AGE, 0L);
            return i;
        }

        // Returns the loaded playlist if the loader found and read the file and the file is
        // not older than maxAgeMillis (when maxAgeMillis is positive), null otherwise.
        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
            Playlist playlist = null;
            playlistLoader = new Playlist.PlaylistLoader();

            if (playlistLoader != null) {
                PlaylistStatus errStatus;
                try {
                    // The time is taken before reading, so the age counts from when the read
                    // began.
                    long now = System.currentTimeMillis();
                    playlistLoader.load(this, filename);
                    if (!(playlistLoader.isCancelled() || playlistLoader.hasError())) {
                        long age = now - playlistLoader.timestamp;
                        // A timestamp in the future gives a negative age and is also treated as
                        // stale. A stale or failed read leaves the returned playlist null.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistLoader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                } catch (FileNotFoundException x) {
                    // Exceptions only set the status. onHandleIntent then sends the NOT_LOADED
                    // broadcast, which carries this status.
                    errStatus = PlaylistStatus.NOT_FOUND;
                    setStatus(errStatus);
                } catch (IOException x) {
                    x.printStackTrace();
                    errStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(errStatus);
                }
            }
            return playlist;
        }

         // Use this in status checkers like {@link #isExpanding}, {@link #isLoading}, and {@link #isSaving},
        // to see if the expected status was found.
        static PlaylistStatus readStatus(ContextWrapper context) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;

            // Return unknown if we don't have the status prefs yet.
             SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                                                                    Context.MODE_PRIVATE);
            if (prefs != null && prefs.contains(PREF_STATUS)) {
                String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusStr);
            }
            return status;
        }

        public static String getPrefix() {
            return PREFIX;
        }

        /**
         * currentPlaylist is static, so it outlives each instance of the service for as long as
         * the process lives.
         */
        static void setCurrentPlaylist(Playlist newPlaylist) {
            currentPlaylist = newPlaylist;
    }

        /** Save a {@link Playlist} to a file and broadcast the result.
         *
         *  @param playlist The {@link Playlist} to save.
         *  @param filename The name of the file to write.
         * */
        private void savePlaylist(Playlist playlist, String filename) {
            // A null playlist or a null or empty filename skips the write and falls through to
            // ERROR_SAVING.
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        // Returning here skips the error report below, which every other path
                        // reaches.
                        return;
                    } catch (IOException x) {
                        x.printStackTrace();
                    }
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        // The status is also written to the shared preferences so that other components
        // can query it with {@link #readStatus}.
        private void setStatus(PlaylistStatus status) {
            // broadcastError and the NOT_LOADED broadcast read this field, so the status must be
            // set before they are sent.
            this.status = status;
            saveStatus(PREF_STATUS, status);
        }

        /** Tell the broadcast receivers that a playlist was saved.
         *
         * @param filename The name of the saved playlist file.
         * */
        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME,
                    filename);
            broadcastManager.sendBroadcast(intent);

        }
        private void saveStatus(String key, PlaylistStatus status) {
            SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                    MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putString(key,
                            status.name());
                    // commit writes synchronously, so readStatus in another component sees the new
                    // status as soon as setStatus returns.
                    editor.commit();
                }
            }
        }

        /**
         * Tell the broadcast receivers that an action failed or was cancelled.
         *
         * @param filename The name of the playlist file, or null.
         * @param playlistId The id of the playlist, or null.
         */
        private void broadcastError(String filename, String playlistId) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // This reads the status field, so callers set the status before calling here.
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null)
                intent.putExtra(EXTRA_FILENAME, filename);
            if (playlistId != null)
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            broadcastManager.sendBroadcast(intent);
        }

        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }

        /**
         * @return whether the PlaylistManager is currently Expanding
         */
        static boolean isExpanding(ContextWrapper context) {
            return readStatus(context) == PlaylistStatus.EXPANDING;
        }

        /**
         * @return whether the PlaylistManager is currently loading or expanding a playlist
         */
         static boolean isLoading(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            // EXPANDING counts as both loading and saving in these helpers, since an expansion may
            // end with a save.
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        /**
         * @return whether the PlaylistManager is currently saving or expanding a playlist.
         */
        static boolean isSaving(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, so broadcastManager is set before any intent reaches onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled unless a save is in progress; a running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isReading() || playlistLoader.isWriting()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isQueued() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

        /**
         * Handle the loading, saving, and expanding of the current {@link Playlist}.
         *
         * @param intent An intent such as the one created by {@link #createLoadIntent(Context, String)}
         * */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, the age limit is 86400000 ms, that is 24 hours. Zero or a
                // negative value disables the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Report a cancellation instead of the result.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancellation takes precedence over a loaded playlist, and
                        // currentPlaylist is then left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only here and after an expansion, and always
                            // before the broadcast, so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            intentBroadcast.putExtra(EXTRA_FILENAME,
                                    filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE or
                        // NOT_FOUND.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the current playlist is checked, so isExpanding, isLoading and
                // isSaving all report true in the meantime.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so the error broadcasts below can name the playlist.
                    String playlistId = playlist.id;
                    // Get files, titles, descriptions, and track types for the new playlist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                    // The filename extra is the save target. An empty one turns saving off; a
                    // missing one is passed on to savePlaylist, which reports ERROR_SAVING.
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Ignore request to save to a filename of "".
                    boolean saveAfterExpanding =
                            !"".equals(saveFileName) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    Resources resources;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if ((resources = getResources()) != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (playlistExpander != null) {
                            // Every resource id extra must be present. 0 is not a valid resource
                            // id, and getStringArray throws Resources.NotFoundException for it.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The metadata of the current playlist carries over to the expanded
                            // one; only the tracks come from the resources.
                            playlistExpander.location = playlist.location;
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.category = playlist.category;
                            playlistExpander.genre = playlist.genre;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saving follows the EXPANDED broadcast, so receivers get that first.
                            // The status then moves on to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and itself handles a missing playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // running.
            stopSelf();
        }
        // The cancel intent still goes to super, so it is queued and later ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
