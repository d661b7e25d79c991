/*
 * Resets the track-info fields on the Radio172906 so they hold only the item's title and
 * description, clears the rest and the scroll position, marks info as showing, then swaps one
 * dialog for another.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172906_ShowTrackInfoRunnable implements Runnable {

	final Radio172906 radio;

	final AudioItem item;

	Radio172906_ShowTrackInfoRunnable(Radio172906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoLoader = null;
		radio.trackInfoItem = null;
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
