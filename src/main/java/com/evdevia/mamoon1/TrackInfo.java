/*
 * Parses a TrackData head with mp3agic's ID3v2TagFactory and keeps the tag's artist, album and
 * genre description, each made blank when the tag lacks it.
 */
package com.evdevia.mamoon1;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;

/**
 * What a track's tag tells of it.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	private TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/** Null when the data holds no readable tag. */
	static TrackInfo read(TrackData data) {
		try {
			ID3v2 tag = ID3v2TagFactory.createTag(data.head);
			return new TrackInfo(blankIfNull(tag.getArtist()), blankIfNull(tag.getAlbum()), blankIfNull(tag.getGenreDescription()));
		} catch (Exception e) {
			return null;
		}
	}

	private static String blankIfNull(String text) {
		return text == null ? "" : text;
	}
}
