/*
 * Checks AudioCacheService's bound calls and its action intents under Robolectric: item state,
 * progress and keep flags, status broadcasts, deletion, least-recently-used eviction, and saving,
 * loading and switching between named cache files. The receiver records every STATUS_CHANGE,
 * DELETED, SAVED, LOADED and ERROR broadcast in got, and last finds the newest of one kind. Maps
 * reach the service either through registerCache followed by switchToFile or as files written by
 * AudioCacheSaver, and Host delivers the intents the service starts.
 */
package com.evdevia.mamoon1;

import static com.evdevia.mamoon1.CacheItem.ItemState.DOWNLOADED;
import static com.evdevia.mamoon1.CacheItem.ItemState.DOWNLOADING;
import static com.evdevia.mamoon1.CacheItem.ItemState.QUEUED;
import static com.evdevia.mamoon1.CacheItem.ItemState.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * U, V and W are only used as keys; no test fetches them.
	 */
	private static final String EXTRA = "com.example.player.extra.", U = "http://h/u.mp3", V = "http://h/v.mp3", W = "http://h/w.mp3";
	private Application app;
	private final List<Intent> got = new ArrayList<>();
	private final List<ServiceController<AudioCacheService>> bound = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction("com.example.player.AudioCache.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<AudioCacheService> c : bound) {
			c.destroy();
		}
		Host.stopAll();
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bind() {
		ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
		bound.add(c);
		// The service is created and bound but never started.
		return ((LocalBinder<AudioCacheService>) c.get().onBind(new Intent())).getService();
	}

	private Intent cache(String action) {
		return new Intent("com.example.player.AudioCache.action." + action, null, app, AudioCacheService.class);
	}

	/**
	 * Scans all of got so the latest broadcast of the kind wins; null when none came.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent i : got) {
			if (i.getAction().endsWith("." + action)) {
				found = i;
			}
		}
		return found;
	}

	/** A map holding one downloaded item. */
	private static AudioCacheMap map(int capacity, String key, String path, boolean cached) {
		// capacity is the entry limit that the eviction test relies on.
		AudioCacheMap m = new AudioCacheMap(capacity, null);
		m.setPath(key, path);
		m.setCached(key, cached);
		m.setState(key, DOWNLOADED);
		return m;
	}

	private File newFile(String name) throws Exception {
		File f = new File(app.getFilesDir(), name);
		assertTrue(f.createNewFile());
		return f;
	}

	@Test
	public void boundCallsReflectEachOtherAndBroadcastStates() {
		AudioCacheService s = bind();
		assertEquals("", s.getItem(U).path);
		assertFalse(s.hasItem(U));
		s.setItemState(U, QUEUED);
		s.setItemKeep(U, true);
		s.setItemProgress(U, 30);
		// After state, keep and progress are set, the item exists and counts as cached.
		assertTrue(s.hasItem(U) && s.isCached(U));
		assertEquals(30, s.getItem(U).progress);
		s.setItemProgressState(U, 70, DOWNLOADING);
		assertEquals(70, s.getItem(U).progress);
		assertEquals(DOWNLOADING, s.getItem(U).state);
		// Broadcasts arrive through the main looper, so it must run before got is read.
		Host.idleMain();
		// The first broadcast is the QUEUED change, with the address in FILE.
		assertEquals("QUEUED", got.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(U, got.get(0).getStringExtra(EXTRA + "FILE"));
		assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

		String path = new File(s.getCacheDirectory(), "v.mp3").getPath();
		AudioCacheService.registerCache("query-cache", map(9, V, path, true));
		s.switchToFile("query-cache");
		assertEquals(path, s.getFilePath(V));
		// The temp path is the file path plus ".part"; an unknown address gives an empty temp
		// path.
		assertEquals(path + ".part", s.getTempPath(V));
		assertEquals("", s.getTempPath(W));
		assertFalse(s.getCacheDirectory().isEmpty());
	}

	@Test
	public void deleteIntentRemovesTheCachedFile() throws Exception {
		File f = newFile("u.mp3");
		AudioCacheService.registerCache("delete-cache", map(9, U, f.getPath(), true));
		AudioCacheService s = Host.deliver(cache("START"));
		s.switchToFile("delete-cache");
		Host.deliver(cache("DELETE").putExtra(EXTRA + "FROM_URI", U));
		Host.waitFor(() -> last("DELETED") != null);
		assertFalse(f.exists());
		assertFalse(s.isCached(U));
		assertEquals(READY, s.getItem(U).state);
		assertEquals(U, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(f.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void deleteOfAFileAlreadyGoneOrOfAnUnknownUri() {
		AudioCacheService.registerCache("gone-cache", map(9, U, new File(app.getFilesDir(), "gone.mp3").getPath(), true));
		AudioCacheService s = bind();
		s.switchToFile("gone-cache");
		assertTrue(s.deleteItem(U));
		assertFalse(s.deleteItem(V));
		Host.idleMain();
		assertFalse(s.isCached(U) || s.hasItem(V));
		assertEquals(READY, s.getItem(U).state);
		assertEquals(1, got.size());
		assertEquals("READY", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void fullMapDropsLeastRecentlyUsedAndDeletesItsCachedFile() throws Exception {
		File a = newFile("evict-u"), b = newFile("evict-v");
		AudioCacheMap m = map(2, U, a.getPath(), true);
		m.setPath(V, b.getPath());
		AudioCacheService.registerCache("evict-cache", m);
		AudioCacheService s = bind();
		s.switchToFile("evict-cache");
		s.getItem(U);
		s.setItemState(W, QUEUED);
		Host.idleMain();
		assertFalse(s.hasItem(V));
		assertTrue(a.exists() && b.exists());
		assertNull(last("DELETED"));
		s.setItemState("http://h/x.mp3", QUEUED);
		Host.idleMain();
		assertFalse(a.exists() || s.hasItem(U));
		assertEquals(U, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(a.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void savedCacheLoadsIntoAFreshService() {
		AudioCacheService.registerCache("saved-cache", map(9, U, "/x/u.mp3", true));
		AudioCacheService s = Host.deliver(cache("START"));
		s.switchToFile("saved-cache");
		s.setItemProgressState(V, 40, DOWNLOADING);
		Host.deliver(cache("SAVE_CACHE"));
		Host.deliverStartedServices();
		assertEquals("saved-cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		Host.stopAll();
		// Null is registered under the name so the load cannot come from the map registered
		// before.
		AudioCacheService.registerCache("saved-cache", null);

		AudioCacheService t = Host.deliver(cache("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved-cache"));
		Host.deliverStartedServices();
		assertNotSame(s, t);
		assertEquals("saved-cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("/x/u.mp3", t.getFilePath(U));
		// V was downloading with progress 40 and never cached; its state and progress come back as
		// they were.
		assertTrue(t.isCached(U) && !t.isCached(V));
		assertEquals(DOWNLOADED, t.getItem(U).state);
		assertEquals(DOWNLOADING, t.getItem(V).state);
		assertEquals(40, t.getItem(V).progress);
	}

	@Test
	public void saveOnlyIfChangedAndLoadOfAMissingFile() throws Exception {
		AudioCacheService s = Host.deliver(cache("START"));
		s.setItemState(U, QUEUED);
		Intent save = cache("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "changed-cache");
		Host.deliver(save);
		Host.deliverStartedServices();
		save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		Host.deliver(save);
		// No saving work was started for the unchanged map.
		assertNull(shadowOf(app).peekNextStartedService());
		Thread.sleep(2);
		s.setItemState(U, READY);
		got.clear();
		// After a change the same intent, flag included, saves again.
		Host.deliver(save);
		Host.deliverStartedServices();
		assertNotNull(last("SAVED"));

		Host.deliver(cache("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing-cache"));
		Host.deliverStartedServices();
		assertNotNull(last("ERROR"));
	}

	@Test
	public void switchSavesTheOldFileAndRequestLoadMergesAnother() throws Exception {
		AudioCacheService s = bind();
		AudioCacheService.registerCache("switch-a", map(9, U, "/x/u.mp3", true));
		s.switchToFile("switch-a");
		AudioCacheSaver.write(app, "switch-b", map(9, V, "/x/v.mp3", true));
		// Leaving switch-a writes it to disk, and switch-b's entries replace U.
		s.switchToFile("switch-b");
		Host.deliverStartedServices();
		assertEquals("/x/u.mp3", AudioCacheLoader.read(app, "switch-a").getFilePath(U));
		assertEquals("/x/v.mp3", s.getFilePath(V));
		assertFalse(s.hasItem(U));

		AudioCacheSaver.write(app, "switch-c", map(9, W, "/x/w.mp3", true));
		s.requestLoad("switch-c");
		Host.deliverStartedServices();
		// The merged file is deleted once loaded, so its absence marks the end of the load.
		Host.waitFor(() -> !app.getFileStreamPath("switch-c").exists());
		assertTrue(s.hasItem(V) && s.isCached(W));
		assertEquals("/x/w.mp3", s.getFilePath(W));
		// Neither a second request for switch-c, now gone, nor one for the current file starts any
		// service.
		s.requestLoad("switch-c");
		s.requestLoad("switch-b");
		assertNull(shadowOf(app).peekNextStartedService());

		// from no named file, the entries stay: with a name that has no file, and with one that has
		AudioCacheService r = bind(), t = bind();
		r.setItemState(W, QUEUED);
		r.switchToFile("switch-none");
		t.setItemState(W, QUEUED);
		AudioCacheSaver.write(app, "switch-saved", map(9, V, "/x/v.mp3", true));
		t.switchToFile("switch-saved");
		Host.deliverStartedServices();
		assertTrue(r.hasItem(W) && t.hasItem(W) && t.isCached(V));
	}
}
