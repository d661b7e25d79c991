package com.renmelin.muzicadepetrecere2018;

final class ShowTrackInfoTask implements Runnable {
	final Radio172913 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio172913 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as Radio172913_TrackInfoReadyCallback, but always leaves artist,
		// album and year blank.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
