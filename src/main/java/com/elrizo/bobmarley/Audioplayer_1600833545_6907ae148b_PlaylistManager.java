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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL acts in
 * onStartCommand on the main thread, which is why the shared fields are volatile. Status is
 * persisted so the static helpers can read it without a bound service.
 */
public class Audioplayer_1600833545_6907ae148b_PlaylistManager extends IntentService
{
	//////////////////////////////////////////////////////////////////////
	// CONSTANTS
	//////////////////////////////////////////////////////////////////////

	/**
	 * The base name for intent actions used by the service.
	 */
	private static final String ACTION_BASE = "com.elrizo.bobmarley.Audioplayer_1600833545_6907ae148b.PlaylistManager.";

	/**
	 * The action to load a playlist.
	 */
	static final String LOAD = ACTION_BASE + "action.LOAD";

	/**
	 * The action to expand a loaded playlist.
	 */
	static final String EXPAND = ACTION_BASE + "action.EXPAND";

	/**
	 * The action to save the playlist currently in use.
	 */
	static final String SAVE = ACTION_BASE + "action.SAVE";

	/**
	 * The action to cancel an operation in progress.
	 */
	static final String CANCEL = ACTION_BASE + "action.CANCEL";

	/**
	 * The base name for broadcast intents sent by the service.
	 */
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

	/**
	 * Broadcast sent after a requested playlist is loaded.
	 */
	static final String PLAYLIST_LOADED = BROADCAST_BASE
			+ "PLAYLIST_LOADED";

	/**
	 * Broadcast sent after a requested playlist is expanded.
	 */
	static final String PLAYLIST_EXPANDED = BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent after the playlist currently in use is saved.
	 */
	static final String PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

	/**
	 * Broadcast sent when the requested playlist could not be loaded.
	 */
	static final String PLAYLIST_NOT_LOADED = BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when an error occurs during a loading, expanding, or
	 * saving operation.
	 */
	static final String ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * The name for an intent extra blob that contains the file name of the
	 * intended playlist.
	 */
	private static final String EXTRA_FILENAME = "com.elrizo.bobmarley.PlaylistManager.extra.FILENAME";

	/**
	 * The name for an intent extra blob that contains the resource Id of the
	 * string array containing file paths.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The name for an intent extra blob that contains the maximum age of a
	 * playlist after which it is considered "stale". The value is expressed
	 * in milliseconds; zero or less disables the check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The name for an intent extra blob that contains the resource Id of the
	 * string array containing title strings.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The name for an intent extra blob that contains the resource Id of the
	 * string array containing the track type of each item.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The name for an intent extra blob that contains the resource Id of the
	 * string array containing descriptions of the items in the playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The name for an intent extra blob that contains an indicator of whether,
	 * after expanding resources, the resulting playlist should be saved.
	 * Default: false.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The name for an intent extra blob that contains the unique identifier for
	 * a playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.elrizo.bobmarley.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The name for an intent extra blob that contains the playlist operational
	 * status produced by this manager.
	 */
	private static final String EXTRA_STATUS = "com.elrizo.bobmarley.PlaylistManager.extra.STATUS";

	/**
	 * Default maximum playlist age in milliseconds (one day).
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = (60 * 1000L) * (60 * 24 * 1L);

	/**
	 * The name of the shared preferences file used by the manager.
	 */
	private static final String PREFS_NAME = "com.elrizo.bobmarley.Audioplayer_1600833545_6907ae148b.PlaylistManager";

	/**
	 * The name for the shared preferences secondary key that contains the
	 * current playlist status.
	 */
	private static final String PREF_STATUS = "STATUS";

	//////////////////////////////////////////////////////////////////////
	// LOCAL MEMBERS
	//////////////////////////////////////////////////////////////////////
	/**
	 * The playlist currently in use.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * The current status of the playlist task.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader that reads and writes a playlist.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * The expander that performs expansion of a playlist.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * A local broadcast manager instance.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Indicator of cancellation (only applies to loading and expanding
	 * operations).
	 */
	private volatile boolean cancelled = false;

	//////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new playlist manager service.
	 */
	public Audioplayer_1600833545_6907ae148b_PlaylistManager()
	{
		// The name passed to IntentService labels its worker thread.
		super("Audioplayer_1600833545_6907ae148b_PlaylistManager");

		return;
	}

	//////////////////////////////////////////////////////////////////////
	// LOCAL METHODS
	//////////////////////////////////////////////////////////////////////

	/**
	 * Creates an intent that loads the specified playlist without an age
	 * limit.
	 * 
	 * @param context
	 *            The context used to address the service.
	 * @param filename
	 *            The name of the playlist resource.
	 * @return The LOAD intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent addressed to this service class.
		Intent intent = new Intent(LOAD, null, context,
				Audioplayer_1600833545_6907ae148b_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero must be put explicitly. Without this extra, onHandleIntent falls back to
		// DEFAULT_MAX_AGE_MILLISECS, 60,000 * 1,440 = 86,400,000 ms.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Sets the current status and persists it.
	 * 
	 * @param status
	 *            The status to set.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before persisting because broadcasts read this.status when naming the
		// outcome.
		this.status = status;

		// Always save the status so that it can be read by utility methods
		// independent of the service.
		saveStatus(PREF_STATUS, status);

		return;
	}

	/**
	 * Saves the specified status.
	 * 
	 * @param statusKey
	 *            The preference key under which the status is stored.
	 * @param status
	 *            The status to save.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences prefs;

		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(statusKey, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}

		return;
	}

	/**
	 * Reads the playlist manager status.
	 * 
	 * @return The status if present, or PlaylistStatus.UNKNOWN if the status is
	 *         not yet in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A stored name that no longer matches a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the action prefix for all playlist manager actions and broadcasts
	 * 
	 * @return The case-sensitive action prefix.
	 */
	public static String getActionPrefix()
	{
		return (ACTION_BASE);
	}

	/**
	 * Sets the playlist used by EXPAND and SAVE requests.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		// Static, so the value is shared by every service instance and caller in the process and
		// outlives the service.
		loadedPlaylist = playlist;

		return;
	}

	/**
	 * Returns the playlist most recently loaded or expanded.
	 * 
	 * @return The playlist, or null if not set.
	 */
	static Playlist getLoadedPlaylist()
	{
		return (loadedPlaylist);
	}

	/**
	 * Returns whether the playlist is currently being expanded.
	 * 
	 * @return The status of the expansion operation; true if currently active,
	 *         false if not.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the playlist is currently being loaded.
	 * 
	 * @return The status of the loading operation; true if currently active,
	 *         false if not.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);

		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns whether the playlist currently in use is being saved.
	 * 
	 * @return The status of the saving operation; true if currently active,
	 *         false if not.
	 */
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//////////////////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	//////////////////////////////////////////////////////////////////////

	/**
	 * Obtains the local broadcast manager.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		return;
	}

	/**
	 * Perform service cleanup.
	 */
	@Override
	public void onDestroy()
	{
		// Do not interrupt a save operation.
		if (status != PlaylistStatus.SAVING)
		{
			// The loader is left alone while SAVING so a save in progress runs to completion. The
			// expander is cancelled regardless.
			if (loader != null)
			{
				if (loader.isReading() || loader.isWriting())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isQueued())
			{
				expander.cancel();
			}
		}

		super.onDestroy();

		return;
	}

	/**
	 * Handles LOAD, EXPAND and SAVE requests.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (LOAD.equals(action))
			{
				// Status is set before the filename is checked, so a bad request still moves
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				if ((filename != null) && !"".equals(filename))
				{
					// Try to load the playlist.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// The cancelled flag, a loader reporting finished, or a cancelled expander
					// from an earlier EXPAND all route to CANCELLED_LOADING. cancelled is never
					// cleared; it lasts until this instance is destroyed.
					if (!cancelled
							&& ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();

							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the playlist for other requests to use as well.
							loadedPlaylist = playlist;
							// Since we've obtained a playlist, store it in the
							// service.
							AudioService.onPlaylistLoaded(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						else
						{
							// Loading failed or the playlist is stale.
							Intent notLoadedIntent = new Intent();

							notLoadedIntent
									.setAction(PLAYLIST_NOT_LOADED);
							notLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a concurrent setLoadedPlaylist cannot swap the
				// playlist mid-expansion.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;

				if (playlist != null)
				{
					playlistId = playlist.id;
					// Extract the information needed for expansion.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each resource id defaults to 0 when absent. getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename forces saveAfter off. A null filename does not;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) ? intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					Playlist expanded = null;

					if (!cancelled)
					{
						if (playlist != null)
						{
							final Resources resources = getResources();

							if (resources != null)
							{
								// Stored in the field so onDestroy and CANCEL can reach the
								// running expander.
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
								if (expander != null)
								{
									// Fetch the source resources specified by
									// the caller.
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descs = resources
											.getStringArray(descsResId);
									String[] types = resources
											.getStringArray(typesResId);

									// Start from the loaded playlist's data.
									expander.location = playlist.location;
									// The expander is seeded with the loaded playlist's arrays
									// before the resource arrays are passed to expand.
									expander.artist = playlist.artist;
									expander.category = playlist.category;
									expander.genre = playlist.genre;
									expanded = expander.expand(files, titles,
											descs, types).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// Checked after expand returns, so a CANCEL that arrives during expansion wins
					// over a produced result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Share the expanded playlist with the service.
						AudioService.onPlaylistExpanded(expanded);
						// Send a message indicating that the playlist is now
						// available with a fully expanded item list.
						if (expanded != null)
						{
							Intent expandedIntent = new Intent();

							expandedIntent
									.setAction(PLAYLIST_EXPANDED);
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Later EXPAND and SAVE requests operate on the expanded playlist.
							loadedPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfter)
						{
							// savePlaylist overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING. Its broadcast follows PLAYLIST_EXPANDED.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						// Reached when getResources() returned null and nothing was expanded.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// EXPAND arrived before any playlist was loaded or set.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				// A null loadedPlaylist ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}

		return;
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach a
	 * job already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (CANCEL.equals(action))
			{
				cancelled = true;
				// If the playlist is currently loading, try to interrupt the
				// loader.
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If a playlist is being expanded, try to cancel the operation.
				if (expander != null)
				{
					expander.cancel();
				}
				// Stop the service.
				stopSelf();
			}
		}

		// The superclass still queues CANCEL; onHandleIntent ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Deserializes the specified playlist resource.
	 * 
	 * @param filename
	 *            The name of the playlist resource.
	 * @param maxAge
	 *            The maximum age of the resource after which it is considered
	 *            "stale."
	 * @return The playlist, if the loading operation was successful, otherwise
	 *         null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// This local shadows the static field. Only the LOAD branch publishes the result.
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before loading so the time spent reading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				// A loader that ends finished or failed without throwing returns null and leaves
				// the status at LOADING. For the age test: with maxAge 86,400,000, a file modified
				// 90,000,000 ms ago is STALE. A future lastModified gives a negative diff, which
				// is STALE unless maxAge <= 0.
				if (!loader.isCancelled() && !loader.hasError())
				{
					// Check the timestamp against the oldest playlist that can
					// be loaded.
					long diff = (now - loader.timestamp);
					// If the loader is not asked to enforce an age limit, just
					// load it.
					if ((maxAge <= 0L) || ((diff >= 0L) && (diff <= maxAge)))
					{
						loadedPlaylist = loader.readPlaylist(this);
						// FRESH is set only after build succeeds.
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException extends IOException, so this catch must stay first to
				// yield NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (loadedPlaylist);
	}

	/**
	 * Save the specified playlist under the given filename.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The name of the file where the playlist will be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. While status is SAVING, onDestroy does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error broadcast below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

		return;
	}

	/**
	 * Broadcasts a message indicating that the specified operation has failed.
	 * 
	 * @param filename
	 *            The name of the file, if any, associated with the failure.
	 * @param playlistId
	 *            The unique identifier of the playlist, if any, associated with
	 *            the failure.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers must set the status before broadcasting.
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

		return;
	}

	/**
	 * Send a broadcast indicating that the currently loaded playlist has been
	 * saved to storage with the given filename.
	 * 
	 * @param filename
	 *            The name of the playlist file.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

		return;
	}
}
