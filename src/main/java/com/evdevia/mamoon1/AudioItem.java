/*
 * Immutable holder of a track's title, description and source URI, which fetchTrack passes on.
 */
package com.evdevia.mamoon1;

/**
 * One track as the player lists it.
 */
final class AudioItem {
	final String title;
	final String description;
	final String uri;

	AudioItem(String title, String description, String uri) {
		this.title = title;
		this.description = description;
		this.uri = uri;
	}
}
