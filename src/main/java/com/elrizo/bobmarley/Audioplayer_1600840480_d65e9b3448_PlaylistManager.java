/*
 * Runs playlist jobs (load, expand, save) one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist file and accepts it
 * only if it is recent enough. An expand builds a fuller playlist from the current playlist plus
 * four string-array resources. A save writes the current or just-expanded playlist. The latest
 * playlist is kept in a static field, and each status change is also written to private
 * preferences, so other components can poll it with the static is... helpers. A CANCEL intent is
 * caught in onStartCommand, so it takes effect while another job is still running.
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

public class Audioplayer_1600840480_d65e9b3448_PlaylistManager
	extends IntentService
{
	// Public helpers

	static Intent createLoadIntent(Context context, String filename)
	{
		// The intent targets this service class explicitly and carries no data URI.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600840480_d65e9b3448_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, because its freshness test
		// passes whenever the limit is <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * The value is static, so every instance of the service and every caller sees the same
	 * playlist; the loaded and expanded broadcasts overwrite it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Overrides

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast helper can rely on this
		// manager being set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent!= null)
		{
			final String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// setStatus also persists the status, so readStatus callers see LOADING at once.
				setStatus(PlaylistStatus.LOADING);

				// Get parameters

				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to one day; createLoadIntent always
				// sends 0 instead.
				final long maxAgeMilliSecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_OLD_AGE_MILLISECS);

				// A null or empty name is reported as ERROR_LOADING, and the broadcast carries no
				// filename when it was null.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after the load returns. By then loadPlaylist
					// may already have set FRESH, but AudioService is not told.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Notify AudioService:

						AudioService.onPlaylistLoaded(playlist);

						// Notify UI that playlist has been loaded

						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						// Notify UI that playlist has not been loaded:

						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is recorded before any check, so it holds until one of the branches
				// below replaces it.
				setStatus(PlaylistStatus.EXPANDING);

				// Get parameters

				final Playlist playlist = currentPlaylist;
				// Expanding needs a playlist already stored by an earlier load or expand
				// broadcast.
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each resource id reads as 0 when its extra is missing.
				final int trackFilesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTitlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int trackDescrResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// With filename "" this is false regardless of the extra; with null the extra is
				// read, and savePlaylist later rejects the null name with ERROR_SAVING.
				final boolean saveExpandedPlaylist = (!"".equals(filename)) ?
                        workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				Playlist expandedPlaylist = null;

				// This is checked before the expander is created, so a cancel received earlier in
				// this instance's life stops the job here.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander is kept in a field so that onStartCommand and onDestroy can
						// cancel it from another thread while expand runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String files[] = resources.getStringArray(trackFilesResId);
							String titles[] = resources.getStringArray(trackTitlesResId);
							String descrs[] = resources.getStringArray(trackDescrResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);

							expander.location = playlist.location;
							expander.artist = playlist.artist;
							expander.category = playlist.category;
							expander.genre = playlist.genre;

							expandedPlaylist = expander.expand(files, titles, descrs, trackTypes).build();
						}
					}
				}

				// Cancellation is checked after expand returns; a cancelled run is reported with
				// the id captured before expanding.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					// AudioService is given the expanded playlist, and the broadcast stores it as
					// current.
					setStatus(PlaylistStatus.EXPANDED);

					// Notify AudioService:

					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Notify UI

					broadcastPlaylistExpanded(expandedPlaylist);

					// Save playlist

					if (saveExpandedPlaylist)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					// The result is also null when getResources returned null, so this covers both
					// cases.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist treats a null current playlist or a missing filename as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread before the intent joins the worker queue, which is
	 * why cancel can reach a job in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// The flag stays set for the rest of this instance's life, so later jobs queued on
				// the same instance also stop at their cancel checks.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it reaches the
		// front.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader is not marked cancelled while the status is SAVING, so a save under way is left to
	 * finish.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any operation:

		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isReading() || loader.isWriting()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isQueued()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	// Action and broadcast names

	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * These actions are sent only through LocalBroadcastManager, so only receivers in this process
	 * get them.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static String getActionPrefix()
	{
		return "com.elrizo.bobmarley.Audioplayer_1600840480_d65e9b3448.PlaylistManager.";
	}

	/**
	 * 1000*60*60*24 = 86,400,000 ms; the int product fits well below 2^31 before it widens to
	 * long.
	 */
	private final static long MAX_OLD_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	// Private constants

	private final static String EXTRA_PREFIX = "com.elrizo.bobmarley.PlaylistManager.extra.";

	/**
	 * This preferences file holds only STATUS_KEY.
	 */
	private final static String STATUS_PREFS_FILENAME = "com.elrizo.bobmarley.Audioplayer_1600840480_d65e9b3448.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";

	// Extras for ACTION_LOAD intent (the filename is also used by other intents)

	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Extras for ACTION_EXPAND intent.

	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Extras for the BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR intents.

	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Extras for the BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED intents

	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Private variables

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The state fields are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	// The currently active playlist

	private static Playlist currentPlaylist;

	/**
	 * One field serves both load and save; each call replaces it, so cancel affects only the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Local broadcast manager

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Constructor

	public Audioplayer_1600840480_d65e9b3448_PlaylistManager()
	{
		// The name given to super is used for the IntentService worker thread.
		super("Audioplayer_1600840480_d65e9b3448_PlaylistManager");
	}

	// Helpers

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is on disk before setStatus
				// returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(STATUS_KEY))
		{
			// valueOf needs the stored text to match a PlaylistStatus constant name exactly.
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		// Used where only expansion matters; LOADING and SAVING give false.
		if ((status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			result = true;
		}
		return result;
	}

	/**
	 * The in-memory copy is what broadcastError and broadcastPlaylistNotLoaded put in
	 * EXTRA_STATUS; the saved copy is what readStatus returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private Playlist loadPlaylist(final String filename, final long maxLastModifiedAgeMillisecs)
	{
		Playlist result = null;
		PlaylistStatus errorStatus = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so the load's own duration is not counted as age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// When load reports cancel or an error without throwing, no status is set here and
				// null is returned.
				if (!loader.isCancelled() && !loader.hasError())
				{
					final long ageMillisecs = currentTimeMillisecs - loader.timestamp;
					// This parses as max <= 0 || (age >= 0 && age <= max). For example, with max
					// 86,400,000 an age of 3,600,000 is FRESH, an age of 90,000,000 is STALE, and
					// a negative age (timestamp ahead of now) is STALE unless max <= 0.
					if ((maxLastModifiedAgeMillisecs <= 0) || (ageMillisecs >= 0) && (ageMillisecs <= maxLastModifiedAgeMillisecs))
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// Playlist file is out of date

						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException, since FileNotFoundException is its
				// subclass.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;

		// Null or empty arguments skip the write and fall through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Save playlist

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (success)
		{
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Broadcast the fact that the specified playlist has been loaded

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		// Broadcast the fact that the specified playlist has been loaded

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The loaded playlist becomes current only here, so AudioService is notified before
		// getCurrentPlaylist reflects it.
		if (playlist != null) {

			// Save for later use

			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast the fact that the playlist has been saved

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast playlist not loaded

	private void broadcastPlaylistNotLoaded(String filename)
	{
		// Broadcast the status and the filename

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is whatever loadPlaylist left, e.g. STALE or NOT_FOUND, or LOADING if load
		// failed without throwing.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast playlist expanded

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		// Broadcast the fact that the specified playlist has been expanded

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {

			// Save for later use

			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	// Notify UI about error

	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast error

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and id extras are optional, so receivers must allow either to be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
}
