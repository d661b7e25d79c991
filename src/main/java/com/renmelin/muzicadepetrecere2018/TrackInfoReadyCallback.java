/*
 * Track info callback that closes dialog 3, clears the running fetch and fills the radio's fields
 * from the item and the received info. It then marks the info as shown and opens dialog 2. A null
 * trackInfo still opens the dialog, with empty artist, album and year, so only the title and
 * description appear.
 */
package com.renmelin.muzicadepetrecere2018;

final class TrackInfoReadyCallback
implements TrackInfoCallback {

	private final Radio172898 radio;
	
	private final AudioItem item;
	
	TrackInfoReadyCallback(Radio172898 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

    	 radio.removeDialog(3);
		 // The running fetch is cleared first, and then every shown field is set below.
		 radio.trackInfoTask = null; radio.trackInfoItem = null;
    	 radio.trackTitle = item.title;
    	
    	 if (trackInfo != null){
    		radio.trackArtist = trackInfo.artist;
    		radio.trackAlbum = trackInfo.album;
    		radio.trackYear = trackInfo.year;
    	 }else{
    		radio.trackArtist = "";
    		radio.trackAlbum = "";
    		radio.trackYear = "";
    	 }
    	// The shoutcast field is blanked in both branches, so old text from an earlier track is
    	// never shown.
    	radio.trackShoutcast = "";
    	radio.trackDescription = item.description;

    	// Each dialog starts at the top rather than at the previous track's scroll position.
    	radio.trackInfoScrollY = 0;

    	 radio.showingTrackInfo = true;
    	 radio.showDialog(2);
	}

}
