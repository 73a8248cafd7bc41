/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as an in-process local broadcast. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static is... helpers can
 * report progress without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then read, so those requests need a successful load or a
 * setCurrentPlaylist call first; without one they broadcast an error. A cancel intent is handled
 * at once on the main thread in onStartCommand, where it sets a flag and marks the active loader
 * and expander cancelled while the worker is still busy; onHandleIntent checks those marks before
 * it reports a result.
 */
package com.evdevia.mamoon1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1619191329_070c72a10e_PlaylistManager extends IntentService {

	/**
	 * All action and broadcast names share this prefix, while the extra keys below use a
	 * different, shorter one, so senders and receivers must match each string exactly.
	 */
	static final String PREFIX = "com.evdevia.mamoon1.Audioplayer_1619191329_070c72a10e.PlaylistManager.";
	static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL_OPERATION = PREFIX + "action.CANCEL";
	public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.evdevia.mamoon1.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.evdevia.mamoon1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.evdevia.mamoon1.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.evdevia.mamoon1.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.evdevia.mamoon1.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evdevia.mamoon1.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evdevia.mamoon1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evdevia.mamoon1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evdevia.mamoon1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.evdevia.mamoon1.Audioplayer_1619191329_070c72a10e.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Loader for the running load or save, kept in a field so onStartCommand and onDestroy, on the
	 * main thread, can mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Copy of the last status passed to setStatus; broadcastError reads it for EXTRA_STATUS, and
	 * onDestroy reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and read on the worker thread; nothing in this class sets it back to
	 * false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service, which stops itself once its queue is empty; a later
	 * expand or save request can still find it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	public static String getPrefix() {
		return PREFIX;
	}

	public Audioplayer_1619191329_070c72a10e_PlaylistManager() {
		super("Audioplayer_1619191329_070c72a10e_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only
	 * applies when maxAge is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1619191329_070c72a10e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Override the default max age check.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status stored by writeStatus and falls back to UNKNOWN when none is stored; a
	 * stored string that names no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1619191329_070c72a10e_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    // Must be set before onHandleIntent runs, since every broadcast goes through it; local
	    // broadcasts reach only receivers in this app's process.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ask running IO operations to terminate.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && expander.isRunning()) {
			expander.cancel();
		}
		// Now destroy the service.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
                // Actions are compared with the full prefixed names; an intent with any other
                // action does nothing.
                if (ACTION_LOAD_PLAYLIST.equals(action)) {
                	setStatus(PlaylistStatus.LOADING);
        			final String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// When the intent has no EXTRA_MAX_AGE, the default is 86400000 ms, which is
        			// 24 hours; createLoadIntent always supplies 0 instead.
        			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
        			// A null or empty filename skips loading and ends in ERROR_LOADING with an
        			// error broadcast.
        			if (filename != null && !"".equals(filename)) {
        				Playlist playlist = loadPlaylist(filename, maxAge);
	        			// Any of three cancel marks (the flag, the loader, or an expander left
	        			// from earlier) turns the result into CANCELLED_LOADING, even when a
	        			// playlist was read.
	        			if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
		        			if (playlist != null) {
		        				Intent broadcastIntent = new Intent();
		        				broadcastIntent.setAction(Audioplayer_1619191329_070c72a10e_PlaylistManager.PLAYLIST_LOADED);
		        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// The current playlist is replaced only on success, so a failed
			        			// load keeps the previous one.
			        			Audioplayer_1619191329_070c72a10e_PlaylistManager.setCurrentPlaylist(playlist);
		    					broadcastIntent.putExtra(Audioplayer_1619191329_070c72a10e_PlaylistManager.EXTRA_FILENAME, filename);
		    					broadcastIntent.putExtra(Audioplayer_1619191329_070c72a10e_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		    					broadcastManager.sendBroadcast(broadcastIntent);
		        			} else {
			        			Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audioplayer_1619191329_070c72a10e_PlaylistManager.PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// EXTRA_STATUS carries whatever loadPlaylist set, such as STALE or
								// NOT_FOUND, so receivers can tell why no playlist arrived; after
								// a loader error it is still LOADING.
								broadcastIntent.putExtra(Audioplayer_1619191329_070c72a10e_PlaylistManager.EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(Audioplayer_1619191329_070c72a10e_PlaylistManager.EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(broadcastIntent);
		        			}
		        		} else {
		        			setStatus(PlaylistStatus.CANCELLED_LOADING);
			        		broadcastError(filename, null);
		        		}
        			} else {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        				broadcastError(filename, null);
        			}
        		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        			setStatus(PlaylistStatus.EXPANDING);
		        	// Expansion works on the static current playlist; when there is none,
		        	// ERROR_EXPANDING is broadcast.
		        	Playlist playlist = getCurrentPlaylist();
		            if (playlist == null) {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, null);
		            } else {
		            	String playlistId = playlist.id;
		            	// Each of the four array resource ids defaults to 0 when absent, and
		            	// Resources.getStringArray throws NotFoundException for an id that does
		            	// not exist, so callers must supply all four.
		            	int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            	int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            	int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            	int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            	String filename = intent.getStringExtra(EXTRA_FILENAME);
		            	// Saving needs the flag and a filename that is not empty; a null filename
		            	// passes this test but then makes savePlaylist report ERROR_SAVING.
		            	boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	        	        Playlist expanded = null;
	        	        if (cancelled) {
	        	        	// The operation was cancelled even before it started.
	        	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	        	broadcastError(null, playlist.id);
	        	        	// Reported once: the checks below are for a cancel that comes while expanding.
	        	        	return;
	        	        } else {
	            	        if (playlist != null) {
	    	        			Resources resources = this.getResources();
	    	        			if (resources != null) {
		        	        		// Kept in the field so a cancel intent or onDestroy can call
		        	        		// cancel on it while addTracks runs.
		        	        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    	        	            if (expander != null) {
	    	    	        			String[] audioFiles = resources.getStringArray(filesResourceId);
	    	    	        			String[] titles = resources.getStringArray(titlesResourceId);
	    	    	        			String[] descriptions = resources.getStringArray(descriptionsResourceId);
	    	    	        			String[] types = resources.getStringArray(typesResourceId);
	    	    	        			// Copy the playback settings from the playlist.
	    	    	        			expander.playOrder = playlist.playOrder;
	    	    	    	        	expander.repeatMode = playlist.repeatMode;
	    	    	            		expander.shuffleMode = playlist.shuffleMode;
	    	    	    	        	expander.continuous = playlist.continuous;
	    	    	    	        	expanded = expander.addTracks(audioFiles, titles, descriptions, types).build();
	    	    	        		}
	    	    	        	}
	    	        	    }
	    	        	}
	        	        // Cancellation is checked before the result, so a playlist built just as a
	        	        // cancel arrived is thrown away and the current playlist stays as it was.
	        	        if (expander != null && expander.isCancelled()) {
	        	        	// The operation was cancelled.
	        	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	        	broadcastError(null, playlistId);
	        	        } else if (expanded != null) {
	        	        	setStatus(PlaylistStatus.EXPANDED);
		        	        // The audio service receives the expanded playlist before it becomes
		        	        // current and before the broadcast goes out.
		        	        AudioService.onPlaylistExpanded(expanded);
		        	        if (expanded != null) {
		        	        	Intent broadcastIntent = new Intent();
		        				broadcastIntent.setAction(Audioplayer_1619191329_070c72a10e_PlaylistManager.PLAYLIST_EXPANDED);
		        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		        				// Set the current playlist to the new, expanded playlist.
		        				Audioplayer_1619191329_070c72a10e_PlaylistManager.setCurrentPlaylist(expanded);
		        				broadcastIntent.putExtra(Audioplayer_1619191329_070c72a10e_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
		        	        	broadcastManager.sendBroadcast(broadcastIntent);
		        	        }
		        	        // Saving runs after the expansion broadcast and moves status from
		        	        // EXPANDED through SAVING to SAVED or ERROR_SAVING, each with its own
		        	        // broadcast.
		        	        if (save) {
	        	        		savePlaylist(expanded, filename);
	        	        	}
		        		} else {
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
		        		}
		            }
	            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        			setStatus(PlaylistStatus.SAVING);
        			Playlist playlist = getCurrentPlaylist();
        			final String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// Saves the static current playlist; a null playlist or an empty filename ends
        			// in ERROR_SAVING.
        			savePlaylist(playlist, filename);
            	} else if (ACTION_CANCEL_OPERATION.equals(action)) {
            		// Do nothing; cancelling is handled in onStartCommand().
            	}
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so a cancel takes effect here at once instead of waiting in the queue.
			if (ACTION_CANCEL_OPERATION.equals(action)) {
				cancelled = true;
				// Ask the IO operations to terminate, then stop the service.
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id ends the service even with intents still queued;
				// onDestroy then repeats the cancel requests on the loader and expander.
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, where the cancel action does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	// Stored in the field before loading starts so a cancel can reach this loader.
    	playlistFile = new Playlist.PlaylistLoader();
    	if (playlistFile != null) {
    		try {
        		// The time is taken before load runs, so age is measured from when the request
        		// began.
        		final long now = System.currentTimeMillis();
    			playlistFile.load(this, filename);
    			// A cancelled or failed load returns null and leaves status unchanged, still
    			// LOADING.
    			if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
	            	// For example, maxAge 86400000 and a timestamp 90000000 ms before now give age
	            	// 90000000, which is greater than maxAge, so status becomes STALE and null is
	            	// returned.
	            	long age = now - playlistFile.timestamp;
	            	// A positive max age rejects playlists that are too old or dated in the future.
	            	if (maxAge > 0 && (age < 0 || age > maxAge)) {
	            		setStatus(PlaylistStatus.STALE);
	            	} else {
		            	playlist = playlistFile.read(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		// Hand the playlist to the audio service from the worker thread.
		            	AudioService.onPlaylistLoaded(playlist);
    				}
	        	}
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is caught before its superclass IOException, so a missing
            	// file is reported as NOT_FOUND and not as ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		// Status is set to SAVING again because the expand path arrives here with EXPANDED;
    		// onDestroy then leaves this save running.
    		setStatus(PlaylistStatus.SAVING);
	    	// Replaces playlistFile, so a cancel intent that arrives during the save marks this
	    	// saving loader.
	    	playlistFile = new Playlist.PlaylistLoader(playlist);
	    	if (playlistFile != null) {
		    	try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
	    	}
    	}
	}

	/**
	 * Updates both copies: the field used by this instance's broadcasts and by onDestroy, and the
	 * preferences read by the static status queries.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
		writeStatus(STATUS, status);
	}

    private void writeStatus(String name, PlaylistStatus status) {
		// commit writes synchronously, so the status is stored before any broadcast that follows.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
    }

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1619191329_070c72a10e_PlaylistManager.PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1619191329_070c72a10e_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so setStatus must be called before this; filename
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1619191329_070c72a10e_PlaylistManager.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1619191329_070c72a10e_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audioplayer_1619191329_070c72a10e_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audioplayer_1619191329_070c72a10e_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Called by the load and expand paths to publish their results.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1619191329_070c72a10e_PlaylistManager.currentPlaylist = playlist;
	}

}
