/*
 * Runs the three playlist manager services through the same cases by way of the M table, which
 * wraps each manager's static entry points in common function fields. Each test builds action
 * intents with intent(), passes them to Host.deliver, and then reads the local broadcasts caught
 * by the receiver registered in listen(). heard() flattens those broadcasts into one string and
 * empties the list, so each deliver() sees only what its own intent caused. Playlist files are
 * written and read back through Playlist.PlaylistLoader, not through the manager under test, so a
 * saved file is checked apart from the manager that saved it.
 */
package com.evdevia.mamoon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist managers load, expand, save and cancel playlists and report their status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every extra key, for all three managers, starts with this one shared prefix, while actions
	 * and broadcasts use each manager's own prefix.
	 */
	private static final String EXTRA = "com.evdevia.mamoon1.PlaylistManager.extra.";
	/**
	 * The expected tracks() text after A or B expands the sample: the three resource-array entries
	 * replace its single old track. C keeps old.mp3 in front, so its test expects a different
	 * string.
	 */
	private static final String TRACKS = "[morning.mp3, river.mp3, night.mp3][Morning, River, Night]"
			+ "[A quiet start, Water over stones, The last track][audio/mpeg, audio/mpeg, audio/mpeg]";

	/** A manager and the static calls other components make on it. */
	private static final class M {
		/**
		 * The service class that intents are addressed to; prefix is also derived from its name.
		 */
		final Class<? extends Service> type;
		/** Begins its actions and broadcasts; less the last dot, names its preferences. */
		final String prefix;
		/**
		 * The manager's own load-intent factory, used where the test wants that factory rather
		 * than an intent built by intent().
		 */
		final BiFunction<Context, String, Intent> load;
		final Supplier<Playlist> current;
		/**
		 * Replaces the manager's in-memory playlist; set(null) empties it, so a later EXPAND or
		 * SAVE has nothing to work on.
		 */
		final Consumer<Playlist> set;
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Joins isExpanding, isLoadingOrExpanding and isSavingOrExpanding with spaces, for example
		 * "true true true" for EXPANDING, so one assertEquals checks all three.
		 */
		final Function<ContextWrapper, String> flags;

		M(Class<? extends Service> type, BiFunction<Context, String, Intent> load, Supplier<Playlist> current,
				Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status, Function<ContextWrapper, String> flags) {
			this.type = type;
			// For example, com.evdevia.mamoon1.Audioplayer_1619191329_070c72a10e_PlaylistManager
			// becomes com.evdevia.mamoon1.Audioplayer_1619191329_070c72a10e.PlaylistManager. with
			// a trailing dot, ready for "action." or "broadcast." to be appended.
			prefix = type.getName().replace("_PlaylistManager", ".PlaylistManager.");
			this.load = load;
			this.current = current;
			this.set = set;
			this.status = status;
			this.flags = flags;
		}
	}

	private static final M A = new M(Audioplayer_1619191329_070c72a10e_PlaylistManager.class,
			Audioplayer_1619191329_070c72a10e_PlaylistManager::createLoadIntent,
			Audioplayer_1619191329_070c72a10e_PlaylistManager::getCurrentPlaylist,
			Audioplayer_1619191329_070c72a10e_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1619191329_070c72a10e_PlaylistManager::readStatus,
			c -> Audioplayer_1619191329_070c72a10e_PlaylistManager.isExpanding(c) + " "
					+ Audioplayer_1619191329_070c72a10e_PlaylistManager.isLoadingOrExpanding(c) + " "
					+ Audioplayer_1619191329_070c72a10e_PlaylistManager.isSavingOrExpanding(c));
	/**
	 * B names its accessors getLoadedPlaylist, setLoadedPlaylist and getStatus where A and C use
	 * other names; the M fields hide that difference from the tests.
	 */
	private static final M B = new M(Audioplayer_1619192689_bfc27dc133_PlaylistManager.class,
			Audioplayer_1619192689_bfc27dc133_PlaylistManager::createLoadIntent,
			Audioplayer_1619192689_bfc27dc133_PlaylistManager::getLoadedPlaylist,
			Audioplayer_1619192689_bfc27dc133_PlaylistManager::setLoadedPlaylist,
			Audioplayer_1619192689_bfc27dc133_PlaylistManager::getStatus,
			c -> Audioplayer_1619192689_bfc27dc133_PlaylistManager.isExpanding(c) + " "
					+ Audioplayer_1619192689_bfc27dc133_PlaylistManager.isLoadingOrExpanding(c) + " "
					+ Audioplayer_1619192689_bfc27dc133_PlaylistManager.isSavingOrExpanding(c));
	private static final M C = new M(Audioplayer_1619358358_0fe971bc2a_PlaylistManager.class,
			Audioplayer_1619358358_0fe971bc2a_PlaylistManager::createLoadIntent,
			Audioplayer_1619358358_0fe971bc2a_PlaylistManager::getCurrentPlaylist,
			Audioplayer_1619358358_0fe971bc2a_PlaylistManager::setCurrentPlaylist,
			Audioplayer_1619358358_0fe971bc2a_PlaylistManager::readStatus,
			c -> Audioplayer_1619358358_0fe971bc2a_PlaylistManager.isExpanding(c) + " "
					+ Audioplayer_1619358358_0fe971bc2a_PlaylistManager.isLoadingOrExpanding(c) + " "
					+ Audioplayer_1619358358_0fe971bc2a_PlaylistManager.isSavingOrExpanding(c));
	/**
	 * The loops in the tests walk this array, so a manager added here is covered by every shared
	 * case.
	 */
	private static final M[] ALL = {A, B, C};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// An intent matches a filter only if all of its categories are in the filter, so listing
		// DEFAULT lets broadcasts that carry that category match; broadcasts with no category
		// match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (M m : ALL) {
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				// One receiver hears the five broadcasts of every manager, which is why heard()
				// checks that each one has the expected manager's prefix.
				filter.addAction(m.prefix + "broadcast." + b);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Runs after the receiver is unregistered, so any broadcasts sent while stopping are never
		// added to got.
		Host.stopAll();
	}

	@Test
	public void roundTrip070c72a10eCopiesSettings() throws IOException {
		Playlist e = roundTrip(A, "a.json");
		assertEquals(TRACKS, tracks(e));
		// sample() sets these fields to 1, 2, 3 and true; A must carry them over into the expanded
		// playlist.
		assertEquals("1 2 3 true", e.playOrder + " " + e.repeatMode + " " + e.shuffleMode + " " + e.continuous);
	}

	@Test
	public void roundTripBfc27dc133CopiesMetadata() throws IOException {
		Playlist e = roundTrip(B, "b.json");
		assertEquals(TRACKS, tracks(e));
		// creator, annotation, info and image joined with spaces, all taken over from sample().
		assertEquals("Ann note about cover.png", e.creator + " " + e.annotation + " " + e.info + " " + e.image);
	}

	@Test
	public void roundTrip0fe971bc2aAppendsToOldTracks() throws IOException {
		Playlist e = roundTrip(C, "c.json");
		// The old track from sample(), with its audio/ogg type, stays ahead of the three resource
		// tracks.
		assertEquals("[old.mp3, morning.mp3, river.mp3, night.mp3][Old, Morning, River, Night]"
				+ "[Old one, A quiet start, Water over stones, The last track][audio/ogg, audio/mpeg, audio/mpeg, audio/mpeg]", tracks(e));
		assertEquals("/music", e.root);
	}

	@Test
	public void errorsAreBroadcastWithTheirStatus() throws IOException {
		// The file is written now and then backdated by 7200000 ms. Because the load below allows
		// at most 3600000 ms, the managers must report it as STALE.
		write(sample(), "old.json");
		assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 7200000L));
		for (M m : ALL) {
			assertEquals("PLAYLIST_NOT_LOADED STALE old.json",
					deliver(m, intent(m, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L)));
			assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND none.json", deliver(m, m.load.apply(app, "none.json")));
			// An empty file name gives ERROR with status ERROR_LOADING and an empty FILENAME
			// extra; heard() still appends a space before that empty value, which is where the
			// trailing space comes from.
			assertEquals("ERROR ERROR_LOADING ", deliver(m, m.load.apply(app, "")));
			// With no current playlist, EXPAND fails. It carries no file name, so no FILENAME
			// extra appears in the result.
			m.set.accept(null);
			assertEquals("ERROR ERROR_EXPANDING", deliver(m, intent(m, "EXPAND", null)));
			// The playlist is still null from the set above, so saving fails and reports the
			// requested file name.
			assertEquals("ERROR ERROR_SAVING none.json", deliver(m, intent(m, "SAVE", "none.json")));
		}
	}

	@Test
	public void cancelStopsLoading() throws IOException {
		write(sample(), "x.json");
		for (M m : ALL) {
			// A cancel reaches onStartCommand at once, ahead of the load queued for the worker.
			ServiceController<? extends Service> service = Robolectric.buildService(m.type).create();
			// Start ids 1 and 2 keep the cancel ahead of the load.
			service.withIntent(intent(m, "CANCEL", null)).startCommand(0, 1);
			service.withIntent(m.load.apply(app, "x.json")).startCommand(0, 2);
			// The service's looper is taken from its mServiceLooper field by reflection; idling it
			// runs the queued load, which then finds the cancel already set.
			shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
			assertEquals("ERROR CANCELLED_LOADING x.json", heard(m));
			// Each manager's service is destroyed before the next one is built, so none shares a
			// running worker.
			service.destroy();
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// A loader preset to CANCELLED must skip reading the file that does exist, so read()
		// yields null.
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		loader.load(app, "x.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.read(app));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl", "Mix");
		// An expander cancelled before any tracks arrive adds none, and build() returns null.
		expander.cancel();
		String[] one = {"a"};
		assertEquals(0, expander.addTracks(one, one, one, one).files.length);
		assertNull(expander.build());
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// Each stored status paired with the expected flags string; for example SAVING makes only
		// isSavingOrExpanding true.
		String[][] cases = {{"LOADING", "false true false"}, {"EXPANDING", "true true true"},
				{"SAVING", "false false true"}, {"FRESH", "false false false"}};
		for (M m : ALL) {
			// The preferences file is named by prefix without its trailing dot, as the M field
			// comment states.
			SharedPreferences stored = app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), 0);
			// commit() writes before returning, so the status read that follows sees the cleared
			// file and reports UNKNOWN.
			stored.edit().clear().commit();
			assertEquals(PlaylistStatus.UNKNOWN, m.status.apply(app));
			for (String[] c : cases) {
				// The status is stored under the key STATUS as the enum constant's name, which the
				// manager maps back to the same constant.
				stored.edit().putString("STATUS", c[0]).commit();
				assertEquals(c[0], m.status.apply(app).name());
				assertEquals(c[1], m.flags.apply(app));
			}
		}
	}

	/** Loads a fresh file, expands it with the arrays, saves it; returns the expanded playlist. */
	private Playlist roundTrip(M m, String file) throws IOException {
		Playlist p = sample();
		write(p, file);
		// The result reads as the broadcast name, then the FILENAME and PLAYLIST_ID extras; this
		// broadcast carries no STATUS extra.
		assertEquals("PLAYLIST_LOADED " + file + " pl", deliver(m, m.load.apply(app, file)));
		assertEquals(text(p), text(m.current.get()));
		// SAVE_AFTER_EXPANDING makes one EXPAND intent also save to "x" plus the file name; the
		// four resource ids supply the three new tracks.
		Intent expand = intent(m, "EXPAND", "x" + file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
		// The two broadcasts arrive in this order: expanded, then saved.
		assertEquals("PLAYLIST_EXPANDED pl, PLAYLIST_SAVED x" + file, deliver(m, expand));
		Playlist e = m.current.get();
		assertEquals("pl Mix", e.id + " " + e.name);
		// The expanded playlist must also match AudioService.playlist, not only the manager's own
		// copy.
		assertEquals(text(e), text(AudioService.playlist));
		assertEquals(text(e), text(read("x" + file)));
		// A plain SAVE writes the current expanded playlist again, this time to "y" plus the file
		// name.
		assertEquals("PLAYLIST_SAVED y" + file, deliver(m, intent(m, "SAVE", "y" + file)));
		assertEquals(text(e), text(read("y" + file)));
		assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
		return e;
	}

	private Intent intent(M m, String action, String file) {
		Intent intent = new Intent(m.prefix + "action." + action, null, app, m.type);
		// A null file leaves FILENAME unset, and heard() then leaves it out.
		return file == null ? intent : intent.putExtra(EXTRA + "FILENAME", file);
	}

	private String deliver(M m, Intent intent) {
		Host.deliver(intent);
		return heard(m);
	}

	/** The broadcasts since the last call: name, status, file name, playlist id. */
	private String heard(M m) {
		Host.idleMain();
		StringBuilder s = new StringBuilder();
		for (Intent i : got) {
			assertTrue(i.getAction().startsWith(m.prefix + "broadcast."));
			// 10 is the length of "broadcast.", so only the name remains, such as PLAYLIST_SAVED;
			// later broadcasts are separated by ", ".
			s.append(s.length() > 0 ? ", " : "").append(i.getAction().substring(m.prefix.length() + 10));
			// Extras that are present are appended in this fixed order; any that are missing are
			// skipped.
			for (String key : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
				if (i.hasExtra(EXTRA + key)) {
					s.append(' ').append(i.getStringExtra(EXTRA + key));
				}
			}
		}
		// Clearing the list ties each result to the intents delivered since the previous call.
		got.clear();
		return s.toString();
	}

	private static Playlist sample() {
		// One track and a distinct value in every field, so each copy check can tell the fields
		// apart.
		Playlist p = new Playlist();
		p.id = "pl";
		p.name = "Mix";
		p.creator = "Ann";
		p.annotation = "note";
		p.info = "about";
		p.image = "cover.png";
		p.root = "/music";
		p.files = new String[] {"old.mp3"};
		p.titles = new String[] {"Old"};
		p.descriptions = new String[] {"Old one"};
		p.types = new String[] {"audio/ogg"};
		p.playOrder = 1;
		p.repeatMode = 2;
		p.shuffleMode = 3;
		p.continuous = true;
		return p;
	}

	private void write(Playlist p, String file) throws IOException {
		new Playlist.PlaylistLoader(p).save(app, file);
	}

	private Playlist read(String file) throws IOException {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, file);
		// Loading must come first; read() then returns the loaded playlist, or null if the loader
		// was cancelled.
		return loader.read(app);
	}

	private static String tracks(Playlist p) {
		// For the sample this gives "[old.mp3][Old][Old one][audio/ogg]".
		return Arrays.toString(p.files) + Arrays.toString(p.titles) + Arrays.toString(p.descriptions) + Arrays.toString(p.types);
	}

	private static String text(Playlist p) {
		// Fields are joined with "|", and the four settings are appended with no separator, such
		// as "123true" for the sample.
		return String.join("|", p.id, p.name, p.creator, p.annotation, p.info, p.image, p.root, tracks(p))
				+ p.playOrder + p.repeatMode + p.shuffleMode + p.continuous;
	}
}
