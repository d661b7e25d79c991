/*
 * Fills the radio's track-info fields for one AudioItem once track info arrives, clears its
 * pending task and track, removes dialog 3 and shows dialog 2. Title and description always come
 * from the item; artist, album and year come from info, or are empty when info is null.
 */
package com.renmelin.muzicadepetrecere2018;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	
	final AudioItem item;
	final Radio172895 radio;
	
	TrackInfoCallbackImpl(Radio172895 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override final public void onTrackInfo(final TrackInfo info) {
		
		radio.removeDialog(3);
		
		radio.pendingTask = null;
		radio.pendingTrack = null;
		
		radio.trackInfoTitle = item.title;
		
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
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
