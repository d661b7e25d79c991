package com.renmelin.muzicadepetrecere2018;

/**
 * Takes fetched track info for one AudioItem, fills the radio's track fields, and swaps dialog 3
 * for dialog 2. Title and description always come from the item. Artist, album and year come from
 * the info, or become empty strings when the info is null.
 */
final class Radio172894_TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio172894                   radio;
    final AudioItem                     item;

    Radio172894_TrackInfoReadyCallback(Radio172894 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackTitle = item.title;
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // The Shoutcast field and the scroll position are reset, so nothing is carried over from a
        // previously shown track.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
