/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. Callers start the service with LOAD, EXPAND, SAVE or CANCEL
 * actions built from getActionPrefix(). Every step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static isLoading, isSaving, isExpanding and readStatus
 * helpers can be queried from outside the service. EXPAND and SAVE work on the static
 * loadedPlaylist, so a successful LOAD has to come first. CANCEL is handled on the main thread in
 * onStartCommand, which flags the running loader or expander while a request is still in progress.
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

import com.elrizo.bobmarley.Playlist.PlaylistExpander;
import com.elrizo.bobmarley.Playlist.PlaylistLoader;
import com.elrizo.bobmarley.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1600833306_588bf232cf_PlaylistManager extends IntentService {

    /**
     * Holds the same value that setStatus writes to shared preferences; volatile because
     * onHandleIntent writes it on the worker thread while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save; onStartCommand and onDestroy cancel it by setting its
     * state to CANCELLED.
     */
    private volatile PlaylistLoader loadTask;
    /**
     * Static, so it is shared by every instance of the service and survives the service stopping
     * between requests.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL action; once true, every later LOAD or EXPAND handled by this instance
     * is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1600833306_588bf232cf_PlaylistManager() {
        super("Audioplayer_1600833306_588bf232cf_PlaylistManager");
    }

    // A max age of 0 disables the staleness check, so a saved playlist of any age is loaded.
    static Intent createLoadIntent(Context context, String fileName) {
        // The action is built from the same prefix that onHandleIntent compares against, so the
        // two must stay in step.
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audioplayer_1600833306_588bf232cf_PlaylistManager.class);
        loadIntent.putExtra("com.elrizo.bobmarley.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return "com.elrizo.bobmarley.Audioplayer_1600833306_588bf232cf.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus expandingStatus = PlaylistStatus.EXPANDING;
    	PlaylistStatus managerStatus = readStatus(contextWrapper);
    	return managerStatus == expandingStatus;
    }

    /**
     * EXPANDING counts as loading, and isSaving counts it as saving too, so while expanding both
     * helpers return true; while LOADING only isLoading does.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus loadingStatus = PlaylistStatus.LOADING;
    	PlaylistStatus expandingStatus = PlaylistStatus.EXPANDING;
    	PlaylistStatus managerStatus = readStatus(contextWrapper);
    	return managerStatus == loadingStatus || managerStatus == expandingStatus;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus savingStatus = PlaylistStatus.SAVING;
    	PlaylistStatus expandingStatus = PlaylistStatus.EXPANDING;
    	PlaylistStatus managerStatus = readStatus(contextWrapper);
    	return managerStatus == savingStatus || managerStatus == expandingStatus;
    }

    /**
     * Returns UNKNOWN when the preferences hold no STATUS key; valueOf needs the stored text to be
     * an enum constant name, which holds because saveStatus writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;

    	int mode = Context.MODE_PRIVATE;
    	String fileName = "com.elrizo.bobmarley.Audioplayer_1600833306_588bf232cf.PlaylistManager";
    	SharedPreferences prefs = context.getSharedPreferences(fileName, mode);
		if (prefs != null) {
	    	String statusKey = "STATUS";
			if (prefs.contains(statusKey)) {
		    	PlaylistStatus unknownStatus = PlaylistStatus.UNKNOWN;
				String defaultValue = unknownStatus.name();
		    	String status = prefs.getString(statusKey, defaultValue);
		    	foundStatus = PlaylistStatus.valueOf(status);
		    }
		}

		return foundStatus;
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after setStatus returns sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
    	int mode = Context.MODE_PRIVATE;
    	String fileName = "com.elrizo.bobmarley.Audioplayer_1600833306_588bf232cf.PlaylistManager";
    	SharedPreferences prefs = getSharedPreferences(fileName, mode);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }

	@Override
    public void onCreate() {
		super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String actionCANCEL = getActionPrefix() + "action.CANCEL";
            if (actionCANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loadTask != null) {
                	this.loadTask.state = LoaderState.CANCELLED;
                }
                if (this.expandTask != null) {
                	this.expandTask.cancel();
                }
                this.stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone, so destroying the service does not
		// cut a save short; loads and the expander are cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loadTask != null) {
            if (this.loadTask.isReading() || this.loadTask.isWriting()) {
            	this.loadTask.state = LoaderState.CANCELLED;
            }
        }
        if (this.expandTask != null) {
            if (this.expandTask.isRunning() || this.expandTask.isQueued()) {
            	this.expandTask.cancel();
            }
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String actionLOAD = getActionPrefix() + "action.LOAD";
            String actionEXPAND = getActionPrefix() + "action.EXPAND";
            String actionSAVE = getActionPrefix() + "action.SAVE";
            String actionCANCEL = getActionPrefix() + "action.CANCEL";
            if (actionLOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileNameExtraName = "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";
                String fileName = intent.getStringExtra(fileNameExtraName);
                String maxAgeExtraName = "com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";
                // one day in milliseconds
                long defaultMaxAge = DateUtils.DAY_IN_MILLIS;
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always sends 0, which turns the age check off.
                long maxAge = intent.getLongExtra(maxAgeExtraName, defaultMaxAge);
                // An absent or empty file name fails before any loader is created, and the error
                // broadcast carries no file name.
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    String noPlaylistId = null;
                    broadcastError(fileName, noPlaylistId);
                } else {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result. The expander tested here may be
                    // left over from an earlier EXPAND on this instance.
                    if (cancelled || (this.loadTask != null && this.loadTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
                    	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        String noPlaylistId = null;
                        broadcastError(fileName, noPlaylistId);
					} else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            String prefix = getActionPrefix();
                            String action2 = prefix + "broadcast.PLAYLIST_LOADED";
                            loadedIntent.setAction(action2);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before AudioService is told, so
                            // getLoadedPlaylist returns the new playlist during that call.
                            loadedPlaylist = newPlaylist;
                            AudioService.onPlaylistLoaded(newPlaylist);
                            String fileNameExtraName2 = "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";
                            loadedIntent.putExtra(fileNameExtraName2, fileName);
                            String newPlaylistIdExtraName = "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";
                            String newPlaylistId = newPlaylist.id;
                            loadedIntent.putExtra(newPlaylistIdExtraName, newPlaylistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else if (newPlaylist == null) {
                        Intent notLoadedIntent = new Intent();
                        String prefix = getActionPrefix();
                        String action2 = prefix + "broadcast.PLAYLIST_NOT_LOADED";
                        notLoadedIntent.setAction(action2);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        String statusExtraName = "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";
                        String name = status.name();
                        notLoadedIntent.putExtra(statusExtraName, name);
                        String fileNameExtraName2 = "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";
                        notLoadedIntent.putExtra(fileNameExtraName2, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (actionEXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist kept by the last successful load or expand.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    String nullPlaylistId = null;
                    String nullFileName = null;
					broadcastError(nullFileName, nullPlaylistId);
                } else {
                	String playlistId = oldPlaylist.id;
                	int noResId = 0;
                    // Each resource ID defaults to 0 when the extra is missing. All four extras
                    // must name string-array resources, because getStringArray throws for an ID it
                    // cannot resolve.
                    int filesResId = intent.getIntExtra("com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID", noResId);
                    int titlesResId = intent.getIntExtra("com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID", noResId);
                    int descriptionsResId = intent.getIntExtra("com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID", noResId);
                    int trackTypesResId = intent.getIntExtra("com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID", noResId);
                    String newFileName = intent.getStringExtra("com.elrizo.bobmarley.PlaylistManager.extra.FILENAME");
                    // A missing file name (null) also counts as shouldSave; if
                    // SAVE_AFTER_EXPANDING is set, savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(newFileName);
                    boolean saveAfter = shouldSave && intent.getBooleanExtra("com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist newPlaylist = null;
					
					// Returns early so no expander is built after a cancel; the error carries the
					// old playlist id.
					if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        String fileName = null;
						broadcastError(fileName, oldPlaylist.id);
						return;
                    } else if (oldPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                        	// The expanded playlist keeps the old id and name, and the four fields
                        	// copied below carry the rest of the old metadata over.
                        	this.expandTask = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (this.expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expandTask.location = oldPlaylist.location;
                                this.expandTask.category = oldPlaylist.category;
                                this.expandTask.genre = oldPlaylist.genre;
                                this.expandTask.artist = oldPlaylist.artist;
                                newPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand() is reported with the id of the
                    // playlist that was being expanded.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        String fileName = null;
						broadcastError(fileName, playlistId);
                    } else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the new playlist, before loadedPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            expandedIntent.putExtra("com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving follows expansion, so the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, newFileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
                    }
                }
            } else if (actionSAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds now; if no playlist has been loaded,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra("com.elrizo.bobmarley.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if (actionCANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
	}

    /**
     * Returns the playlist only when the loader finishes uncancelled, without error, and fresh
     * enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        this.loadTask = new PlaylistLoader();
        Playlist newPlaylist = null;
        if (this.loadTask != null) {
        	Context context = this;
			PlaylistStatus newStatus;
            try {
                // The clock is read before the load, so time spent reading the file does not add
                // to the age.
                long time = System.currentTimeMillis();
                this.loadTask.load(context, fileName);
                if (!this.loadTask.isCancelled() && !this.loadTask.hasError()) {
                    long age = time - this.loadTask.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before time, age
                    // exceeds maxAge and the playlist is STALE and never read. A negative age
                    // means the saved timestamp lies in the future and is also treated as stale. A
                    // maxAge of 0 skips this check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = this.loadTask.readPlaylist(context);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                this.setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                this.setStatus(newStatus);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, fails before any write happens.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            String nullPlaylistId = null;
			broadcastError(fileName, nullPlaylistId);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The saver replaces loadTask, and because status is SAVING at this point, onDestroy
            // will not cancel it.
            this.loadTask = new PlaylistLoader(playlist);
            if (this.loadTask == null) {
                return;
            }
            try {
            	Context context = this;
                this.loadTask.save(context, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    static void setLoadedPlaylist(Playlist aPlaylist) {
		loadedPlaylist = aPlaylist;
	}

    /**
     * Sends the current status as its STATUS extra, which is why every caller sets the error or
     * cancel status first. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        String prefix = getActionPrefix();
        String action2 = prefix + "broadcast.ERROR";
		errorIntent.setAction(action2 );
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        String statusExtraName = "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";
        String statusString = status.name();
		errorIntent.putExtra(statusExtraName, statusString);
        if (fileName != null) {
            errorIntent.putExtra("com.elrizo.bobmarley.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent only after save() returns without throwing and the status is SAVED.
     */
    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.elrizo.bobmarley.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Sets the field first and then persists it, so the instance and the static readers agree on
     * the status once the commit returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
    	this.saveStatus("STATUS", this.status);
    }
    
}
