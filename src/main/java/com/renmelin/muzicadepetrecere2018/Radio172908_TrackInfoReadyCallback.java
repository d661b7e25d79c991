/*
 * Handles fetched track info by closing the "getting track info" dialog, clearing the pending
 * metadata request and opening the track info dialog with the item's title and description plus
 * the result's artist, album and year.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172908_TrackInfoReadyCallback implements TrackInfoCallback {

	final Radio172908 radio;
	final AudioItem item;
	
	Radio172908_TrackInfoReadyCallback(Radio172908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3: "getting track info" dialog, 2: "showing track info" dialog
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
