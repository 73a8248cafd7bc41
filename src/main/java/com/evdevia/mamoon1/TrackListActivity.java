/*
 * Lists a playlist's tracks by title in a two-column RecyclerView and shows a tapped track's
 * details in a dialog. onCreate registers a local receiver for the subclass's loaded action before
 * it starts the load service, and each broadcast rebuilds the list from getPlaylist(). A tap shows
 * a progress dialog and the progress view, then hands the item to fetchTrack; the info fields,
 * updateTrackInfo, prepareTrackInfoDialog and hideProgress are left for the subclass to use once
 * the info arrives. Dialog 2 reads trackInfo when it is built, so updateTrackInfo must run before
 * it is shown.
 */
package com.evdevia.mamoon1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What both player activities share: the playlist's tracks in columns, and a dialog with a
 * track's info. Each activity loads its playlist with its own manager and fetches a tapped track's
 * info with its own listener.
 */
abstract class TrackListActivity extends Activity {
	static final String PLAYLIST_FILE = "playlist.json";

	/**
	 * Parts of the info text, each starting blank so a part the subclass never sets shows as empty
	 * text rather than "null".
	 */
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoComment = "";
	String infoDescription = "";
	/** The text that the track info dialog shows. */
	String trackInfo = "";

	private View progress;
	private final List<AudioItem> items = new ArrayList<>();
	private RecyclerView.Adapter<?> adapter;

	/**
	 * Ignores what the broadcast carries and asks the subclass for its current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showTracks(getPlaylist());
		}
	};

	abstract Intent createLoadIntent();

	abstract String getLoadedAction();

	abstract Playlist getPlaylist();

	/** Fetches the track's info with the activity's own listener. */
	abstract void fetchTrack(AudioItem item);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_list);
		progress = findViewById(R.id.progress);
		RecyclerView tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		adapter = new TrackAdapter();
		tracks.setAdapter(adapter);
		IntentFilter filter = new IntentFilter(getLoadedAction());
		// the managers' broadcasts carry CATEGORY_DEFAULT, which a filter matches only if it lists it
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Started only after the receiver is registered, so the loaded broadcast from this load
		// cannot arrive before anything listens.
		startService(createLoadIntent());
	}

	@Override
	protected void onDestroy() {
		// The anonymous receiver holds this activity, so it must be unregistered here to match the
		// register in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Replaces the whole list; a null playlist leaves it empty.
	 */
	private void showTracks(Playlist playlist) {
		items.clear();
		if (playlist != null) {
			for (int i = 0; i < playlist.files.length; i++) {
				items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.root + playlist.files[i]));
			}
		}
		// A full refresh, since the new list may differ in length and content.
		adapter.notifyDataSetChanged();
	}

	void onTrackClicked(AudioItem item) {
		// Dialog 3 is the progress dialog; the info dialog is 2.
		showDialog(3);
		progress.setVisibility(View.VISIBLE);
		fetchTrack(item);
	}

	void hideProgress() {
		progress.setVisibility(View.GONE);
	}

	/** Drops the info dialog shown before, so that the next one shows the current info. */
	void prepareTrackInfoDialog() {
		// showDialog reuses a dialog once created, old message included, until removeDialog drops
		// it.
		removeDialog(2);
	}

	void updateTrackInfo() {
		trackInfo = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// The message is copied from trackInfo here, at creation, and not updated later.
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfo)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.fetching_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Uses Android's one-line list item, whose root view is the TextView itself, which is why
	 * itemView is cast.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Captured by the click listener, so each bind attaches a listener for the row's
			// current item.
			final AudioItem item = items.get(position);
			((TextView) holder.itemView).setText(item.title);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTrackClicked(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}
}
