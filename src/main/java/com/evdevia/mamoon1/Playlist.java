/*
 * Playlist carries metadata, settings and track arrays. PlaylistLoader saves and loads them as one
 * JSON object in 4096-unit chunks, checking a volatile state for cancellation between chunks.
 * PlaylistExpander appends tracks while keeping the arrays aligned, then copies the result into a
 * plain Playlist with build. In both helpers cancellation comes from another thread and is sticky:
 * no later step clears it.
 */
package com.evdevia.mamoon1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its metadata, its playback settings and its tracks. The four track lists (files,
 * titles, descriptions, types) stay index-aligned.
 */
public class Playlist {
	String id = "";
	String name = "";
	String creator = "";
	String annotation = "";
	String info = "";
	String image = "";
	String root = "";
	/**
	 * Never null by default, so an empty playlist serializes as empty arrays.
	 */
	String[] files = new String[0];
	String[] titles = new String[0];
	String[] descriptions = new String[0];
	String[] types = new String[0];
	int playOrder;
	int repeatMode;
	int shuffleMode;
	boolean continuous;

	/**
	 * Reads and writes a playlist file, kept as JSON in the app's private files. Its state may be
	 * set to CANCELLED from another thread; reading and writing stop when they see it.
	 */
	static class PlaylistLoader {
		enum State { IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED }

		private static final int CHUNK = 4096;

		/**
		 * begin and finish never change it once it is CANCELLED, so a cancel set from another
		 * thread survives the end of the work.
		 */
		volatile State state = State.IDLE;
		/** The last-modified time of the file loaded. */
		long timestamp;
		/**
		 * Set by the saving constructor or by a successful load; a failed or cancelled load leaves
		 * it as it was.
		 */
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasError() {
			return state == State.ERROR;
		}

		boolean isLoading() {
			return state == State.LOADING;
		}

		boolean isSaving() {
			return state == State.SAVING;
		}

		/** Throws FileNotFoundException when there is no such file. */
		void load(Context context, String filename) throws IOException {
			// Opened before begin and outside the try, so a missing file throws
			// FileNotFoundException with the state unchanged, even when already cancelled.
			FileInputStream in = context.openFileInput(filename);
			try {
				// A cancelled loader returns quietly with playlist unchanged, so callers must
				// check isCancelled.
				if (!begin(State.LOADING)) {
					return;
				}
				timestamp = context.getFileStreamPath(filename).lastModified();
				StringBuilder text = new StringBuilder();
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
				char[] buffer = new char[CHUNK];
				for (int n; (n = reader.read(buffer)) > 0; ) {
					// Checked after each read of up to 4096 chars, before appending.
					if (isCancelled()) {
						return;
					}
					text.append(buffer, 0, n);
				}
				playlist = fromJson(new JSONObject(text.toString()));
				finish(State.DONE);
			} catch (JSONException e) {
				// The state becomes ERROR before throwing, unless it is CANCELLED, so hasError
				// holds when the caller catches.
				finish(State.ERROR);
				throw new IOException(e);
			} catch (IOException e) {
				finish(State.ERROR);
				throw e;
			} finally {
				in.close();
			}
		}

		/**
		 * Ignores context. Returns null until a load succeeds, unless the loader was built with a
		 * playlist.
		 */
		Playlist read(Context context) {
			return playlist;
		}

		/** A cancelled save removes the partly written file and throws. */
		void save(Context context, String filename) throws IOException {
			// A cancelled saver throws before the file is opened, so the old file stays.
			if (!begin(State.SAVING)) {
				throw new InterruptedIOException("cancelled");
			}
			byte[] bytes;
			try {
				// Serialized before opening, since openFileOutput truncates the file; a JSON
				// failure leaves it intact.
				bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				finish(State.ERROR);
				throw new IOException(e);
			}
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				// For example, 10000 bytes go out as 4096, 4096 and 1808, with a cancel check
				// before each.
				for (int offset = 0; offset < bytes.length; offset += CHUNK) {
					if (isCancelled()) {
						out.close();
						context.deleteFile(filename);
						// InterruptedIOException is an IOException, so the catch below runs too.
						// There finish keeps CANCELLED, and finally closes the stream again.
						throw new InterruptedIOException("cancelled");
					}
					out.write(bytes, offset, Math.min(CHUNK, bytes.length - offset));
				}
				finish(State.DONE);
			} catch (IOException e) {
				finish(State.ERROR);
				throw e;
			} finally {
				out.close();
			}
		}

		/**
		 * Synchronized with finish. Returns false and keeps CANCELLED; otherwise moves to next.
		 */
		private synchronized boolean begin(State next) {
			if (isCancelled()) {
				return false;
			}
			state = next;
			return true;
		}

		private synchronized void finish(State next) {
			if (!isCancelled()) {
				state = next;
			}
		}

		/**
		 * The keys match those fromJson reads, so a saved playlist loads back with the same
		 * values.
		 */
		private static JSONObject toJson(Playlist p) throws JSONException {
			return new JSONObject()
					.put("id", p.id).put("name", p.name).put("creator", p.creator)
					.put("annotation", p.annotation).put("info", p.info).put("image", p.image)
					.put("root", p.root).put("playOrder", p.playOrder).put("repeatMode", p.repeatMode)
					.put("shuffleMode", p.shuffleMode).put("continuous", p.continuous)
					.put("files", new JSONArray(Arrays.asList(p.files)))
					.put("titles", new JSONArray(Arrays.asList(p.titles)))
					.put("descriptions", new JSONArray(Arrays.asList(p.descriptions)))
					.put("types", new JSONArray(Arrays.asList(p.types)));
		}

		/**
		 * Missing keys give defaults: empty strings, 0, false and empty arrays. Arrays of
		 * differing lengths are kept as read.
		 */
		private static Playlist fromJson(JSONObject o) {
			Playlist p = new Playlist();
			p.id = o.optString("id");
			p.name = o.optString("name");
			p.creator = o.optString("creator");
			p.annotation = o.optString("annotation");
			p.info = o.optString("info");
			p.image = o.optString("image");
			p.root = o.optString("root");
			p.playOrder = o.optInt("playOrder");
			p.repeatMode = o.optInt("repeatMode");
			p.shuffleMode = o.optInt("shuffleMode");
			p.continuous = o.optBoolean("continuous");
			p.files = strings(o.optJSONArray("files"));
			p.titles = strings(o.optJSONArray("titles"));
			p.descriptions = strings(o.optJSONArray("descriptions"));
			p.types = strings(o.optJSONArray("types"));
			return p;
		}

		private static String[] strings(JSONArray array) {
			// A missing array gives an empty one, keeping every field non-null.
			String[] result = new String[array == null ? 0 : array.length()];
			for (int i = 0; i < result.length; i++) {
				result[i] = array.optString(i);
			}
			return result;
		}
	}

	/**
	 * Builds a new playlist from the fields set on it and the tracks added. cancel() may be called
	 * from another thread; adding tracks stops when it is seen.
	 */
	static class PlaylistExpander extends Playlist {
		/**
		 * volatile, so a cancel from another thread is seen by the loop in addTracks.
		 */
		private volatile boolean cancelled;
		/**
		 * True only while addTracks runs.
		 */
		private volatile boolean running;

		/**
		 * All other fields keep Playlist's defaults until set directly.
		 */
		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isRunning() {
			return running;
		}

		/** Appends the tracks after those already set; a list shorter than files is padded blank. */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Existing lists are first cut or padded to the current files length, then each new
			// track adds one entry to all four. For example, files p, q with titles P, plus new
			// files a, b with titles A, give titles P, empty, A, empty. A cancel stops at the next
			// track and keeps those already added.
			running = true;
			int size = this.files.length;
			List<String> f = pad(this.files, size), t = pad(this.titles, size);
			List<String> d = pad(this.descriptions, size), y = pad(this.types, size);
			for (int i = 0; i < files.length && !cancelled; i++) {
				f.add(files[i]);
				t.add(i < titles.length ? titles[i] : "");
				d.add(i < descriptions.length ? descriptions[i] : "");
				y.add(i < types.length ? types[i] : "");
			}
			// New arrays are assigned, so a playlist built earlier keeps its old ones.
			this.files = f.toArray(new String[0]);
			this.titles = t.toArray(new String[0]);
			this.descriptions = d.toArray(new String[0]);
			this.types = y.toArray(new String[0]);
			running = false;
			return this;
		}

		/** Returns null once cancelled. */
		Playlist build() {
			// Checked only at the start. The copy shares this expander's arrays, which later
			// addTracks calls replace rather than change.
			if (cancelled) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = id;
			p.name = name;
			p.creator = creator;
			p.annotation = annotation;
			p.info = info;
			p.image = image;
			p.root = root;
			p.files = files;
			p.titles = titles;
			p.descriptions = descriptions;
			p.types = types;
			p.playOrder = playOrder;
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			p.continuous = continuous;
			return p;
		}

		/**
		 * Always exactly size entries: extra values are dropped, and missing or null ones become
		 * empty strings.
		 */
		private static List<String> pad(String[] values, int size) {
			List<String> list = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				list.add(values != null && i < values.length ? values[i] : "");
			}
			return list;
		}
	}
}
