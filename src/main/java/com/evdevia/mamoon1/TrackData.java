package com.evdevia.mamoon1;

/**
 * The head of a fetched track: its ID3v2 tag when it has one.
 */
final class TrackData {
	final String uri;
	final byte[] head;

	TrackData(String uri, byte[] head) {
		this.uri = uri;
		this.head = head;
	}
}
