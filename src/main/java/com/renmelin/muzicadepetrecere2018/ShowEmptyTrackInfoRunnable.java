package com.renmelin.muzicadepetrecere2018;

/**
 * Shows the item's title and description with every other field blank. The view is prepared before
 * the fields are filled, then the text is refreshed.
 */
final class ShowEmptyTrackInfoRunnable implements Runnable {

    final Radio172901 radio; // parent
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Radio172901 aRadio, AudioItem item) {
        radio = aRadio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio172901.hideTrackInfoProgress(radio);
        Radio172901.prepareTrackInfoView(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio172901.refreshTrackInfoText(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
