package com.renmelin.muzicadepetrecere2018;

final class Radio172897_TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio172897 radio;
    final AudioItem item;

    Radio172897_TrackInfoReadyCallback(Radio172897 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The fields are filled before the scroll reset. A null trackInfo blanks artist, album
        // and year so values from the previous track are not shown.
        radio.removeDialog(3);
        radio.metadataTask = null; radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum =  "";
            radio.trackInfoYear = "";
        }

        // The shoutcast field is always cleared, whatever trackInfo holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
