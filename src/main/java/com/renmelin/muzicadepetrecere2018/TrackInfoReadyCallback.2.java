package com.renmelin.muzicadepetrecere2018;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio172899 radio;
    final AudioItem item;

    TrackInfoReadyCallback(Radio172899 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before any fields change.
        radio.removeDialog(3);
        // Clear loading state
        Radio172899.clearLoadingState(radio);
        radio.trackTitle = this.item.title;

        // With no track info, artist, album and year are blanked, so values from an earlier track
        // do not remain.
        if(ti != null) {
            radio.trackArtist = ti.artist;
            radio.trackAlbum = ti.album;
            radio.trackYear = ti.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = this.item.description;

        // Fields are filled before refreshing, and showingTrackInfo is set before dialog 2 opens.
        Radio172899.refreshTrackFields(radio);
        radio.showingTrackInfo = true;
        Radio172899.updateTrackInfoViews(radio);
        radio.showDialog(2);
    }
}
