/*
 * Shows an item's info without reading any tags: removes dialog 3, clears the pending task, takes
 * the title and description from the item, sets artist, album, year and shoutcast to empty
 * strings, then opens dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172899_ShowTrackInfoRunnable implements Runnable {
    final Radio172899 radio;
    final AudioItem item;

    Radio172899_ShowTrackInfoRunnable(Radio172899 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clear loading state
        radio.trackInfoTask = null; radio.trackForInfo = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
