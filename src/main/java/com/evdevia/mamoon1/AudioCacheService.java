/*
 * Keeps one current AudioCacheMap of downloaded audio items, tied to the cache file named by
 * currentFile, and hands the slow work to other services: FileDownloader fetches, AudioCacheLoader
 * and AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads in a
 * cache file that is not current. Their results come back as local broadcasts, which four inner
 * receivers turn into item state changes and AudioCache broadcasts of their own. Each download
 * handed on raises activeDownloads and puts the service in the foreground; each finish, cancel or
 * error lowers it. At zero, a save runs if a change came after the last save, and the notification
 * is removed. A static registry maps file names to maps so a switch can reuse a map.
 */
package com.evdevia.mamoon1;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public item methods through LocalBinder. Other components start it with
 * AudioCache action intents. Both paths act on the same cacheMap field, which onDestroy sets to
 * null, so every accessor checks it first.
 */
public class AudioCacheService extends Service implements CacheControl
{
	/**
	 * Name of the cache file that cacheMap belongs to. Empty means no file is chosen yet, and then
	 * loader results are applied and switchToFile merges the current entries into the first file
	 * chosen.
	 */
	private String currentFile = "";
	/**
	 * Static, so it is shared by every instance and outlives onDestroy. It stays null until the
	 * first registerCache, which is why findCache tests for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Stamped by statusListener and by each applied load; compared with lastSaveTime in
	 * hasChangedSinceSave.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only on a SAVED outcome, so a cancelled or failed save leaves the cache counted as
	 * changed.
	 */
	private long lastSaveTime;
	/**
	 * Read after every save outcome; if not empty, that file is loaded then.
	 */
	private String queuedFile = "";
	/**
	 * Name whose save is in flight. startSave skips a second request for the same name, and saver
	 * broadcasts for any other name are ignored.
	 */
	private String savingFile;
	/**
	 * Name whose plain load is in flight. loadCache skips a repeat of it, and loader cancel,
	 * not-found and error broadcasts act only when they name it.
	 */
	private String loadingFile;
	/**
	 * Count of showForeground calls not yet matched by a finish, cancel or error. Every decrement
	 * clamps it at 0, so an outcome for a download not started here cannot drive it negative.
	 */
	private int activeDownloads;
	/**
	 * Keys handed to the downloader or reported as downloading. It is set back to null whenever
	 * its last key is removed, so every reader checks for null.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Capacity passed to every AudioCacheMap created here.
	 */
	static int defaultCapacity()
	{
		return 1024;
	}

	/**
	 * A download event counts as pertinent when its AUDIO_CACHE_FILENAME equals currentFile.
	 * Otherwise most branches still act if the current map already holds the key, as it would
	 * after the map was merged or reloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			String from_uri;
			final String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
			boolean pertinent = (filename != null) && filename.equals(currentFile);

			// DOWNLOADING is tested in its own if, ahead of the DOWNLOADED chain. An action equals
			// only one string, so exactly one branch runs.
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (pertinent || cacheMap.hasItem(from_uri)))
				{
					cacheMap.setState(from_uri, CacheItem.ItemState.DOWNLOADING);
					String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
					// Marking the key pending makes the later outcome treat it as a foreground
					// download and lower activeDownloads, even if the download was not started
					// through startDownload.
					addPending(from_uri);
					broadcastDownloading(from_uri, path);
				}
			}

			if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (pertinent || cacheMap.hasItem(from_uri))
					{
						String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
						cacheMap.setCached(from_uri, true);
						cacheMap.setState(from_uri, CacheItem.ItemState.DOWNLOADED);
						// The play request travels with the download. A PendingIntent that was
						// cancelled in the meantime is dropped silently.
						if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false))
						{
							PendingIntent pi = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
							if (pi != null) try
							{
								pi.send();
							}
							catch (PendingIntent.CanceledException cx)
							{
							}
						}
						// Decided before the key leaves pendingDownloads, since isPending would
						// then be false.
						final boolean foreground = pertinent || isPending(from_uri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from_uri, path);
						// Only downloads counted by showForeground lower the count. For example,
						// with two downloads started the count is 2. The first finish leaves 1 and
						// the notification stays. The second reaches 0, so a save runs if needed
						// and stopForeground(true) removes the notification.
						if (foreground)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This runs whether or not the current map held the key, so a key found in
					// both maps is updated here and also forwarded.
					if (!pertinent)
					{
						// the download belongs to another cache file: let the updater record it there
						final String to_path = intent.getStringExtra("com.example.player.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && from_uri != null && !from_uri.isEmpty() && to_path != null && !to_path.isEmpty())
						{
							// The updater gets every extra of the original broadcast, then the
							// file name, key and path under the names it reads.
							Intent downloadedIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								downloadedIntent.putExtras(intent.getExtras());
							}
							downloadedIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
							downloadedIntent.putExtra("com.example.player.extra.KEY", from_uri);
							downloadedIntent.putExtra("com.example.player.extra.PATH", to_path);
							ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
						}
					}
				}
			}
			else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (pertinent || cacheMap.hasItem(from_uri)))
				{
					// Both byte counts default to 0 when missing. The (int) casts keep only the
					// low 32 bits, so sizes of 2 GiB or more wrap.
					final long progress_bytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
					final long total_bytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
					// Only the last path segment is shown, e.g. "song.mp3".
					String text = (path != null) ? fileNameOf(path) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(text)
							.setProgress((int) total_bytes, (int) progress_bytes, false)
							.build();
					// Uses the same id that startForeground was given, so this replaces the
					// foreground notification rather than adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (pertinent || cacheMap.hasItem(from_uri)))
				{
					// A cancel sends no AudioCache event of its own; listeners learn of it through
					// the status change.
					cacheMap.setState(from_uri, CacheItem.ItemState.CANCELLED);
					final boolean foreground = pertinent || isPending(from_uri);
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
	
					if (foreground)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action))
			{
				from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (pertinent || cacheMap.hasItem(from_uri)))
				{
					// When a message is present, listeners get it with the item key. Without one,
					// broadcastError sends an empty FILE, so the error cannot be tied to the item.
					cacheMap.setState(from_uri, CacheItem.ItemState.ERROR);
					String msg = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The message and the item key go under the extras that broadcastErrorMessage uses.
						errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", msg);
						errorIntent.putExtra("com.example.player.extra.FILE", from_uri);
						localBroadcast.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
					final boolean foreground = pertinent || isPending(from_uri);
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(from_uri);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					if (foreground)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * All three outcomes apply only to the save named by savingFile. Each clears it and then
	 * starts any queued load, so a queued file waits for the save to end whichever way it ends.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String saved = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (saved != null && saved.equals(savingFile))
				{
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(saved);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String saved = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (saved != null && saved.equals(savingFile))
				{
					broadcastCancelled(saved);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. Plain loads come from loadCache and are tracked by loadingFile.
	 * Merge-and-delete loads come from requestLoad and carry MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String loaded = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (loaded != null && loaded.length() > 0)
				{
					// A merge load folds the current entries into the map registered under the
					// loaded name. That map then becomes current under currentFile's name, and the
					// loaded file is deleted, flagged as not found and removed from the registry.
					if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false))
					{
						boolean success = false;
						// A merge result for the file that is already current is skipped.
						if (loaded.length() > 0 && !loaded.equals(currentFile))
						{
							AudioCacheMap map = findCache(loaded);
							if (map != null)
							{
								map.removeListener = deleteListener;
								map.statusListener = statusListener;
								if (map != cacheMap && cacheMap != null)
								{
									map.mergeFrom(cacheMap);
								}
								cacheMap = map;
								// When no file is current, currentFile is empty and registerCache
								// ignores the call, so the map is kept only in cacheMap.
								registerCache(currentFile, cacheMap);
								final File file = getFileStreamPath(loaded);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									// The deletion runs asynchronously, and its result is not
									// waited for.
									new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										public void onDeleted(boolean result)
										{
											// the outcome of removing the merged file is not reported
										}
									}).execute(new String[]{path});
								}
								// The flag makes requestLoad skip this name from now on, even if
								// deleting the file fails.
								markNotFound(AudioCacheService.this, loaded);
								if (loaded.length() > 0 && cacheMaps != null)
								{
									// Runs after the map is registered under currentFile, so the
									// map stays reachable only under the current name.
									cacheMaps.remove(loaded);
								}
								success = true;
							}
						}
						// If no map was registered under the loaded name, nothing is broadcast,
						// not even an error.
						if (success)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loaded);
						}
					}
					else
					{
						// A plain load is applied if the file is still current, or if no file is
						// current yet. A result for a file switched away from is dropped.
						if (currentFile.length() == 0 || loaded.equals(currentFile))
						{
							// With mergeInto true, entries in the current map are merged into the
							// map registered under this name before it becomes current. If no map
							// is registered, a fresh one takes them and another load is started.
							switchCache(loaded, true);
							// Traced through switchCache: loadingFile still names this file when
							// the result arrives, so if no map is registered, the loadCache call
							// inside switchCache is skipped by its own guard. loadingFile is
							// cleared only afterwards.
							if (loaded.equals(queuedFile))
							{
								queuedFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loaded);
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String loaded = intent.getStringExtra("com.example.player.extra.FILENAME");
				// A missing file in a merge load only sets the flag, so requestLoad stops asking
				// for it. A plain load reports an error only if it is still the one in flight.
				if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, loaded);
				}
				else
				{
					if (loaded != null && loaded.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String loaded = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (loaded != null && loaded.equals(loadingFile))
				{
					broadcastCancelled(loaded);
					loadingFile = "";
				}
			}
			else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String loaded = intent.getStringExtra("com.example.player.extra.FILENAME");
				// Errors from merge loads are dropped, and the name is not flagged, so a later
				// requestLoad tries again.
				if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false))
				{
					if (loaded != null && loaded.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * An empty or null name is ignored, and a null map removes the entry. The ConcurrentHashMap is
	 * created lazily on first use.
	 */
	public static void registerCache(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(filename, map);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name and when nothing was ever registered.
	 */
	public static AudioCacheMap findCache(String filename)
	{
		return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}

	/**
	 * Receives outcomes from AudioCacheUpdater, which records downloads for cache files that are
	 * not current. Only keys still pending lower activeDownloads; a SAVED for any other key is
	 * still re-broadcast as DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.player.extra.KEY");
				if (key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra("com.example.player.extra.PATH");
					if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false))
					{
						PendingIntent pi = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
						if (pi != null) try
						{
							pi.send();
						}
						catch (PendingIntent.CanceledException cx)
						{
						}
					}
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.player.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.example.player.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Static because it takes an explicit Context. The flag persists in private preferences under
	 * "notfound_" plus the file name, and apply() writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
			if (editor != null)
			{
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Each call must be matched by exactly one decrement from a receiver, or the notification
	 * stays until some other download ends.
	 */
	private void showForeground(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Created once and reused. setContentText and setProgress change this shared builder, so
	 * values set for one build carry into later builds unless set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;
		}
		return notificationBuilder;
	}

	/**
	 * Cuts after the last '/', e.g. "/data/cache/a.mp3" gives "a.mp3". A backslash is looked for
	 * only when there is no slash, a path with neither is returned whole, and null gives "".
	 */
	private static String fileNameOf(String path)
	{
		String filename = "";
		if (path != null)
		{
			int lastSep = path.lastIndexOf('/');
			if (lastSep < 0)
			{
				lastSep = path.lastIndexOf('\\');
			}
			filename = (lastSep >= 0) ? path.substring(lastSep + 1) : path;
		}
		return filename;
	}

	/**
	 * The map is registered under the file name before the saver starts. A save for a different
	 * name while one is in flight replaces savingFile, so the earlier save's outcome is then
	 * ignored.
	 */
	private void startSave(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCache(filename, map);
			intent.putExtra("com.example.player.extra.FILENAME", filename);
			savingFile = filename;
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	private void switchCache(String filename, boolean mergeInto)
	{
		// Reuses the map registered under this name if there is one. Otherwise a fresh map, holding
		// the current entries when mergeInto is true, is made current, registered at once, and
		// loaded. currentFile changes in either case.
		AudioCacheMap map = findCache(filename);
		if (map == null)
		{
			AudioCacheMap fresh = new AudioCacheMap(defaultCapacity(), deleteListener);
			if (mergeInto && cacheMap != null)
			{
				fresh.mergeFrom(cacheMap);
			}
			cacheMap = fresh;
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			loadCache(filename);
		}
		else
		{
			map.removeListener = deleteListener;
			map.statusListener = statusListener;
			if (mergeInto && cacheMap != null && map != cacheMap)
			{
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = filename;
	}

	/**
	 * loadingFile is set before the loader starts, so a second request for the same file before
	 * its result arrives is dropped.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.example.player.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);

			if (filename.equals(queuedFile))
			{
				queuedFile = "";
			}
		}
	}

	/**
	 * With no current file, startSave gets an empty name and does nothing.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			startSave(currentFile, cacheMap);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder is made for every bind. Returning true from onUnbind makes the system call
		// onRebind for later binds.
		return new LocalBinder<AudioCacheService> (AudioCacheService.this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on. The "audio_cache" id must match the
		// one getNotificationBuilder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already made a map, so this replaces it only if it was set to
		// null or to the shared EMPTY map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
		}
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only if it is not already, and the matching in-flight name
		// is reset, so onCreate never registers the same receiver twice.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcast.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcast.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcast.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcast.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start intent must carry an action, since equals is called on it directly.
		final String action = intent.getAction();
		if (action.equals("com.example.player.AudioCache.action.START"))
		{
			// starting the service is all this action does
		}
		else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			// With no name given, the current file is used. If both are empty, startSave ignores
			// the request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED, nothing is saved unless a change was stamped after the last
			// successful save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave())
			{
				saveCacheFile(filename);
			}
		}
		else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				filename = currentFile;
			}
			loadCache(filename);
		}
		else if (action.equals("com.example.player.AudioCache.action.SET_ITEM"))
		{
			// not handled
		}
		else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD"))
		{
			String from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
			// OVERWRITE becomes the force argument, which only skips the already-cached check.
			boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
			startDownload(from_uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.example.player.AudioCache.action.DELETE"))
		{
			String from_uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
			deleteItem(from_uri);
		}

		// The service is not restarted after the process is killed, so any download counts and
		// in-flight names are lost with it.
		return START_NOT_STICKY;
	}

	/**
	 * The receivers go first, so the final save's outcome is never seen by this instance. The map
	 * may stay in the static registry, so its listeners are cleared to stop it calling back into
	 * this destroyed instance.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.removeListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Both are millisecond timestamps, and the test is strict. For example, a change at 1000 with
	 * a save at 1200 gives false, and a new change at 1300 gives true.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	private void saveCacheFile(String filename)
	{
		startSave(filename, cacheMap);
	}

	/**
	 * This setter and the three after it do nothing after onDestroy, when cacheMap is null.
	 */
	public final void setItemState(String from_uri, CacheItem.ItemState state)
	{
		if (cacheMap != null)
		{
			cacheMap.setState(from_uri, state);
		}
	}

	public final void setItemKeep(String from_uri, boolean keep)
	{
		if (cacheMap != null)
		{
			cacheMap.setCached(from_uri, keep);
		}
	}

	public final void setItemProgress(String from_uri, int percent_complete)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(from_uri, percent_complete);
		}
	}

	public final void setItemProgressState(String from_uri, int percent_complete, CacheItem.ItemState state)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgressAndState(from_uri, percent_complete, state);
		}
	}

	final boolean isPending(String from_uri)
	{
		return (pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri));
	}

	public final boolean download(String from_uri)
	{
		return startDownload(from_uri, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, when a cached copy's file still exists (state
	 * READY, ALREADY_IN_CACHE broadcast), or when the download is handed on. It returns false when
	 * offline, for an empty key, or with no map.
	 */
	public final boolean startDownload(String from_uri, boolean force, boolean autoplay, PendingIntent autoplay_intent)
	{
		if (isPending(from_uri))
		{
			return true;
		}
		if (cacheMap != null && from_uri != null && from_uri.length() > 0)
		{
			if (!force && cacheMap.isCached(from_uri))
			{
				String path = cacheMap.getFilePath(from_uri);
				File file = new File(path);
				if (file.exists())
				{
					cacheMap.setState(from_uri, CacheItem.ItemState.READY);
					broadcastAlreadyInCache(from_uri, path);
					return true;
				}
			}
			if (NetworkUtils.isOnline())
			{
				// The item is queued and given a fresh path before the request is built, so
				// TO_PATH is read back from the map after setPath.
				cacheMap.setState(from_uri, CacheItem.ItemState.QUEUED);
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();

				String temp = cacheMap.createPath(from_uri);
				cacheMap.setPath(from_uri, temp);

				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("com.example.player.extra.FROM_URI", from_uri);
				intent.putExtra("com.example.player.extra.TO_PATH", cacheMap.getFilePath(from_uri));
				intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
				// Lets the receiver tell whether the result belongs to the file that is current
				// when it arrives.
				intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplay_intent != null) {
					intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplay_intent);
				}
				// The downloader is always told not to overwrite, whatever force was.
				intent.putExtra("com.example.player.extra.OVERWRITE", false);
				ArrayList<String> bad_types = new ArrayList<String> ();
				bad_types.add("text/html");
				intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", bad_types);
				// Foreground starts, and activeDownloads rises, only for a download handed on.
				showForeground(getNotificationBuilder().setContentText("").build());
				startService(intent);

				// Added after the service starts, so an outcome that arrives before this line
				// would not find the key pending.
				addPending(from_uri);

				return true;
			}
		}
		return false;
	}

	/**
	 * Only queued or downloading items are cancelled. Their state changes later, when the
	 * downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String from_uri)
	{
		if (cacheMap != null && from_uri != null && from_uri.length() > 0)
		{
			CacheItem.ItemState state = cacheMap.getState(from_uri);
			if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING)
			{
				Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.example.player.extra.FROM_URI", from_uri);
				intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Requires the network to be online and the item to be cached. It returns true for a cached
	 * item even when its path is empty and nothing changes. A missing file is reset at once with
	 * no DELETED broadcast; an existing one is deleted asynchronously.
	 */
	public final boolean deleteItem(final String from_uri)
	{
		if (cacheMap != null && from_uri != null && from_uri.length() > 0 && NetworkUtils.isOnline())
		{
			if (cacheMap.isCached(from_uri))
			{
				final String path = cacheMap.getFilePath(from_uri);
				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						new FileDeleter(new FileDeleter.DeleteCallback()
						{
							@Override
							public void onDeleted(boolean result)
							{
								if (result)
								{
									// cacheMap is read when the callback runs, not when deletion
									// began, so it acts on whichever map is current then.
									cacheMap.setCached(from_uri, false);
									cacheMap.setState(from_uri, CacheItem.ItemState.READY);
									broadcastDeleted(from_uri, path);
								}
								else
								{
									broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(new String[]{path});
					}
					else
					{
						cacheMap.setCached(from_uri, false);
						cacheMap.setState(from_uri, CacheItem.ItemState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final CacheItem getItem(String from_uri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(from_uri);
		}
		// Callers get an empty item rather than null when there is no map.
		return CacheItem.empty();
	}

	public final boolean hasItem(String from_uri)
	{
		return cacheMap != null && cacheMap.hasItem(from_uri);
	}

	public final boolean isCached(String from_uri)
	{
		return cacheMap != null && cacheMap.isCached(from_uri);
	}

	public final String getFilePath(String from_uri)
	{
		String path = "";
		if (cacheMap != null)
		{
			path = cacheMap.getFilePath(from_uri);
		}
		return path;
	}

	public final String getTempPath(String from_uri)
	{
		String path = "";
		if (cacheMap != null)
		{
			path = cacheMap.getTempPath(from_uri);
		}
		return path;
	}

	public final String getCacheDirectory()
	{
		String path = "";
		if (cacheMap != null)
		{
			path = cacheMap.getDirectory();
		}
		return path;
	}

	/**
	 * filename must not be null. With no current file, the current entries are merged into the new
	 * one. Otherwise the current map is registered and saved under its old name first, and the
	 * switch does not merge. With no map at all, it goes straight to switchCache without merging.
	 */
	public final void switchToFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (filename.equals(currentFile))
					return;
				if (currentFile == null || currentFile.length() <= 0)
				{
					switchCache(filename, true);
					return;
				}
				else
				{
					registerCache(currentFile, cacheMap);
					saveCacheFile(currentFile);
				}
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Starts a merge-and-delete load unless the name is flagged as not found or is already
	 * current. The load is not tracked by loadingFile, so repeated calls each start one.
	 */
	public final void requestLoad(String filename)
	{
		if (filename.length() > 0)
		{
			boolean notFound = false;
			if (filename.length() > 0)
			{
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFile))
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.example.player.extra.FILENAME", filename);
				intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * The set is created on first use, and adding a key twice has no effect.
	 */
	private void addPending(String from_uri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new android.support.v4.util.ArraySet<String> ();
		}
		pendingDownloads.add(from_uri);
	}

	private void broadcastDownloading(String from_uri, String to_path)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FROM_URI", from_uri);
		intent.putExtra("com.example.player.extra.TO_PATH", to_path);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from_uri, String to_path)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FROM_URI", from_uri);
		intent.putExtra("com.example.player.extra.TO_PATH", to_path);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * FILE is empty, so receivers cannot tie this error to any item.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FILE", "");
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Uses the same action as broadcastError but carries the message and the item key.
	 */
	final void broadcastErrorMessage(String file, String msg)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.example.player.extra.FILE", file);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Attached as removeListener to every map made current here. It reports whether the file of a
	 * removed entry was deleted.
	 */
	private AudioCacheMap.RemoveListener deleteListener = new AudioCacheMap.RemoveListener()
	{
		@Override
		public void onRemoved(String key, String path, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after deleteListener on purpose: field initializers run in text order, so
	 * deleteListener is already assigned here. Moving this line above it would pass null.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

	/**
	 * Uses the same FROM_URI and TO_PATH extras as the download events.
	 */
	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FROM_URI", key);
		intent.putExtra("com.example.player.extra.TO_PATH", path);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String from_uri, String to_path)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FROM_URI", from_uri);
		intent.putExtra("com.example.player.extra.TO_PATH", to_path);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Every status change stamps lastChangeTime, which makes the next saveIfChanged write the
	 * cache. It is then broadcast and passed to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String from_uri, CacheItem.ItemState state)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(from_uri, state);
			if (listener != null)
			{
				listener.onStatusChanged(from_uri, state);
			}
		}
	};

	private void broadcastStatusChange(String from_uri, CacheItem.ItemState state)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum name, so receivers can turn it back with
		// ItemState.valueOf.
		intent.putExtra("com.example.player.extra.STATUS", state.name());
		intent.putExtra("com.example.player.extra.FILE", from_uri);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Assigned in onCreate; every broadcast helper needs onCreate to have run first.
	 */
	LocalBroadcastManager localBroadcast;

	private StatusListener listener;
}
