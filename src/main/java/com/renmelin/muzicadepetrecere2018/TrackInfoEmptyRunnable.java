/*
 * Shows the track-info dialog for an item when no looked-up details exist: it clears the pending
 * lookup, fills the info fields from the item alone and opens dialog 2 after closing dialog 3.
 */
package com.renmelin.muzicadepetrecere2018;

final class TrackInfoEmptyRunnable implements Runnable {

    private final Radio172900 radio;
    private final AudioItem item;

    TrackInfoEmptyRunnable(final Radio172900 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.gettingTrackInfoItem = null;
        radio.stopRefreshProgress();
        // get info about current track
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values left from an earlier track
        // do not appear.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        //set info into views before showing the dialog
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
