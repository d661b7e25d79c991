/*
 * Once track info arrives, closes dialog 3 on the parent, clears its pending loader and item,
 * fills its track-info fields from the item and the info, and shows dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172901_TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio172901 radio; // parent
    final AudioItem item;

    Radio172901_TrackInfoLoadedCallback(Radio172901 aRadio, AudioItem item) {
        radio = aRadio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        radio.removeDialog(3);
        radio.currentLoader = null; radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank, the same result as
        // ShowEmptyTrackInfoRunnable.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Starts the track-info dialog scrolled to the top.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        radio.showDialog(2);

    }
}
