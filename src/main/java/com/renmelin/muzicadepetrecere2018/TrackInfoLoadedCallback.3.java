package com.renmelin.muzicadepetrecere2018;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio172906 radio;

	final AudioItem item;

	TrackInfoLoadedCallback(Radio172906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The fields are filled before updateTrackInfoFields runs, so it sees this track's values.
		radio.removeDialog(3);
		Radio172906.clearTrackInfoFields(radio);
		radio.trackInfoTitle = item.title;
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
		Radio172906.updateTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		Radio172906.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
