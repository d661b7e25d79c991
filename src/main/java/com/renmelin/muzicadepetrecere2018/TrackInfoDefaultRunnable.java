/*
 * Shows track info for an AudioItem without fetched metadata, using the same steps as
 * TrackInfoCallbackImpl but always leaving artist, album, year and shoutcast empty.
 */
package com.renmelin.muzicadepetrecere2018;

final class TrackInfoDefaultRunnable implements Runnable {

	final AudioItem item;
	final Radio172895 radio;
	
	TrackInfoDefaultRunnable(Radio172895 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override final public void run() {
		
		radio.removeDialog(3);
		
		radio.pendingTask = null;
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
