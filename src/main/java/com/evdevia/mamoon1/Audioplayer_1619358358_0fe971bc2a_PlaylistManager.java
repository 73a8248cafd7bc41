/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as local broadcasts. Each step's PlaylistStatus is kept both in a field
 * and in private shared preferences, so the static helpers can read it without a running instance.
 * Loading reads a file through Playlist.PlaylistLoader and checks its age. Expanding appends
 * tracks from four string-array resources to the static current playlist through
 * Playlist.PlaylistExpander, and can save the result. A cancel is acted on in onStartCommand on
 * the main thread, setting flags that the worker checks after each step.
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

public class Audioplayer_1619358358_0fe971bc2a_PlaylistManager extends IntentService {
    /**
     * Shared start of every action and broadcast name; extras use the shorter extraPrefix instead,
     * so a receiver must match each kind with its own prefix.
     */
    private static final String prefix = "com.evdevia.mamoon1.Audioplayer_1619358358_0fe971bc2a.PlaylistManager.";

    public static String getPrefix() {
        return prefix;
    }

    private static final String extraPrefix = "com.evdevia.mamoon1.PlaylistManager.";
    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.evdevia.mamoon1.Audioplayer_1619358358_0fe971bc2a.PlaylistManager";
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Request actions: onStartCommand reacts to CANCEL, and onHandleIntent dispatches LOAD, EXPAND
     * and SAVE.
     */
    private static final String ACTION_LOAD = prefix + "action.LOAD";
    private static final String ACTION_EXPAND = prefix + "action.EXPAND";
    private static final String ACTION_SAVE = prefix + "action.SAVE";
    private static final String ACTION_CANCEL = prefix + "action.CANCEL";
    /**
     * Keys for the request extras, which also serve as keys for the extras of the outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once true it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; its name goes into EXTRA_STATUS of error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Most recently created loader and expander, kept in fields so that a cancel or onDestroy can
     * reach work that is still running.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so one instance serves every service instance and any caller of the static
     * accessors; loads, expands and setCurrentPlaylist all replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast method relies on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1619358358_0fe971bc2a_PlaylistManager() {
        super("Audioplayer_1619358358_0fe971bc2a_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(
                        ACTION_LOAD,
                        null,
                        context,
                        Audioplayer_1619358358_0fe971bc2a_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // load even if the file is very old
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1619358358_0fe971bc2a_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read preferences on every call, so they reflect the last setStatus even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is never interrupted here; a load or save found running while the status is
        // anything else is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Without EXTRA_MAX_AGE_MILLISECS the age limit is one day; createLoadIntent passes 0,
            // which turns the limit off.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age_milli_secs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename is reported at once as ERROR_LOADING, with no loader
                // created.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_milli_secs);

                    // loading or expanding was cancelled in the meantime
                    if (cancelled || ((store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        // A cancel seen through any of the three flags overrides the result, so a
                        // playlist read before the cancel is neither broadcast nor made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result can follow STALE, NOT_FOUND or ERROR_LOADING, or a loader
                        // error without an exception, which leaves the status at LOADING; the
                        // broadcast carries that status.
                        if (playlist != null) {
                            broadcastLoadedPlaylist(playlist, filename);
                        } else {
                            broadcastNotLoadedPlaylist(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion needs a current playlist; without one it ends with ERROR_EXPANDING and
                // no filename or id.
                final Playlist old = getCurrentPlaylist();
                if (old != null) {
                    // The id is taken now so the broadcasts below can name the playlist.
                    final String id = old.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test; savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started is reported once, here, and
                    // the method returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old.id);
                        // Reported once: the checks below are for a cancel that comes while expanding.
                        return;
                    } else if (old != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the old playlist's id, name, root and track
                            // arrays, and addTracks appends the four resource arrays to them.
                            expander = new Playlist.PlaylistExpander(old.id, old.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.root = old.root;
                                expander.files = old.files;
                                expander.titles = old.titles;
                                expander.descriptions = old.descriptions;
                                expander.types = old.types;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel check comes before the success check, so an expansion cancelled
                    // midway is never published even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // AudioService is told first; broadcastExpandedPlaylist then sets the
                        // current playlist, and only after that is the optional save done.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist. The broadcast then makes it
                        // current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpandedPlaylist(playlist);

                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action) ){
                // already handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // cancel is handled here at once, not queued behind the running work
            if (ACTION_CANCEL.equals(action)) {
                // Sets all three cancel signals, then calls stopSelf so the service ends once the
                // running work returns.
                cancelled = true;

                // interrupt background loading
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // kill the service
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, which reaches onHandleIntent and does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, missing, unreadable or the load was cancelled; each
     * case sets its own status. Example: now 100000, timestamp 40000 gives an age of 60000,
     * within one day, so it is read. A negative age, from a file time in the future, counts as
     * stale unless the limit is off.
     */
    private Playlist loadPlaylist(String filename, final long max_age_milli_secs) {
        Playlist playlist = null;

        // A new loader for each load replaces the field, so a cancel reaches the current load.
        store = new Playlist.PlaylistLoader();
        if (store == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the time spent reading does not count toward
            // the file's age.
            final long now = System.currentTimeMillis();
            store.load(this, filename);

            if (!store.hasError() && !store.isCancelled()) {
                final long age_in_milli_secs = now - store.timestamp;

                // With a limit of 0, as createLoadIntent passes, any timestamp passes, including
                // one in the future.
                if (max_age_milli_secs <= 0L || (age_in_milli_secs >= 0 && age_in_milli_secs <= max_age_milli_secs)) {
                    playlist = store.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for a
                    // cancel.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // file is likely out of date, so ignore it
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Every call ends with exactly one broadcast, either SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Sets SAVING again because the expand path reaches this method with status EXPANDED;
        // while the status is SAVING, onDestroy leaves the store alone.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field with a loader built around the playlist, so a cancel now targets the
        // save.
        store = new Playlist.PlaylistLoader(playlist);
        if (store != null) {
            try {
                store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sent only after a save that threw no IOException.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * A null playlist sends nothing; otherwise the playlist is made current before sending, so
     * receivers can fetch it with getCurrentPlaylist.
     */
    private void broadcastLoadedPlaylist(final Playlist playlist, final String filename) {
        if (playlist == null) {
            return;
        }

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Receivers learn why nothing loaded from the status name carried with the filename.
     */
    private void broadcastNotLoadedPlaylist(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Like the loaded broadcast, it makes the playlist current first and carries only its id.
     */
    private void broadcastExpandedPlaylist(final Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status name is always included; the filename and id only when they are not null.
     */
    private void broadcastError(final String filename, final String id) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
