/*
 * Receives track details for an AudioItem, copies them along with the item's own title and
 * description into the Radio172913 fields, then swaps one dialog for another; a null info blanks
 * artist, album and year.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172913_TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio172913 radio;
	final AudioItem item;

	Radio172913_TrackInfoReadyCallback(Radio172913 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast text and scroll position are reset for every track.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
