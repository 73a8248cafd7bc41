/*
 * Fetches one track's head on a thread of its own: a GET to the address, the fixed ten-byte
 * header, then, when those bytes begin with ID3, the whole tag whose size they encode. onFetched
 * is called once on every path, with null data after an empty address, an HTTP status of 400 or
 * more, or an IOException; the last two first report through onFetchStatus with a negative code.
 * Both listener calls run on the fetcher's thread, so a listener that touches views must hand the
 * result to the main thread.
 */
package com.evdevia.mamoon1;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches the head of a track over HTTP on its own thread: the ID3v2 tag when the track starts
 * with one. The listener hears of it on that thread.
 */
final class TrackFetcher extends Thread {
	interface FetchListener {
		void onFetched(TrackData data);

		void onFetchStatus(String message, int code);
	}

	/** The connection failed. */
	static final int ERROR_CONNECTION = -1;
	/** The server answered with an HTTP error. */
	static final int ERROR_HTTP = -3;

	/**
	 * Length of an ID3v2 header, read from every track, tagged or not; a body shorter than this
	 * makes readFully throw EOFException, which is reported as ERROR_CONNECTION.
	 */
	private static final int HEADER_SIZE = 10;

	private final String uri;
	private final FetchListener listener;

	TrackFetcher(String uri, FetchListener listener) {
		this.uri = uri;
		this.listener = listener;
	}

	/** A track with no address gives no data and no status. */
	@Override
	public void run() {
		if (uri == null || uri.length() == 0) {
			listener.onFetched(null);
			return;
		}
		TrackData data = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			try {
				int code = connection.getResponseCode();
				if (code >= 400) {
					listener.onFetchStatus("HTTP " + code + " " + connection.getResponseMessage(), ERROR_HTTP);
				} else {
					DataInputStream in = new DataInputStream(connection.getInputStream());
					byte[] head = new byte[HEADER_SIZE];
					// readFully blocks until all ten bytes arrive, unlike a plain read, which may
					// return fewer.
					in.readFully(head);
					if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
						// the tag's size is a synchsafe integer: seven bits a byte
						int size = (head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f);
						// With header bytes 6 to 9 as 0, 0, 2, 1 the size is 2 << 7 | 1 = 257, so
						// the array grows to 267 bytes and the tag body is read in after the
						// header.
						head = Arrays.copyOf(head, HEADER_SIZE + size);
						in.readFully(head, HEADER_SIZE, size);
					}
					// An untagged track yields only its first ten bytes.
					data = new TrackData(head);
				}
			} finally {
				// Inside finally so the connection is released after an error status or a failed
				// read as well.
				connection.disconnect();
			}
		} catch (IOException e) {
			// String.valueOf turns a null message into the text "null" rather than passing null
			// on.
			listener.onFetchStatus(String.valueOf(e.getMessage()), ERROR_CONNECTION);
		}
		// Also reached after either error, with data still null.
		listener.onFetched(data);
	}
}
