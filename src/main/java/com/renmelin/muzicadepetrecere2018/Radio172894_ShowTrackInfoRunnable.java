/*
 * Used as a Runnable on the radio: when run, it clears the radio's trackInfoTask and pendingTrack,
 * refills its track fields from the item and resets trackInfoScrollY before dialog 2 opens, so the
 * dialog reads only values set here.
 */
package com.renmelin.muzicadepetrecere2018;

/**
 * Shows the item's title and description with artist, album, year and shoutcast fields blanked,
 * then opens dialog 2.
 */
final class Radio172894_ShowTrackInfoRunnable implements Runnable {
    final Radio172894                   radio;
    final AudioItem                     item;

    Radio172894_ShowTrackInfoRunnable(Radio172894 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // The scroll offset restarts at 0 for each shown item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
