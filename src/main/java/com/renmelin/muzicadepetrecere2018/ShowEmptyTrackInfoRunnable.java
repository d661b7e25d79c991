/*
 * Does the same work as Radio172901_TrackInfoLoadedCallback given null info: it closes dialog 3,
 * clears the pending loader and item, and shows dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

/**
 * Shows the item's title and description with every other field blank.
 */
final class ShowEmptyTrackInfoRunnable implements Runnable {

    final Radio172901 radio; // parent
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Radio172901 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.currentLoader = null; radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resets scrolling, so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
