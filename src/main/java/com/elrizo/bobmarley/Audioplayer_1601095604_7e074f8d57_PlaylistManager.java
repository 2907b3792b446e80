/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: LOAD reads a playlist
 * file, EXPAND builds a fuller playlist from resource string arrays, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static getStatus, isLoading, isBusy and isExpanding helpers can query it
 * without a service instance. Results go out as local broadcasts, and successful loads and
 * expansions are also handed to AudioService. EXPAND and SAVE work on the static currentPlaylist,
 * so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand
 * before it is queued, by flagging the service and cancelling the active loader and expander.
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

public class Audioplayer_1601095604_7e074f8d57_PlaylistManager extends IntentService {

	//status of the playlist this service is managing
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//the last playlist loaded/expanded - active playlist
	private static Playlist currentPlaylist;
	
	//reads and writes playlist files
    private volatile PlaylistLoader loader;
    
    //expands the current playlist from resource arrays
    private volatile PlaylistExpander expander;
    
    //local intent broadcaster
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set to true in onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, which is why it is volatile; the load and expand branches check it.
     */
    private volatile boolean cancelled;
    
    public Audioplayer_1601095604_7e074f8d57_PlaylistManager() {
        // The string passed to the IntentService constructor is the name of its worker thread.
        super("Audioplayer_1601095604_7e074f8d57_PlaylistManager");
    }
      
    /*intent builders*/
       
    //create an intent to load a playlist file from disk
    static Intent createLoadIntent(Context context, String filename) {
    	// Explicit intent aimed at this service, so its action string only has to be unique within
    	// the app.
    	Intent intent = new Intent
    		(ACTION_LOAD, null, context, Audioplayer_1601095604_7e074f8d57_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist, which accepts any age when
    	// maxAgeMilliSecs <= 0. Without this extra, onHandleIntent would default to one day.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
        
    /**
     * Returns the playlist only when the loader finished without cancellation or error and the
     * file is young enough, setting FRESH. Otherwise it returns null and sets STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader stops cancelled or in error without throwing, the caller's
     * LOADING status is left as is.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        PlaylistStatus loadError = null;
        
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // in-flight load CANCELLED.
        loader = new PlaylistLoader();
        if (loader != null) {
	        try {
	        	// The time is taken before load runs, so age is measured from the start of the
	        	// load. For example, a timestamp of 1000 with a current time of 5000 gives an age
	        	// of 4000.
	        	long currentTimeMilliSecs = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if (loader.isCancelled() == false && loader.hasError() == false) {
	        		long ageMilliSecs = currentTimeMilliSecs - loader.timestamp;
	        		// A negative age, meaning a file timestamp in the future, is rejected unless
	        		// maxAge is 0 or less. Example: with the one-day default of 86,400,000 ms, an
	        		// age of 90,000,000 goes to STALE, while an age of 4000 is read and marked
	        		// FRESH.
	        		if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {	        			
		        		Playlist loaded = loader.readPlaylist(this);
		        		playlist = loaded;
		        		setStatus(PlaylistStatus.FRESH);
	            	} else {
	            		//stale playlist
	            		setStatus(PlaylistStatus.STALE);
	            	}
	        	}
	        } catch (FileNotFoundException fileNotFound) {
	        	// The catch only records the error status; the finally block applies it once.
	        	if (loadError == null) {
	        		loadError = PlaylistStatus.NOT_FOUND;
	        	}
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	if (loadError == null) {
	        		loadError = PlaylistStatus.ERROR_LOADING;
	        	}
	        }
	        finally {
	        	// On the success and stale paths loadError stays null, so the FRESH or STALE
	        	// status set above is not overwritten.
	        	if (loadError != null){
	        		setStatus(loadError);
	        	}
	        }
        }
        return playlist;
    }
    
    /** 
     * Get the playlist manager's status
     * @return s the status of the playlist this manager is managing
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	// Reads the persisted value, not the instance field, so callers without a service instance
    	// can query it. If the "STATUS" key has never been written, the result is UNKNOWN.
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref;
    	
        pref = ctx.getSharedPreferences(PREFS_FILE_NAME, 
        		Context.MODE_PRIVATE);        	
    	if (pref != null) { 
    		if (pref.contains("STATUS")) {
    			// saveStatus stores value.name(), so valueOf maps the stored string back to the
    			// same constant.
    			s = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
        }
    	return s;
    }
        
    /** 
     * Get the playlist manager's action prefix
     * @return prefix
     */
    public static String getActionPrefix() {
    	return PlaylistManager_ACTIONS_PREFIX;
    } 
    
    /** 
     * Set the playlist manager's current playlist
     * @param pl the playlist to be managed/used by this manager
     */
    static void setCurrentPlaylist(Playlist pl) { 	 
    	// currentPlaylist is static, so it outlives any single service instance. EXPAND and SAVE
    	// both read it, and a null value makes them fail with ERROR_EXPANDING or ERROR_SAVING.
    	currentPlaylist = pl;
    } 
    
    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING plus an ERROR broadcast. An IOException during the write takes the same route.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean canSave = true;
    	if (playlist!=null && filename!=null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	        	
        	loader = new PlaylistLoader(playlist);
        	if (loader != null) {
    			try {					    			
	        		loader.save(this, filename);
    				// SAVED is set before the broadcast, so a receiver that calls getStatus
    				// already sees SAVED.
    				setStatus(PlaylistStatus.SAVED);
    				sendPlaylistSaved(filename);
        		} 
    			catch (IOException ioe) {
    				ioe.printStackTrace();
    				canSave=false;
    			}		        					        		
    		}
    	} else {
    		canSave=false;
    	}
    	if (!canSave){
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		// sendError copies the status field, so this ERROR broadcast carries ERROR_SAVING in
    		// its status extra.
    		sendError(filename, null);
    	}
    }
    
    //set the playlist manager's status
    private void setStatus(PlaylistStatus s) {
    	// The field feeds the status extras of broadcasts, and the preference feeds the static
    	// query helpers; both must change together.
    	status = s;
    	saveStatus("STATUS", s);
    }
    
    //broadcast when the playlist has been saved
    private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// localBroadcastManager is assigned in onCreate, which runs before any onHandleIntent
		// call.
		localBroadcastManager.sendBroadcast(intent);
    }
   
    //save current playlist manager's status to shared prefs
    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences pref;    		    		
    	pref = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);        	
    	if (pref != null) {
    		SharedPreferences.Editor ed = pref.edit();    		
    		if (ed != null) {
    			ed.putString(key, value.name());
    			// commit writes synchronously, so the new status is stored before any broadcast
    			// that follows it in the same handler.
    			ed.commit();
    		}
    	}    	
    }
    
    /**
     * Callers must call setStatus first, because the status extra is read from the field. The
     * filename and playlist ID extras are added only when they are non-null.
     */
    private void sendError(String filename, String playlistID){
		Intent intent = new Intent();
	    intent.setAction(ERROR);		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());			
		if (filename != null) {intent.putExtra(EXTRA_FILENAME, filename);}
		if (playlistID != null) {intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);}
        localBroadcastManager.sendBroadcast(intent);		
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	PlaylistStatus currentStatus = getStatus(ctx);
    	return (currentStatus==PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper ctx) {
    	PlaylistStatus currentStatus = getStatus(ctx);
    	return currentStatus==PlaylistStatus.LOADING || currentStatus==PlaylistStatus.EXPANDING;
    }
    
    /**
     * Only SAVING and EXPANDING count as busy; LOADING does not.
     */
    static boolean isBusy(ContextWrapper ctx) {
    	PlaylistStatus currentStatus = getStatus(ctx);
    	return currentStatus==PlaylistStatus.SAVING || currentStatus==PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance; every broadcast this service sends goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone. Otherwise a loader that is still
        // reading or writing is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null) {
	        if (loader.isReading() || loader.isWriting()) {
	        	loader.state = LoaderState.CANCELLED;
	        }
        }
        if (expander != null) {
            // The expander is cancelled only if it is still running or queued.
            if (expander.isRunning() || expander.isQueued()) {
            	expander.cancel();
            }
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before the filename is checked, so a missing or empty name
            	// replaces it with ERROR_LOADING below.
            	setStatus(PlaylistStatus.LOADING);
            	// Load the playlist file and send back a loaded playlist ID
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if (filename != null && !"".equals(filename)) {
                
	                final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

	                // The result is dropped with CANCELLED_LOADING when the cancel flag is set, or
	                // when either the loader or the expander field reports a cancelled state.
	                if (!(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
		                if (loadedPlaylist != null) {
		                	if (loadedPlaylist != null) {	                
			            		Intent broadcastIntent = new Intent();
			    		        broadcastIntent.setAction(PLAYLIST_loaded);		
			    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				// currentPlaylist is updated before AudioService and the
			    				// broadcast, so receivers that call getCurrentPlaylist get the new
			    				// list.
			    				currentPlaylist = loadedPlaylist;
			    				AudioService.onPlaylistLoaded(loadedPlaylist);
			    				//broadcast the filename along with the loaded playlist ID
			    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			    		        localBroadcastManager.sendBroadcast(broadcastIntent);
		                	}
		                } else {
		                	Intent broadcastIntent = new Intent();
		    		        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);		
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
		    				// The status extra tells why nothing was loaded, for example STALE
		    				// when the file is older than maxAge, or NOT_FOUND when it is missing.
		    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		        localBroadcastManager.sendBroadcast(broadcastIntent);		    		        
		                }
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		sendError(filename, null);
                	}                    
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendError(filename, null);
                }
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	// EXPANDING is set before any checks, so isBusy and isLoading report true for the
            	// whole branch.
            	setStatus(PlaylistStatus.EXPANDING);
                //get the current playlist...should be loaded
                Playlist playlist = currentPlaylist;                
                if (playlist != null) {
	                Playlist expandedList = null;
	                final String playlistID = playlist.id;
	                final int resIDPlaylistFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int resIDTrackTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int resIDTrackDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int resIDTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
	                // If the filename extra is absent it is null, which is not equal to "", so
	                // only the boolean decides. savePlaylist then rejects the null name with
	                // ERROR_SAVING.
	                final boolean saveAfterExpand =  
	                	!("".equals(saveAsFilename)) && //there is a filename to save the expanded playlist to
	                	(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                // A cancel that arrives before expansion starts ends the branch here, and
	                // nothing is built.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	sendError(null, playlist.id);
	                	return;
	                } else { 
		                if (playlist!=null) {
		                	Resources resources = getResources();
		                	if (resources != null) {        	                        		                		
		                		//create an expander for the current playlist
		                		expander = new PlaylistExpander(playlist.id, playlist.name);
		                		if (expander != null) {                   		
			                		final String[] files = resources.getStringArray(resIDPlaylistFiles);	    	                	 
			    	                final String[] titles = resources.getStringArray(resIDTrackTitles);
			    	                final String[] descriptions = resources.getStringArray(resIDTrackDescs);
			    	                final String[] types = resources.getStringArray(resIDTrackTypes);
	                                // The playlist's metadata is copied onto the expander so the
	                                // built list keeps it; id and name were already given to the
	                                // constructor.
	                                expander.location = playlist.location;
	                                expander.category = playlist.category;
	                                expander.artist = playlist.artist;
	                                expander.genre = playlist.genre;

			    	                // The four arrays go to expand in this order: files, titles,
			    	                // descriptions, types. build then produces the new Playlist.
			    	                expandedList = expander.expand(files, titles, descriptions, types).build();
		    	                }
		                	}
		                }
	                }
	                
	                // expander is still null if resources were null. The result then falls to the
	                // expandedList check.
	                if (expander != null && expander.isCancelled()) {
	                    // A cancellation during expand discards any built list, and
	                    // currentPlaylist keeps its old value.
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    sendError(null, playlistID);	                	
			        } else {                
			            if (expandedList != null) {
			            	// EXPANDED is set before AudioService is told and before the
			            	// broadcast.
			            	setStatus(PlaylistStatus.EXPANDED);
			                
			            	//tell the audio service to use the current playlist
			            	AudioService.onPlaylistExpanded(expandedList);		                	
			                
			            	//broadcast that the playlist has been expanded.
			                if (expandedList != null) {
			                	Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_expanded);		
			    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
			    				// From here on the expanded list is the current playlist, so a
			    				// later SAVE writes the expanded version.
			    				currentPlaylist = expandedList;
			    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
			    		        localBroadcastManager.sendBroadcast(broadcastIntent);		    		        
			    		        
				            	//if  caller asked to save after expanding, do it now
				                if (saveAfterExpand) {	                	
				                	// Runs in the same handler call after the EXPANDED broadcast,
				                	// moving the status on to SAVING and then to SAVED or
				                	// ERROR_SAVING.
				                	savePlaylist(expandedList, saveAsFilename);		                    
				                }
			                }		                
			            } else {
			                // Reached when getResources returned null, so no expander ran and no
			                // list was built.
			                setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			sendError(null, playlistID);	                	
			                
			            }
			        }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds now. savePlaylist sets SAVING again when
            	// its inputs are valid.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            
            } else if (ACTION_CANCEL.equals(action)) {
            	//cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled. The cancel intent is still passed to super and
     * reaches the empty CANCEL branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	//IntentService queues every intent for onHandleIntent, so a cancel request
    	//is acted on here as soon as it arrives.
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// The flag covers work that has not started yet; marking the loader and expander
            	// stops work already in progress.
            	cancelled  = true;
            	if (loader != null) {
	       			 loader.state = LoaderState.CANCELLED;
		        }
		        if (expander != null) {
	                expander.cancel();
		        }
            	stopSelf();
            }
    	}
    	//let the service be created (if needed) and deliver this start
    	//request to onHandleIntent (IntentService)
    	return super.onStartCommand(intent, flags, startId);
    			
    }
    
    //actions and extras for intents received in onHandleIntent
    private static final String PlaylistManager_ACTIONS_PREFIX = 
    		"com.elrizo.bobmarley.Audioplayer_1601095604_7e074f8d57.PlaylistManager.";
    /**
     * Extra keys use a prefix of their own, separate from the action prefix.
     */
    private static final String EXTRAS_PREFIX = "com.elrizo.bobmarley.PlaylistManager.extra.";
    private static final String ACTION_LOAD = PlaylistManager_ACTIONS_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Package-visible broadcast actions that receivers register for with LocalBroadcastManager.
     */
    static final String PLAYLIST_loaded = PlaylistManager_ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = PlaylistManager_ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";    
    
    public static final String PLAYLIST_SAVED = PlaylistManager_ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED"; 
    
    private static final String ACTION_EXPAND = PlaylistManager_ACTIONS_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String ERROR = PlaylistManager_ACTIONS_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";
    static final String PLAYLIST_expanded = PlaylistManager_ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = PlaylistManager_ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PlaylistManager_ACTIONS_PREFIX + "action.CANCEL";
    
    //managers preferences
    public static final String PREFS_FILE_NAME = "com.elrizo.bobmarley.Audioplayer_1601095604_7e074f8d57.PlaylistManager";

}
