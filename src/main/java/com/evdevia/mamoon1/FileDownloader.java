/*
 * Two threads share cancels. onStartCommand records a CANCEL on the main thread as soon as it
 * arrives, while onHandleIntent runs queued downloads on the worker thread. Each download streams
 * into a .part file beside TO_PATH and is renamed once complete. Each request yields DOWNLOADING,
 * one PROGRESS per chunk, then exactly one of DOWNLOADED, CANCELLED or ERROR.
 */
package com.evdevia.mamoon1;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one intent at a time, and tells of it with local
 * broadcasts. A CANCEL for a URI is taken at once, ahead of the queue: it stops every download of
 * that URI requested before it.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.example.player.FileDownloader.";
	private static final String EXTRA = "com.example.player.extra.";

	/** URI to the time of the last cancel asked for it. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Seen here before queuing, so a cancel takes effect while the worker is still busy with
		// that URI. A cancel without TIMESTAMP counts as now.
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			String from_uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (from_uri != null) {
				cancels.put(from_uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			return;
		}
		final String from_uri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String to_path = intent.getStringExtra(EXTRA + "TO_PATH");
		// Without TIMESTAMP the request counts as time 0, so any cancel ever recorded for its URI
		// stops it.
		final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		final File temp = new File(AudioCacheMap.tempPathOf(to_path));
		Intent result = broadcast(intent, "DOWNLOADING");
		send(result);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(from_uri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				int code = connection.getResponseCode();
				// For example, a 404 becomes an ERROR whose message carries the code and the
				// server's reason.
				if (code >= 400) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Only the media type is compared, trimmed and lowercased. Audio/MPEG; charset=x
				// checks as audio/mpeg, so list entries must be lowercase to match.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException("Unacceptable type " + type);
				}
				// -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
				final long total = connection.getContentLength();
				temp.getParentFile().mkdirs();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[16384];
					long done = 0;
					// A chunk is read before the cancel check. A request cancelled while still
					// queued therefore connects and reads once, then stops without writing.
					// Otherwise a cancel is seen within one 16 KiB chunk.
					for (int n; (n = in.read(buffer)) > 0 && !isCancelled(from_uri, timestamp); ) {
						out.write(buffer, 0, n);
						done += n;
						Intent progress = broadcast(intent, "PROGRESS");
						progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
						progress.putExtra(EXTRA + "TOTAL_BYTES", total);
						send(progress);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			// Checked again because the loop also ends on a cancel. A failed rename goes to the
			// ERROR path, which deletes the partial file.
			if (isCancelled(from_uri, timestamp)) {
				temp.delete();
				result = broadcast(intent, "CANCELLED");
			} else if (temp.renameTo(new File(to_path))) {
				result = broadcast(intent, "DOWNLOADED");
				result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
				result.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
			} else {
				throw new IOException("Unable to move " + temp + " to " + to_path);
			}
		} catch (IOException e) {
			temp.delete();
			result = broadcast(intent, "ERROR");
			// String.valueOf turns a null message into the text null.
			result.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		send(result);
	}

	/**
	 * A cancel counts when recorded at or after the request's time. A cancel at 1000 stops
	 * requests stamped 1000 or 900, not one stamped 1100.
	 */
	private boolean isCancelled(String from_uri, long timestamp) {
		Long cancelled = cancels.get(from_uri);
		return cancelled != null && cancelled >= timestamp;
	}

	private Intent broadcast(Intent request, String name) {
		// Every broadcast echoes these three extras, so receivers can match it to its request and
		// cache file.
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
