package com.renmelin.muzicadepetrecere2018;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio172906 radio;

	final AudioItem item;

	ShowTrackInfoRunnable(Radio172906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Only the title and description are shown here. Every other field is blanked so nothing
		// from an earlier track remains.
		radio.removeDialog(3);
		Radio172906.clearTrackInfoFields(radio);
		Radio172906.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio172906.updateTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
