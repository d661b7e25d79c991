package com.renmelin.muzicadepetrecere2018;

/**
 * Fallback with the same end state as Radio172911_TrackInfoLoadedCallback given null info. Keep the
 * two in step.
 */
final class TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Radio172911 radio;

	TrackInfoFallback(Radio172911 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.dismissTrackInfoRunnable();
		radio.killTrackInfoRunnable();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setUpTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
