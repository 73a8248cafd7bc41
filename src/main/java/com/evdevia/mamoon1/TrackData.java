/*
 * Holds the fetched bytes as they came; TrackFetcher builds it and TrackInfo.read parses it.
 */
package com.evdevia.mamoon1;

/**
 * The head of a fetched track: its ID3v2 tag when it has one.
 */
final class TrackData {
	final byte[] head;

	TrackData(byte[] head) {
		this.head = head;
	}
}
