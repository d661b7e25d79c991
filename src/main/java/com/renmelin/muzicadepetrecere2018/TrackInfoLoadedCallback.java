/*
 * Handles a finished track-info lookup for one item: it clears the pending task, copies the item's
 * title and description plus the found artist, album and year into the radio, then stops the
 * refresh progress and opens dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    private final Radio172900 radio;
    private final AudioItem item;

    TrackInfoLoadedCallback(final Radio172900 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.gettingTrackInfoItem = null;
        // get track info
        radio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set empty instead of
        // kept from a previous track.
        if (info != null) {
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
        //set info into views before showing the dialog
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.stopRefreshProgress();
        radio.showDialog(2);
    }
}
