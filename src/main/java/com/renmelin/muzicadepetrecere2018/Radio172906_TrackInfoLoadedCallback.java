/*
 * Handles a finished track-info lookup. It closes dialog 3 and clears the radio's infoLoader and
 * trackInfoItem. It then fills the track-info fields from the item and the lookup result, and
 * opens dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172906_TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio172906 radio;

	final AudioItem item;

	Radio172906_TrackInfoLoadedCallback(Radio172906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoLoader = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no earlier track's values stay on
		// screen.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;	
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
