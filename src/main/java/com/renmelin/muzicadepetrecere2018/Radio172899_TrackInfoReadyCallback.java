/*
 * Receives the tags read for an item and shows them: removes dialog 3, clears the pending task,
 * fills the title and description from the item and the rest from the tags, then opens dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172899_TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio172899 radio;
    final AudioItem item;

    Radio172899_TrackInfoReadyCallback(Radio172899 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        // Clear loading state
        radio.trackInfoTask = null; radio.trackForInfo = null;
        radio.trackInfoTitle = this.item.title;

        // A null result leaves artist, album and year as empty strings, matching the defaults
        // TrackInfo uses for missing tags.
        if(ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        // Fields are filled before the scroll reset; showingTrackInfo is set before dialog 2 opens.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
