/*
 * Closes the "getting track info" dialog and opens the track info dialog using only the item's own
 * title and description: artist, album, year and shoutcast are blanked, the pending metadata
 * request is cleared and the scroll is reset.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172908_ShowTrackInfoRunnable implements Runnable {

	final Radio172908 radio;
	final AudioItem item;
	
	Radio172908_ShowTrackInfoRunnable(Radio172908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
        // 3: "getting track info" dialog, 2: "showing track info" dialog
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
