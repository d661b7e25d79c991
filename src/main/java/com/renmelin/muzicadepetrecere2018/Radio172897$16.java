package com.renmelin.muzicadepetrecere2018;

final class Radio172897$16 implements TrackInfoCallback {
    final Radio172897 radio;
    final AudioItem item;

    Radio172897$16(Radio172897 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The fields are filled before updateTrackInfoViews. A null trackInfo blanks artist, album
        // and year so values from the previous track are not shown.
        radio.removeDialog(3);
        Radio172897.clearTrackInfoCache(radio);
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

        Radio172897.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio172897.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
