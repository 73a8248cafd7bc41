/*
 * Runs playlist work on a single background worker: loading a playlist file, expanding the loaded
 * playlist with tracks taken from resource string arrays, and saving a playlist to a file.
 * Requests arrive as intents carrying the ACTION_ and EXTRA_ strings below, and onHandleIntent
 * handles them one at a time, reporting each outcome through local broadcasts. The current
 * playlist lives in a static field that a load sets and an expand reads and replaces, and that a
 * save writes out. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, which the static status queries read. Cancel intents are acted on in onStartCommand
 * before queuing, so they can flag a loader or expander that is already running.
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

public class Audioplayer_1619192689_bfc27dc133_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate and used by every broadcast, so broadcasts only work once onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; its name is copied into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand; it is checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can reach the
	 * loader or expander the worker is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives any one service instance between intents.
	 */
	static private Playlist loadedPlaylist;

	private static final String ACTION_PLAYLIST_LOAD = "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_CANCEL = "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_FILENAME = "com.evdevia.mamoon1.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE = "com.evdevia.mamoon1.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.evdevia.mamoon1.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.evdevia.mamoon1.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.evdevia.mamoon1.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.evdevia.mamoon1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.evdevia.mamoon1.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = "com.evdevia.mamoon1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_LOADER_STATUS = "com.evdevia.mamoon1.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager";

	private static final String PREFS_STATUS_LABEL = "STATUS";

	/**
	 * Every ACTION_ constant above begins with this prefix, so receivers can match on it.
	 */
	static public String getActionPrefix() {
		return "com.evdevia.mamoon1.Audioplayer_1619192689_bfc27dc133.PlaylistManager" + '.';
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check, since loadPlaylist only rejects files when
	 * maxAge is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audioplayer_1619192689_bfc27dc133_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0L);
		return i;
	}

	public Audioplayer_1619192689_bfc27dc133_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audioplayer_1619192689_bfc27dc133_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
				// createLoadIntent always sets 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after loading returns, and it wins even when a
					// playlist was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(ACTION_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful,
								// uncancelled load.
								loadedPlaylist = playlist;
								localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							// Tracing loadPlaylist, status here is STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported an error
							// without throwing.
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_PLAYLIST_LOADER_STATUS, status.name());
							localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist;
				// The id is captured before expansion so later error broadcasts can name the
				// playlist.
				String playlistId = playlist == null ? null : playlist.id;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

					// A null filename passes this test, so the save is attempted and savePlaylist
					// then reports ERROR_SAVING.
					final boolean needToSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						// Reported once: the checks below are for a cancel that comes while expanding.
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the loaded playlist's id and name, and the
							// lines below copy its remaining metadata, so only the track list
							// comes from the resources.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.creator = playlist.creator;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.info = playlist.info;
								playlistExpander.image = playlist.image;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// A cancel that arrives while expanding wins over a playlist that was still
					// built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out and before the shared
						// playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}

						// Saving happens after the expanded broadcast, so receivers see EXPANDED
						// before any SAVED or save error.
						if (needToSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Saves whatever playlist was last loaded or expanded.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled right away instead of being queued behind running work
		if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
			// These run on the main thread while the worker may be mid-load or mid-expansion,
			// which is why the fields are volatile.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Asks the system to destroy the service, which leads to onDestroy below.
			stopSelf();
		}
		// The cancel intent is still queued to the worker, where its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && playlistExpander.isRunning()) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * These queries read the persisted status rather than the field, so any component can call
	 * them with its own context, and they return the last status written even after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the field and the preferences together, so the broadcasts and the static queries
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS_LABEL, status);
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_LABEL)) {
			// Only a stored value is parsed; with no stored status the result stays UNKNOWN.
			s = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_LABEL, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	private void saveStatus(String label, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(label, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null whenever the playlist is cancelled, reports an error, is stale or cannot be
	 * read. Each failure except a reported error sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// Example: with maxAge 86,400,000 and a timestamp two days back, age is
					// 172,800,000, which exceeds maxAge, so status becomes STALE and null is
					// returned.
					long age = now - playlistLoader.timestamp;
					// A positive maxAge rejects files older than it (or dated in the future)
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to get
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets a cancel reach the saving loader as well.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Tells receivers which file was written.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Carries the current status name, so the status must be set before calling. The filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_PLAYLIST_LOADER_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
}
