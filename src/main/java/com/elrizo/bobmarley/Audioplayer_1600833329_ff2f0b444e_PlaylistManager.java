/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A cancel request is caught in onStartCommand on
 * the main thread before it is queued: it raises the cancelled flag and cancels the active loader
 * or expander, while onHandleIntent later dispatches LOAD, EXPAND and SAVE. Status changes in the
 * handler go through setStatus, which also writes the status name to private preferences so that
 * readStatus and its helpers can query it from elsewhere. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE act on, so a successful load must come first.
 */
package com.elrizo.bobmarley;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading playlists asynchronously in a background thread.
 * 
 */
public class Audioplayer_1600833329_ff2f0b444e_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** the application-wide current playlist */
	private static Playlist currentPlaylist;

	/**
	 * With its trailing dot removed, this prefix is also the name of the preferences file shared
	 * by saveStatus and readStatus.
	 */
	public static String getPrefix() {
		return "com.elrizo.bobmarley.Audioplayer_1600833329_ff2f0b444e.PlaylistManager.";
	}

	public static final String EXTRA_FILENAME = "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";
	public static final String PREF_STATUS = "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TITLES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Action and broadcast names are built from getPrefix, while the extra keys above are fixed
	 * literals, so receivers must match each one exactly.
	 */
	public static final String ACTION_PLAYLIST_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_PLAYLIST_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_PLAYLIST_CANCEL = getPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	public Audioplayer_1600833329_ff2f0b444e_PlaylistManager() {
		super("Audioplayer_1600833329_ff2f0b444e_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a load started from this intent
	 * accepts a file with any timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ACTION_PLAYLIST_LOAD, null, ctx, Audioplayer_1600833329_ff2f0b444e_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns its argument so callers can write status = setStatus(...) in one step.
	 */
	private PlaylistStatus setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// The file name must match the one readStatus builds. commit writes synchronously, which
		// is acceptable here because this runs on the worker thread.
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
		
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename;
			long maxAgeMillisecs;
			
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				Playlist l = null;
				
				status = setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms,
				// which is one day.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				if (filename == null || "".equals(filename)) {
					status = setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				l = loadPlaylist(filename, maxAgeMillisecs);
			
				// Cancellation is checked after loading because a cancel can arrive while load
				// runs. The expander check can also see an expander left over from an earlier
				// EXPAND request.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					status = setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// A null result without cancellation carries whatever status loadPlaylist set,
					// such as STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a loader error.
					if (l == null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
					else {
						if (l != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before AudioService is told and before the
							// broadcast goes out, so anything reacting to either already sees it
							// through getCurrentPlaylist.
							currentPlaylist = l;
							AudioService.onPlaylistLoaded(l);
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, l.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				Playlist l = null;
				
				status = setStatus(PlaylistStatus.EXPANDING);
				l = currentPlaylist;

				if (l == null) {
					status = setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String pid = l.id;
				// All four ids default to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply every id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is set; savePlaylist then rejects
				// it with ERROR_SAVING and an error broadcast.
				boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					status = setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, l.id);
					l = null;
					return;
				}
				else {
					if (l == null) {
						l = null;
					}
					else {
						Resources res = getResources();
						
						if (res != null) {
							// The expander is stored in the field before expanding so that a
							// cancel from onStartCommand or onDestroy can reach it mid-run.
							expander = new Playlist.PlaylistExpander(l.id, l.name);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrResId);
								String[] types = res.getStringArray(typesResId);
								expander.artist = l.artist;
								expander.genre = l.genre;
								expander.location = l.location;
								expander.category = l.category;
								l = expander.expand(files, titles, descrs, types).build();
							}
							else {
								l = null;
							}
						}
						else {
							l = null;
						}
					}
				}
				
				// A cancel during expansion overrides any result. pid was captured earlier because
				// l may be null by this point.
				if (expander != null && expander.isCancelled()) {
					status = setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pid);
				}
				else if (l != null) {
					status = setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(l);

					if (l != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = l;
						intent2.putExtra(EXTRA_PLAYLIST_ID, l.id);
						broadcastManager.sendBroadcast(intent2);
					}

					// Saving happens after the EXPANDED broadcast, so listeners receive EXPANDED
					// before SAVED or ERROR.
					if (doSave) {
						savePlaylist(l, filename);
					}
				}
				else {
					status = setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				status = setStatus(PlaylistStatus.SAVING);
				Playlist l = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(l, filename);
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file being written is not interrupted. A
		// reading loader and a running or queued expander are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isQueued())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handling cancel here, before the request is queued, lets it interrupt the current
			// job instead of waiting behind it. The intent still goes to super and reaches
			// onHandleIntent, which does nothing with it.
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any request is handled, because every branch of onHandleIntent can
		// broadcast through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads the file first, then applies the age rule, and only then reads the playlist. For
	 * example, with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the file is
	 * STALE and null is returned. A timestamp in the future gives a negative age, which is also
	 * STALE. A max age of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist l = null;
		
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
			
				// In this case null is returned without a status change, so the status stays
				// LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasError()) {
					l = null;
				}
				else {
					long timestamp = playlistStore.timestamp;
					long age = now - timestamp;
					
					if (maxAgeMillisecs > 0) {
						if (age < 0 || age > maxAgeMillisecs) {
							l = null;
							status = setStatus(PlaylistStatus.STALE);
						}
						else {
							l = playlistStore.readPlaylist(this);
							status = setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						l = playlistStore.readPlaylist(this);
						status = setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				status = setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				status = setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return l;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			status = setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			status = setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore makes cancel and onDestroy act on this saving loader rather
			// than an earlier reading one.
			playlistStore = new Playlist.PlaylistLoader(p);
		
			if (playlistStore == null) {
				return;
			}
		
			try {
				playlistStore.save(this, filename);
				status = setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				status = setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed. Null filename or
	 * id extras are left out rather than stored as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent2 = new Intent();
		intent2.setAction(BROADCAST_ERROR);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent2.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent2);
	}

	private void broadcastSaved(String filename) {
		Intent intent2 = new Intent();
		intent2.setAction(BROADCAST_PLAYLIST_SAVED);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent2);
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(Audioplayer_1600833329_ff2f0b444e_PlaylistManager.getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String st = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(st);
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		// EXPANDING counts as loading here, and isSaving also counts it as saving, since an expand
		// can end in a save.
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1600833329_ff2f0b444e_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
