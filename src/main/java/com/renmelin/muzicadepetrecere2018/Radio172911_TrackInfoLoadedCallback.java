/*
 * Applies a track info lookup result for one audio item to the radio: removes dialog 3, fills its
 * track info fields from the item and the result, then shows dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172911_TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem item;
	final Radio172911 radio;

	Radio172911_TrackInfoLoadedCallback(Radio172911 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackInfoRunnable();
		// A null result still takes title and description from the item and blanks artist, album
		// and year, so no earlier track's values remain.
		if (trackInfo != null) {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setUpTrackInfo();
		radio.showingTrackInfo = true;
		radio.killTrackInfoRunnable();
		radio.showDialog(2);
	}

}
