/*
 * Keeps an in-memory audio cache map for one named cache file and hands the slow work to separate
 * services: FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader write and read
 * cache files, and AudioCacheUpdater records downloads that belong to a cache file other than the
 * current one. Requests arrive either as onStartCommand actions or as AudioCacheApi calls on the
 * bound instance. Four inner receivers take those services' local broadcasts and turn them into
 * AudioCache broadcasts. Shared state is the active cacheMap with currentFileName, a static
 * registry of maps keyed by file name, the set of pending URLs, and a foreground count. Each
 * started download holds one count until its outcome arrives, and when the count falls to zero the
 * map is saved if it changed and the notification is removed.
 */
package com.elrizo.bobmarley;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Set in onCreate, so every method that broadcasts needs onCreate to have run first; all
	 * traffic in and out of this service uses this in-process manager.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * The four receivers are created and registered in onCreate only while null, and unregistered
	 * and nulled in onDestroy, so none is registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver; 
	private AudioCacheSaverReceiver saverReceiver; 
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver; 

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Names the cache file that cacheMap belongs to. It is empty until selectCacheFile runs, it is
	 * the fallback name for SAVE_CACHE and LOAD_CACHE, and it is stamped on downloader intents so
	 * their replies can be matched.
	 */
	private String currentFileName = "";

	/**
	 * Only queuedFileName gets the "" initializer; savingFileName and loadingFileName stay null
	 * until onCreate sets them to "". A non-empty value means that save or load is in flight and
	 * blocks a second start for the same name.
	 */
	private String
		savingFileName, /* The cache file being saved */
		loadingFileName, /* Same for loading */
		queuedFileName = ""; /* Loaded once the current save finishes */

	/**
	 * Counts callers holding the foreground notification; showForegroundNotification adds one and
	 * decrementForeground removes one, never going below zero.
	 */
	private int
		foregroundCount;

	/**
	 * hasUnsavedChanges compares these two values: status changes and loads set lastChangeTime,
	 * and only a matching SAVED reply sets lastSaveTime.
	 */
	private long
		lastChangeTime,
		lastSaveTime;

	/**
	 * Holds URLs whose download this service started or saw begin and whose outcome has not
	 * arrived yet; created on first add and reset to null once emptied.
	 */
	private Set<String>
		pendingUrls;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() { return 1 * 1024; }
	/**
	 * Static registry shared by all instances, created on first registerCacheMap. startSaver sends
	 * the saver only a file name after registering the map here under that name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Optional outside listener; when non-null, itemStatusListener forwards each status change to
	 * it after broadcasting.
	 */
	private StatusListener statusListener;

	/**
	 * Attached to every map this service adopts, so a deletion done inside the map becomes a
	 * DELETED broadcast, or an ERROR broadcast that carries a message naming the path.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fromUri, String toPath, boolean success) {

			if (success) {
				broadcastDeleted(fromUri, toPath);
			}

			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Created without a status listener; onCreate attaches itemStatusListener.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);

	/**
	 * Each item status change marks the cache dirty by moving lastChangeTime past lastSaveTime,
	 * then broadcasts STATUS_CHANGE with the enum name and the URL.
	 */
	private StatusListener itemStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheItem.Status status) {

			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.elrizo.bobmarley.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.elrizo.bobmarley.extra.STATUS", status.name());
			intent.putExtra("com.elrizo.bobmarley.extra.FILE", url);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
	};

	/**
	 * startForeground with the same id replaces the notification that is shown, so repeated calls
	 * show one notification while the count keeps rising, for example 0, then 1, then 2 for two
	 * downloads.
	 */
	private void showForegroundNotification(Notification notification) {

		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Forwards a finished download that belongs to a cache file other than the current one. It
	 * returns silently if the file name, key or path is null or empty.
	 */
	private void startUpdater(String audioCacheFileName, String key, String filePath, Intent fileDownloadedIntent) {

		if (audioCacheFileName == null || audioCacheFileName.isEmpty() ||
			key == null || key.isEmpty()  ||
			filePath == null || filePath.isEmpty()) {
			
			return;
		}

		Intent intent = new Intent("com.elrizo.bobmarley.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

		if (fileDownloadedIntent != null) {
			Bundle extras = fileDownloadedIntent.getExtras();
			intent.putExtras(extras);
		}

		// These puts come after putExtras, so they override any same-named extras copied from the
		// download intent.
		intent.putExtra("com.elrizo.bobmarley.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
		intent.putExtra("com.elrizo.bobmarley.extra.KEY", key);
		intent.putExtra("com.elrizo.bobmarley.extra.PATH", filePath);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * An empty or null name is ignored. A null map removes the entry for that name, and a non-null
	 * map replaces any earlier entry.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {

		if (filename == null || filename.length() <= 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

		if (cacheMaps == null)
			return;

		if (map != null) {
			cacheMaps.put(filename, map);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Handles the updater's replies. SAVED may fire the autoplay intent and then always broadcasts
	 * DOWNLOADED. SAVED, CANCELLED and ERROR each release the foreground count only if the key is
	 * still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

				/**/ if ("com.elrizo.bobmarley.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

					// Replies without a key are dropped for every action.
					String key = intent.getStringExtra("com.elrizo.bobmarley.extra.KEY");

					if (key != null && key.length() > 0) {

						String toPath = intent.getStringExtra("com.elrizo.bobmarley.extra.PATH");

						boolean autoplay = intent.getBooleanExtra("com.elrizo.bobmarley.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.bobmarley.extra.AUTOPLAY_INTENT");

							try {
								// A cancelled PendingIntent is ignored, so nothing is played and
								// the rest of the handling still runs.
								if (autoplayIntent != null) autoplayIntent.send();
							}

							catch (PendingIntent.CanceledException ignored) {}
						}

						// For a non-current file the downloader receiver has usually already
						// removed the URL and released its count before starting the updater. The
						// check here then fails and the count is not released a second time.
						if (isPendingDownload(key)) {
							removePendingUrl(key);
							broadcastDownloaded(key, toPath);
							decrementForeground();
						}

						else {
							broadcastDownloaded(key, toPath);
						}
					}
				}

				else if ("com.elrizo.bobmarley.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

					String key = intent.getStringExtra("com.elrizo.bobmarley.extra.KEY");

					if (key != null && key.length() > 0) {
						if (isPendingDownload(key)) {
							removePendingUrl(key);
							decrementForeground();
						}
					}
				}

				else if ("com.elrizo.bobmarley.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

					String key = intent.getStringExtra("com.elrizo.bobmarley.extra.KEY");

					if (key != null && key.length() > 0) {
						if (isPendingDownload(key)) {
							removePendingUrl(key);
							decrementForeground();
						}
					}
				}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map is registered, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {

		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}

		return null;
	}

	/**
	 * Takes the text after the last '/', or after the last '\\' only when there is no '/'. For
	 * example, "a/b/song.mp3" gives "song.mp3", "song.mp3" is returned unchanged, and null gives
	 * "".
	 */
	private static String baseName(String path) {

		if (path == null)
			return "";

		int index = path.lastIndexOf('/');

		if (index < 0) {
			index = path.lastIndexOf('\\');
		}

		if (index >= 0) {
			return path.substring(index + 1);
		}

		return path;
	}

	/**
	 * Stores "notfound_" plus the name as true in private preferences named after this class;
	 * "old.cache" becomes key "notfound_old.cache". requestMergeAndDelete reads this key to skip
	 * the file, and apply writes it asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {

		if (fileName == null || fileName.length() <= 0)
			return;

		final SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * Does nothing while the same name is already being saved. Otherwise it registers the map,
	 * records savingFileName and starts the saver as a foreground service. The saver receiver
	 * clears savingFileName when the save ends.
	 */
	private void startSaver(String filename, AudioCacheMap map) {

		if (filename == null || filename.length() <= 0)
			return;

		if (map == null)
			return;

		if (filename.equals(savingFileName))
			return;

		final Intent intent = new Intent(this, AudioCacheSaver.class);

		registerCacheMap(filename, map);
		intent.putExtra("com.elrizo.bobmarley.extra.FILENAME", filename);
		savingFileName = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Saves the active map under the given name, whether or not that name is currentFileName.
	 */
	private void saveCache(String filename) {

		startSaver(filename, cacheMap);
	}

	/**
	 * With no registered map, a fresh map is registered under the name and the loader is started
	 * to fill it. With a registered map, the listeners are attached and the map is adopted, and
	 * the previous map's entries are merged into it first when merge is true. Both branches set
	 * currentFileName, and LOADED replies are applied only to that name.
	 */
	private void selectCacheFile(String filename, boolean merge) {

		AudioCacheMap map = getCacheMap(filename);

		if (map == null) {

			cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
			cacheMap.statusListener = itemStatusListener;
			registerCacheMap(filename, cacheMap);
			startLoader(filename);
		}

		else {

			map.deleteListener = mapDeleteListener;
			map.statusListener = itemStatusListener;

			if (merge) {
				if (cacheMap != null && map != cacheMap) {
					map.merge(cacheMap);
				}
			}

			cacheMap = map;
		}

		currentFileName = filename;
	}

	/**
	 * Works only for a name other than currentFileName that has a registered map. The current map
	 * is merged into that map, which is then adopted and registered under currentFileName. The old
	 * file is deleted in the background, marked not found and dropped from the registry. It
	 * returns true in that case and false otherwise.
	 */
	private boolean mergeAndDelete(String filename) {

		if (filename != null && filename.length() > 0 &&
			!filename.equals(currentFileName)) {

			AudioCacheMap map = getCacheMap(filename);

			if (map != null) {

				if (map != null) {
					map.deleteListener = mapDeleteListener;
					map.statusListener = itemStatusListener;

					if (map != cacheMap) {
						if (cacheMap != null) {
							map.merge(cacheMap);
						}
					}

					cacheMap = map;

					// Keep the merged map registered under the current file name
					registerCacheMap(currentFileName, cacheMap);
				}

				// getFileStreamPath resolves the name inside the app's private files directory,
				// where the cache files live.
				File cacheFile = getFileStreamPath(filename);
				String path = cacheFile.getAbsolutePath();

				if (cacheFile.exists()) {

					// The delete result is not acted on; the file is marked not found and
					// unregistered below whether or not the delete succeeds.
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleteResult(boolean success) {

						}
					});

					deleter.execute(path);
				}

				markNotFound(this, filename);
				// Only the old name's entry is removed; the merged map stays registered under
				// currentFileName.
				if (filename != null && filename.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(filename);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Does not register a map. It blocks a repeat start only for the name already in
	 * loadingFileName, which the loader receiver clears on LOADED, CANCELLED or an error. Unlike
	 * the saver, it uses a plain startService.
	 */
	final void startLoader(String filename) {

		if (filename == null || filename.length() <= 0) {
			return;
		}

		// Don't load again if filename matches a file that's already loading
		if (filename.equals(loadingFileName))
			return;

		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.elrizo.bobmarley.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);

		// Clear the queued request for this file
		if (filename.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	/**
	 * Saves under currentFileName only when there are unsaved changes; startSaver ignores an empty
	 * name, so nothing is saved before a file is selected.
	 */
	private void saveIfChanged() {

		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Tells listeners that the requested URL already has a file on disk, so no download was
	 * started.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("com.elrizo.bobmarley.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.bobmarley.extra.FROM_URI", fromUri);
		intent.putExtra("com.elrizo.bobmarley.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("com.elrizo.bobmarley.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.bobmarley.extra.FROM_URI", fromUri);
		intent.putExtra("com.elrizo.bobmarley.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("com.elrizo.bobmarley.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.bobmarley.extra.FROM_URI", fromUri);
		intent.putExtra("com.elrizo.bobmarley.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {

		Intent intent = new Intent();
		intent.setAction("com.elrizo.bobmarley.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.bobmarley.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {

		Intent intent = new Intent();
		intent.setAction("com.elrizo.bobmarley.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.bobmarley.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, so listeners cannot tell which file failed.
	 */
	final void broadcastError() {

		Intent intent = new Intent();
		intent.setAction("com.elrizo.bobmarley.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.bobmarley.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same ERROR action as broadcastError, with a readable message and the file or URL involved.
	 */
	final void broadcastErrorMessage(String fileName, String message) {

		Intent intent = new Intent();
		intent.setAction("com.elrizo.bobmarley.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrizo.bobmarley.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.elrizo.bobmarley.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a change at 1000 ms and the last save at 900 ms means unsaved; a save confirmed at
	 * 1200 ms clears it.
	 */
	private boolean hasUnsavedChanges() {

		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused for the start notification and every progress update. The channel id
	 * matches the channel created in onCreate, and setOnlyAlertOnce keeps updates from alerting
	 * again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	private void addPendingUrl(String url) {

		// Lazily created; it is a set, so adding a URL twice, as startDownload and the DOWNLOADING
		// reply both do, keeps one entry.
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}

		pendingUrls.add(url);
	}

	private void removePendingUrl(String url) {

		if (pendingUrls != null) {
			pendingUrls.remove(url);

			// Resetting to null keeps the null test in isPendingDownload as the single empty
			// check.
			if (pendingUrls.isEmpty()) {
				pendingUrls = null;
			}
		}
	}

	/**
	 * Clamps at zero so extra releases cannot drive the count negative. Example: with two
	 * downloads, 2 to 1 keeps the notification, and 1 to 0 saves if changed and removes it.
	 */
	private void decrementForeground() {

		foregroundCount--;

		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Each bind gets a new LocalBinder wrapping this same instance, so clients call the
		// AudioCacheApi methods directly.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels are required from API 26. This one uses low importance, hides
		// content on the lock screen, and turns off badges, lights and vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a null map or the shared EMPTY map, so listeners are never attached to the
		// shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
		}

		cacheMap.statusListener = itemStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.bobmarley.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elrizo.bobmarley.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elrizo.bobmarley.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elrizo.bobmarley.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elrizo.bobmarley.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.bobmarley.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elrizo.bobmarley.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elrizo.bobmarley.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight; the loader block below does the same for loads.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.bobmarley.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elrizo.bobmarley.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.elrizo.bobmarley.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elrizo.bobmarley.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.bobmarley.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.elrizo.bobmarley.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.elrizo.bobmarley.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Requires an intent with a non-null action, since equals is called on the action. START
		// and SET_ITEM do nothing.
		final String action = intent.getAction();

			/**/ if (action.equals("com.elrizo.bobmarley.AudioCache.action.START")) {

			}

			else if (action.equals("com.elrizo.bobmarley.AudioCache.action.SAVE_CACHE")) {

				String fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FILENAME");

				// SAVE_CACHE falls back to currentFileName; if both are empty, startSaver ignores
				// the request.
				if (fileName == null || fileName.length() == 0) {
					if (currentFileName != null && currentFileName.length() > 0) {
						fileName = currentFileName;
					}
				}

				// With ONLY_IF_CHANGED true, the save runs only when hasUnsavedChanges; otherwise
				// it always runs.
				boolean conditional = intent.getBooleanExtra("com.elrizo.bobmarley.extra.ONLY_IF_CHANGED", false);

				if (!conditional || hasUnsavedChanges()) {
					saveCache(fileName);
				}
			}

			else if (action.equals("com.elrizo.bobmarley.AudioCache.action.LOAD_CACHE")) {

				String fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FILENAME");

				// LOAD_CACHE uses the same fallback, and startLoader ignores an empty name.
				if (fileName == null || fileName.length() == 0) {
					if (currentFileName != null && currentFileName.length() > 0) {
						fileName = currentFileName;
					}
				}

				startLoader(fileName);
			}

			else if (action.equals("com.elrizo.bobmarley.AudioCache.action.SET_ITEM")) {

			}

			else if (action.equals("com.elrizo.bobmarley.AudioCache.action.DOWNLOAD")) {

				// FROM_URI is the source URL; the optional AUTOPLAY_INTENT is passed through so it
				// can fire when the download finishes.
				String 
					fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FROM_URI");

				boolean
					overwrite = intent.getBooleanExtra("com.elrizo.bobmarley.extra.OVERWRITE", false),
					autoplay = intent.getBooleanExtra("com.elrizo.bobmarley.extra.AUTOPLAY", false);

				PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.bobmarley.extra.AUTOPLAY_INTENT");

				startDownload(fileName, overwrite, autoplay, autoplayIntent);
			}

			else if (action.equals("com.elrizo.bobmarley.AudioCache.action.DELETE")) {

				String fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FROM_URI");

				deleteCachedFile(fileName);
			}

		// START_NOT_STICKY means the system does not recreate the service after it is killed
		// unless start requests are pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	@Override
	public void onDestroy() {

		// Receivers are unregistered before the final save, so no replies, including that save's
		// SAVED reply, reach this instance afterwards.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFileName was just reset, so this save is not blocked by one already in flight.
		saveIfChanged();

		// The listeners are detached from the map, which stays in the static registry if it was
		// registered there.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;
		super.onDestroy();
	}

    @Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	/**
	 * Replies are matched against savingFileName, and a reply for any other name is ignored. SAVED
	 * also records lastSaveTime and rebroadcasts SAVED. Each outcome clears savingFileName and
	 * then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

				/**/ if ("com.elrizo.bobmarley.AudioCacheSaver.broadcast.SAVED".equals(action)) {

					String fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FILENAME");

					if (fileName != null && fileName.equals(savingFileName)) {

						// lastSaveTime is taken when the reply arrives, not when the save started.
						lastSaveTime = System.currentTimeMillis();

						Intent notification = new Intent();
						notification.setAction("com.elrizo.bobmarley.AudioCache.broadcast.SAVED");
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						notification.putExtra("com.elrizo.bobmarley.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(notification);

						savingFileName = "";

						// Load the queued cache file, if any
						if (queuedFileName != null && queuedFileName.length() > 0) {
							// startLoader already clears queuedFileName when the names match; the
							// reset here also covers a load that startLoader skipped.
							startLoader(queuedFileName);
							queuedFileName = "";
						}
					}
				}

				else if ("com.elrizo.bobmarley.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

					String fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FILENAME");

					if (fileName != null && fileName.equals(savingFileName)) {

						// A cancelled save is reported with the file name; an error uses the
						// generic broadcastError below.
						broadcastCancelled(fileName);
						savingFileName = "";

						// Load the queued cache file, if any
						if (queuedFileName != null && queuedFileName.length() > 0) {
							startLoader(queuedFileName);
							queuedFileName = "";
						}
					}
				}

				else if ("com.elrizo.bobmarley.AudioCacheSaver.broadcast.ERROR".equals(action)) {

					String fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FILENAME");

					if (fileName != null && fileName.equals(savingFileName)) {

						broadcastError();
						savingFileName = "";

						// Load the queued cache file, if any
						if (queuedFileName != null && queuedFileName.length() > 0) {
							startLoader(queuedFileName);
							queuedFileName = "";
						}
					}
				}
		}
	}

	/**
	 * Handles loader replies. Merge-mode replies come from requestMergeAndDelete. Other replies
	 * are applied only for currentFileName, and a reply for a file that is no longer current just
	 * ends that load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

				/**/ if ("com.elrizo.bobmarley.AudioCacheLoader.broadcast.LOADED".equals(action)) {

					String fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FILENAME");

					if (fileName != null && fileName.length() > 0) {

						// Merge loads are started without setting loadingFileName, so this path
						// leaves loadingFileName alone.
						boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.bobmarley.extra.MERGE_AND_DELETE", false);

						if (mergeAndDelete) {

							boolean merged = mergeAndDelete(fileName);

							if (merged) {
								// Marks the merged map as changed so that the next saveIfChanged
								// writes it under currentFileName.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}

						else if (fileName.equals(currentFileName)) {
							// Merge is true so that entries added to the placeholder map while the
							// file loaded are folded into the loaded map.
							selectCacheFile(fileName, true);

							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}

						else if (fileName.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}

				else if ("com.elrizo.bobmarley.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

					String fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FILENAME");

					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastCancelled(fileName);
						loadingFileName = "";
					}
				}

				else if ("com.elrizo.bobmarley.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

					String fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FILENAME");
					boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.bobmarley.extra.MERGE_AND_DELETE", false);

					// A missing file in merge mode is recorded so that later merge requests skip
					// it; a normal load for the file in flight gets a generic error.
					if (mergeAndDelete) {
						markNotFound(AudioCacheService.this, fileName);
					}

					else if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}

				else if ("com.elrizo.bobmarley.AudioCacheLoader.broadcast.ERROR".equals(action)) {

					String fileName = intent.getStringExtra("com.elrizo.bobmarley.extra.FILENAME");
					boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.bobmarley.extra.MERGE_AND_DELETE", false);

					// In merge mode an error is dropped without marking the file not found, so a
					// later requestMergeAndDelete can try it again.
					if (mergeAndDelete) {

					}

					else if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// startDownload and cancelDownload stamp the cache file name on each downloader
			// intent. is_current_file compares that name with the file active when the reply
			// arrives.
			final String this_file_name = intent.getStringExtra("com.elrizo.bobmarley.extra.AUDIO_CACHE_FILENAME");
			boolean is_current_file = this_file_name != null && this_file_name.equals(currentFileName);

				/**/ if ("com.elrizo.bobmarley.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

					String fromUri = intent.getStringExtra("com.elrizo.bobmarley.extra.FROM_URI");

					if (fromUri != null && fromUri.length() > 0) {

						// Replies are also taken when the current map already holds the URL, even
						// if the stamped name differs.
						if (is_current_file || cacheMap.containsItem(fromUri)) {

							String toPath = intent.getStringExtra("com.elrizo.bobmarley.extra.TO_PATH");

							cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);

							// Marks the URL pending so that its later outcome releases the
							// foreground count.
							addPendingUrl(fromUri);

							Intent notification = new Intent();
							notification.setAction("com.elrizo.bobmarley.AudioCache.broadcast.DOWNLOADING");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra("com.elrizo.bobmarley.extra.FROM_URI", fromUri);
							notification.putExtra("com.elrizo.bobmarley.extra.TO_PATH", toPath);
							broadcastManager.sendBroadcast(notification);
						}
					}
				}

				else if ("com.elrizo.bobmarley.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

					String fromUri = intent.getStringExtra("com.elrizo.bobmarley.extra.FROM_URI");

					if (fromUri != null && fromUri.length() > 0) {

						if (is_current_file || cacheMap.containsItem(fromUri)) {

							String toPath = intent.getStringExtra("com.elrizo.bobmarley.extra.TO_PATH");

							// The flag marks the item downloaded; the status change then bumps
							// lastChangeTime and broadcasts STATUS_CHANGE.
							cacheMap.setItemFlag(fromUri, true);
							cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

							boolean autoplay = intent.getBooleanExtra("com.elrizo.bobmarley.extra.AUTOPLAY", false);
							if (autoplay) {
								PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.bobmarley.extra.AUTOPLAY_INTENT");

								try {
									// The autoplay intent fires before DOWNLOADED is broadcast; a
									// cancelled intent is ignored.
									if (autoplayIntent != null) autoplayIntent.send();
								}

								catch (PendingIntent.CanceledException ignored) {}
							}

							// Whether this download holds a foreground count
							boolean
								isForegroundDownload = is_current_file || isPendingDownload(fromUri);

							// Must follow the isForegroundDownload test, because removing the URL
							// first would make isPendingDownload false and leave the count held.
							removePendingUrl(fromUri);
							broadcastDownloaded(fromUri, toPath);

							if (isForegroundDownload) {
								decrementForeground();
							}
						}

						// Downloads stamped with another cache file go to the updater so that file
						// records them. This runs even when the block above skipped the URL, and
						// startUpdater ignores a null or empty name.
						if (!is_current_file) {
							String toPath = intent.getStringExtra("com.elrizo.bobmarley.extra.TO_PATH");
							startUpdater(this_file_name, fromUri, toPath, intent);
						}
					}
				}

				else if ("com.elrizo.bobmarley.FileDownloader.broadcast.PROGRESS".equals(action)) {

					String fromUri = intent.getStringExtra("com.elrizo.bobmarley.extra.FROM_URI");

					if (fromUri != null && fromUri.length() > 0) {

						if (is_current_file || cacheMap.containsItem(fromUri)) {

							// Missing extras default to 0, and the byte counts are narrowed to int
							// for setProgress; 1,500,000 of 3,000,000 bytes shows a half-full bar.
							long progressBytes = intent.getLongExtra("com.elrizo.bobmarley.extra.PROGRESS_BYTES", 0);
							long totalBytes = intent.getLongExtra("com.elrizo.bobmarley.extra.TOTAL_BYTES", 0);

							String toPath = intent.getStringExtra("com.elrizo.bobmarley.extra.TO_PATH");
							// Only the file name is shown, so "/dir/cache/song.mp3" displays as
							// "song.mp3".
							String fileName = toPath != null ? AudioCacheService.baseName(toPath) : "";

							Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();

							// Uses the same id as startForeground, so the foreground notification
							// is updated in place.
							notificationManager.notify(R.id.audio_download_notification, notification);
						}
					}
				}

				else if ("com.elrizo.bobmarley.FileDownloader.broadcast.CANCELLED".equals(action)) {

					String fromUri = intent.getStringExtra("com.elrizo.bobmarley.extra.FROM_URI");

					if (fromUri != null && fromUri.length() > 0) {

						if (is_current_file || cacheMap.containsItem(fromUri)) {

							cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

							// The current file's replies always release a count;
							// decrementForeground keeps the count from going negative if none was
							// held.
							if (is_current_file || isPendingDownload(fromUri)) {
								removePendingUrl(fromUri);
								decrementForeground();
							}
						}
					}
				}

				else if ("com.elrizo.bobmarley.FileDownloader.broadcast.ERROR".equals(action)) {

					String fromUri = intent.getStringExtra("com.elrizo.bobmarley.extra.FROM_URI");

					if (fromUri != null && fromUri.length() > 0) {

						if (is_current_file || cacheMap.containsItem(fromUri)) {

							cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);

							String errorMessage = intent.getStringExtra("com.elrizo.bobmarley.extra.ERROR_MESSAGE");

							// A non-empty message is broadcast under the FILE extra; otherwise the
							// generic error with an empty FILE is sent.
							if (errorMessage != null && errorMessage.length() > 0) {

								Intent notification = new Intent();
								notification.setAction("com.elrizo.bobmarley.AudioCache.broadcast.ERROR");
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								notification.putExtra("com.elrizo.bobmarley.extra.FILE", errorMessage);
								broadcastManager.sendBroadcast(notification);
							}

							else {
								broadcastError();
							}

							if (is_current_file || isPendingDownload(fromUri)) {
								removePendingUrl(fromUri);
								decrementForeground();
							}
						}
					}
				}
		}
	}

	@Override
	public final boolean containsItem(String fromUri) {

		// These AudioCacheApi methods delegate to the active map and return neutral defaults
		// (false, CacheItem.empty() or "") when cacheMap is null, as it is after onDestroy.
		if (cacheMap != null)
			return cacheMap.containsItem(fromUri);

		return false;
	}

	@Override
	public final CacheItem getCacheItem(String fromUri) {

		if (cacheMap != null)
			return cacheMap.getItem(fromUri);

		return CacheItem.empty();
	}

	@Override
	public final boolean isDownloaded(String fromUri) {

		if (cacheMap != null)
			return cacheMap.isDownloaded(fromUri);

		return false;
	}

	@Override
	public final String getFilePath(String fromUri) {

		if (cacheMap != null)
			return cacheMap.getFilePath(fromUri);

		return "";
	}

	@Override
	public final void setItemStatus(String fromUri, CacheItem.Status status) {

		if (cacheMap != null)
			cacheMap.setItemStatus(fromUri, status);
	}

	@Override
	public final void setItemFlag(String fromUri, boolean flag) {

		if (cacheMap != null)
			cacheMap.setItemFlag(fromUri, flag);
	}

	@Override
	public final void setItemSize(String fromUri, int size) {

		if (cacheMap != null)
			cacheMap.setItemSize(fromUri, size);
	}

	@Override
	public final void setItemStatusWithSize(String fromUri, int size, CacheItem.Status status) {

		if (cacheMap != null)
			cacheMap.setItemStatusWithSize(fromUri, size, status);
	}

	@Override
	public final String getTempPath(String fromUri) {

		if (cacheMap != null)
			return cacheMap.getTempPath(fromUri);

		return "";
	}

	final boolean isPendingDownload(String fromUri) {

		// Null-safe on both the set and the URL; null always gives false.
		return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}

	@Override
	public final String getCacheDirectory() {

		if (cacheMap != null)
			return cacheMap.getDirectory();

		return "";
	}

	@Override
	public final boolean downloadFile(String fromUri) {

		// A plain download without overwrite, autoplay or a completion intent.
		return startDownload(fromUri, false, false, null);
	}

	@Override
	public final void cancelDownload(String fromUri) {

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

			CacheItem.Status status = cacheMap.getStatus(fromUri);

			// Only queued or downloading items can be cancelled; the downloader's CANCELLED reply
			// then updates the status and releases the count.
			if (status == CacheItem.Status.QUEUED ||
				status == CacheItem.Status.DOWNLOADING) {

				Intent intent = new Intent("com.elrizo.bobmarley.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.elrizo.bobmarley.extra.FROM_URI", fromUri);
				intent.putExtra("com.elrizo.bobmarley.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.elrizo.bobmarley.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	// overwrite: download again even if the file is already in the cache
	@Override
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent fileDownloadedIntent) {

		// A URL already pending returns true without adding a second notification or count.
		// Otherwise the count is taken first, and every path that does not start the downloader
		// releases it again.
		if (isPendingDownload(fromUri))
			return true;

		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();

		showForegroundNotification(notification);

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

			// A cached file that still exists on disk is reported as already present; if the file
			// is missing, the code falls through and downloads it again.
			if (!overwrite && cacheMap.isDownloaded(fromUri)) {

				String path = cacheMap.getFilePath(fromUri);
				File file = new File(path);

				if (file.exists()) {
					cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, path);
					// With no other downloads the count goes from 1 to 0 here, which saves if
					// changed and removes the notification.
					decrementForeground();
					return true;
				}
			}

			// With no network the method returns false before the status, the temp path or the
			// pending set is touched.
			if (!NetworkUtils.isConnected()) {
				decrementForeground();
				return false;
			}

			cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);

			// Creates the cache directory tree if it is missing; the result is not checked.
			new File(cacheMap.getDirectory()).mkdirs();

			// The temp path is stored in the map before the downloader starts, while TO_PATH below
			// is the final file path.
			String tempPath = cacheMap.createTempPath(fromUri);
			cacheMap.setTempPath(fromUri, tempPath);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.elrizo.bobmarley.extra.FROM_URI", fromUri);
			intent.putExtra("com.elrizo.bobmarley.extra.TO_PATH", cacheMap.getFilePath(fromUri));
			intent.putExtra("com.elrizo.bobmarley.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.elrizo.bobmarley.extra.AUTOPLAY", autoplay);
			// Stamps the current file so that replies can be matched by FileDownloaderReceiver, or
			// sent to the updater if the user switches files before the download ends.
			intent.putExtra("com.elrizo.bobmarley.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("com.elrizo.bobmarley.extra.TIMESTAMP", System.currentTimeMillis());

			if (fileDownloadedIntent != null) {
				intent.putExtra("com.elrizo.bobmarley.extra.AUTOPLAY_INTENT", fileDownloadedIntent);
			}

			intent.putExtra("com.elrizo.bobmarley.extra.OVERWRITE", false);

			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.elrizo.bobmarley.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);

			// The URL becomes pending only after the downloader has been started; the count taken
			// above stays held until an outcome reply releases it.
			addPendingUrl(fromUri);
			return true;
		}

		decrementForeground();
		return false;
	}

	@Override
	public final boolean deleteCachedFile(final String fromUri) {

		// Returns true whenever the item is marked downloaded, even before the file is actually
		// deleted; the result arrives later as DELETED or ERROR. It returns false for empty input
		// or an item that is not downloaded.
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
			return false;

		if (cacheMap.isDownloaded(fromUri)) {

			final String path = cacheMap.getFilePath(fromUri);

			if (path != null && path.length() > 0) {
				File file = new File(path);

				if (file.exists()) {

					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleteResult(boolean success) {
							// Runs after the background delete. On success the item is flagged not
							// downloaded, set to READY and DELETED is broadcast; on failure an
							// error message naming the path is sent.
							if (success) {
								cacheMap.setItemFlag(fromUri, false);
								cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, path);
							}

							else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});

					deleter.execute(path);
				}

				else {
					// The file is already gone, so the map is updated directly and no broadcast is
					// sent.
					cacheMap.setItemFlag(fromUri, false);
					cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public final void switchCacheFile(String filename) {

		// The name must be non-null. Switching to the current file does nothing.
		if (filename.length() <= 0)
			return;

		if (cacheMap != null) {
			if (filename.equals(currentFileName))
				return;

			// With a current file, its map is registered and saved under the old name, then the
			// new file is selected without merging.
			if (currentFileName != null && currentFileName.length() > 0) {

				// Save the current map before switching away from it
				registerCacheMap(currentFileName, cacheMap);
				saveCache(currentFileName);
			}

			else {
				// With no current file, the entries gathered so far are merged into the target's
				// registered map, if one exists.
				selectCacheFile(filename, true);
				return;
			}
		}

		// Load the data from file filename
		selectCacheFile(filename, false);
	}

	@Override
	public final void requestMergeAndDelete(String filename) {

		// Asks the loader to read filename in merge mode; the LOADED reply then calls
		// mergeAndDelete, which merges only if a map is registered under that name by then.
		if (filename.length() > 0) {

			if (filename.length() > 0) {
				// Skip files already marked as not found
				final SharedPreferences pref = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

				if (pref != null) {
					final String key = "notfound_" + filename;
					// Files recorded by markNotFound are skipped, so a missing file is requested
					// only once.
					boolean notfound = pref.getBoolean(key, false);
					if (notfound)
						return;
				}
			}

			// The current file is never merged into itself.
			if (filename.equals(currentFileName))
				return;

			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.elrizo.bobmarley.extra.FILENAME", filename);
			intent.putExtra("com.elrizo.bobmarley.extra.MERGE_AND_DELETE", true);
			// loadingFileName is not set, so this request neither blocks nor is blocked by a
			// normal load.
			startService(intent);
		}
	}
}
