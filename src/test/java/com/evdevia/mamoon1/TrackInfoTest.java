/*
 * Serves track files from a local HTTP server, saves a playlist that names their URLs, starts a
 * player activity on it and taps rows in its RecyclerView. Each tap checks the progress dialog,
 * the progress bar and the text of the info dialog. /tag returns an ID3v2.4 tag followed by 100
 * zero bytes, /plain returns 100 zero bytes with no tag, and any path no context matches, such as
 * /none, gets a 404. The column test switches the screen qualifiers and reads the grid's span
 * count.
 */
package com.evdevia.mamoon1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;

/** The players list the saved playlist in columns; a tapped track's info is fetched and shown. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url is built from the port that was actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ID3v24Tag tag = new ID3v24Tag();
		tag.setArtist("Ann");
		tag.setAlbum("Al");
		tag.setGenreDescription("Rock");
		byte[] bytes = tag.toBytes();
		serve("/tag", Arrays.copyOf(bytes, bytes.length + 100));
		serve("/plain", new byte[100]);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		Host.stopAll();
		server.stop(0);
	}

	@Test
	public void playerShowsTrackInfo() throws Exception {
		showsTagInfo(Audioplayer_1619192689_bfc27dc133.class);
	}

	@Test
	public void newerPlayerShowsTrackInfo() throws Exception {
		showsTagInfo(Audioplayer_1619358358_0fe971bc2a.class);
	}

	@Test
	public void failedUnaddressedAndUntaggedTracks() throws Exception {
		// HTTP 404: a toast, no info dialog; then no address, and no tag: blank artist, album and genre; 404 again
		TrackListActivity a = start(Audioplayer_1619192689_bfc27dc133.class, url + "/none");
		// null means no info dialog followed the progress dialog.
		assertNull(tap(a, 0));
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		a = start(Audioplayer_1619358358_0fe971bc2a.class, "", url + "/plain", url + "/none");
		// The message format is the title, then artist, album and genre lines, a blank line, and
		// the description.
		assertEquals("T0\nArtist: \nAlbum: \nGenre: \n\nD0", tap(a, 0));
		assertEquals("T1\nArtist: \nAlbum: \nGenre: \n\nD1", tap(a, 1));
		assertNull(tap(a, 2));
	}

	@Test
	public void columnsFitTheScreen() throws Exception {
		// a wide phone keeps 2; on a tablet, 1280px / 3 is closest to 800px / 2, also once attached again
		RuntimeEnvironment.setQualifiers("w800dp-h400dp");
		assertEquals(2, columns(tracks()));
		RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp");
		RecyclerView list = tracks();
		assertEquals(3, columns(list));
		ViewGroup parent = (ViewGroup) list.getParent();
		parent.removeView(list);
		parent.addView(list);
		// After the list is attached again, idling the main looper lets any recount of the columns
		// happen before the check.
		Host.idleMain();
		assertEquals(3, columns(list));
	}

	private void showsTagInfo(Class<? extends TrackListActivity> type) throws Exception {
		TrackListActivity a = start(type, url + "/tag");
		assertEquals("T0\nArtist: Ann\nAlbum: Al\nGenre: Rock\n\nD0", tap(a, 0));
	}

	private RecyclerView tracks() throws Exception {
		// Starts the newer player on a playlist with no files, so only the layout matters.
		return start(Audioplayer_1619358358_0fe971bc2a.class).findViewById(R.id.tracks);
	}

	private static int columns(RecyclerView list) {
		return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
	}

	private void serve(String path, byte[] body) {
		server.createContext(path, x -> {
			// The declared length is the body's exact size; close() ends the exchange.
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
	}

	/** Saves a playlist of the files, titled Ti and described Di, and starts the activity on it. */
	private static TrackListActivity start(Class<? extends TrackListActivity> type, String... files) throws Exception {
		Playlist p = new Playlist();
		// Track types stay null; only files, titles and descriptions are set.
		p.files = files;
		p.titles = new String[files.length];
		p.descriptions = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			p.titles[i] = "T" + i;
			p.descriptions[i] = "D" + i;
		}
		new Playlist.PlaylistLoader(p).save(RuntimeEnvironment.getApplication(), "playlist.json");
		TrackListActivity a = Robolectric.buildActivity(type).setup().get();
		Host.deliverStartedServices();
		return a;
	}

	/** Taps track i; returns the text of the info dialog shown once fetched, or null if none. Either way the progress bar is gone. */
	private static String tap(TrackListActivity a, int i) {
		RecyclerView list = a.findViewById(R.id.tracks);
		// The view holder is null if row i was not laid out, which would fail here with a
		// NullPointerException.
		TextView item = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
		assertEquals("T" + i, item.getText().toString());
		item.performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must already be showing right after the click, before the fetch
		// ends.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());
		// Waits until the activity no longer has a dialog under id 3.
		Host.waitFor(() -> shadowOf(a).getDialogById(3) == null);
		assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
		Dialog info = ShadowDialog.getLatestDialog();
		// If the newest dialog is still the progress dialog, no info dialog appeared, so the
		// result is null.
		return info == progress ? null : shadowOf((AlertDialog) info).getMessage().toString();
	}
}
