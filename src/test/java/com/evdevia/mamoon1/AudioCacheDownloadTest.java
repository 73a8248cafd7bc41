/*
 * Runs AudioCacheService downloads against a local HttpServer and checks the broadcasts,
 * notification, item states and files they leave. Every response body is the request path repeated
 * to about 40 KB, so a cached file can be compared byte for byte, and the release latch holds
 * "slow" responses after 1000 bytes so a download can be caught mid-way. The recorder turns each
 * DOWNLOADING, DOWNLOADED or ALREADY_IN_CACHE broadcast into the action's last word and the file
 * name, and Host plays the system's part in starting the services.
 */
package com.evdevia.mamoon1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Downloads into the audio cache, from the test's own HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
	private static final String CACHE = "com.example.player.AudioCache.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> seen = new ArrayList<>();
	/**
	 * Until counted down, a slow response waits up to ten seconds after its first 1000 bytes.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "broadcast." is ten characters, so the substring is the action's last word; "" +
			// makes a missing extra the text "null" instead of a null to parse. Example:
			// "DOWNLOADED a.mp3".
			seen.add(intent.getAction().substring(CACHE.length() + 10) + " " + Uri.parse("" + intent.getStringExtra("com.example.player.extra.FROM_URI")).getLastPathSegment());
		}
	};
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> bound;

	/** The bytes served for a path: its own, about 40 KB. */
	private static byte[] body(String path) {
		// Appends whole copies of the path until the length reaches 40000, so "/a.mp3" (6
		// characters) is appended 6667 times, giving 40002 bytes.
		StringBuilder b = new StringBuilder();
		while (b.length() < 40000) {
			b.append(path);
		}
		return b.toString().getBytes();
	}

	/** The server: "missing" paths give 404, ".html" paths text/html, "slow" paths wait for release after 1000 bytes. */
	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port; base reads it back once the server is
		// created.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of threads, so a response blocked on the latch does not hold up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = body(path);
			boolean missing = path.contains("missing");
			// ".html" paths get text/html with status 200, which the failure test expects to end
			// in ERROR.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of -1 sends a 404 with no body; otherwise the fixed length is what the
			// notification's progress maximum is checked against.
			exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			int half = path.contains("slow") ? 1000 : 0;
			out.write(body, 0, half);
			out.flush();
			try {
				// A wait of zero seconds returns at once, so only slow paths pause here.
				release.await(half > 0 ? 10 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// For a 404 nothing more is written.
			out.write(body, half, missing ? 0 : body.length - half);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"}) {
			filter.addAction(CACHE + "broadcast." + action);
		}
		// The service's broadcasts carry CATEGORY_DEFAULT, which a filter matches only if it lists
		// it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		if (bound != null) {
			bound.destroy();
		}
		// Destroys services Host kept running, so the next test starts with new ones.
		Host.stopAll();
		// Frees any server thread still blocked on the latch before the server stops.
		release.countDown();
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bind() {
		bound = Robolectric.buildService(AudioCacheService.class).create();
		return ((LocalBinder<AudioCacheService>) bound.get().onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	/** Starts the download that the service asked for on a FileDownloader's own worker, and waits till bytes arrive. */
	private ServiceController<FileDownloader> startSlow(AudioCacheService service, String uri) {
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		// Start id 1; the cancel later goes to this same downloader with start id 2.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		// Waits for both the DOWNLOADING state and a non-empty temp file, so the server has sent
		// its first 1000 bytes and is blocked.
		Host.waitFor(() -> service.getItem(uri).state == CacheItem.ItemState.DOWNLOADING && new File(service.getTempPath(uri)).length() > 0);
		return downloader;
	}

	@Test
	public void downloadIntentsFillTheCache() throws IOException {
		String a = base + "a.mp3";
		String b = base + "b.mp3";
		AudioCacheService service = Host.deliver(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra("com.example.player.extra.FROM_URI", a));
		Host.deliver(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra("com.example.player.extra.FROM_URI", b));
		// The first started service after both requests completes a.mp3 only, so b is still
		// pending here.
		Host.deliver(shadowOf(app).getNextStartedService());
		Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
		// The notification shows a at full progress, 40002 of 40002, and the service stays in the
		// foreground while b waits.
		assertEquals(body("/a.mp3").length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(body("/a.mp3").length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertFalse(shadowOf(service).isForegroundStopped());

		Host.deliverStartedServices();
		for (String uri : new String[]{a, b}) {
			assertTrue(service.isCached(uri));
			assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(uri).state);
			// Cached files live under the service's cache directory and hold exactly the served
			// body.
			assertTrue(service.getFilePath(uri).startsWith(service.getCacheDirectory() + "/"));
			assertArrayEquals(body(Uri.parse(uri).getPath()), Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		}
		// Each file's DOWNLOADING comes before its DOWNLOADED, and a before b, in request order.
		assertEquals(Arrays.asList("DOWNLOADING a.mp3", "DOWNLOADED a.mp3", "DOWNLOADING b.mp3", "DOWNLOADED b.mp3"), seen);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(service).getLastForegroundNotification());

		// A request for an address already cached broadcasts ALREADY_IN_CACHE and brings no
		// foreground notification back.
		Host.deliver(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra("com.example.player.extra.FROM_URI", a));
		assertEquals("ALREADY_IN_CACHE a.mp3", seen.get(4));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void failedAndCancelledDownloadsLeaveNoFile() {
		AudioCacheService service = bind();
		String missing = base + "missing.mp3";
		String page = base + "page.html";
		String slow = base + "slow.mp3";
		service.download(missing);
		service.download(page);
		// Runs the two failing downloads to their end before the slow one is queued.
		Host.deliverStartedServices();
		service.download(slow);
		ServiceController<FileDownloader> downloader = startSlow(service, slow);
		service.cancelDownload(slow);
		// The cancel request goes to the downloader still running the slow download, then release
		// lets its blocked read go on so it can stop.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		release.countDown();
		Host.waitFor(() -> service.getItem(slow).state == CacheItem.ItemState.CANCELLED);

		assertEquals(CacheItem.ItemState.ERROR, service.getItem(missing).state);
		assertEquals(CacheItem.ItemState.ERROR, service.getItem(page).state);
		for (String uri : new String[]{missing, page, slow}) {
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			assertFalse(new File(service.getTempPath(uri)).exists());
		}
	}

	@Test
	public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws IOException {
		AudioCacheService service = bind();
		String slow = base + "slow-switch.mp3";
		service.switchToFile("download-first");
		Host.deliverStartedServices();
		service.download(slow);
		ServiceController<FileDownloader> downloader = startSlow(service, slow);
		service.switchToFile("download-second");
		release.countDown();
		// Waits for the downloader to stop itself, which follows the end of the slow download.
		Host.waitFor(() -> shadowOf(downloader.get()).isStoppedBySelf());
		// Delivers what the finished download started, so download-first's file is written before
		// it is read.
		Host.deliverStartedServices();

		AudioCacheMap first = AudioCacheLoader.read(app, "download-first");
		assertTrue(first.isCached(slow));
		assertEquals(CacheItem.ItemState.DOWNLOADED, first.getState(slow));
		assertArrayEquals(body("/slow-switch.mp3"), Files.readAllBytes(new File(first.getFilePath(slow)).toPath()));
		assertFalse(service.hasItem(slow));
		// The DOWNLOADED broadcast is still sent, although the item is no longer in the current
		// map.
		assertEquals("DOWNLOADED slow-switch.mp3", seen.get(seen.size() - 1));
	}
}
