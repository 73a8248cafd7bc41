/*
 * Both calls replace the one volatile reference, so readers on other threads see whichever came
 * last.
 */
package com.evdevia.mamoon1;

/**
 * Where the playlist managers hand the playlists they load and expand, for the player.
 */
final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
