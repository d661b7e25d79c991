package com.renmelin.muzicadepetrecere2018;

final class Radio172897_ShowTrackInfoRunnable implements Runnable {
    final Radio172897 radio;
    final AudioItem item;

    Radio172897_ShowTrackInfoRunnable(Radio172897 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows the dialog with only the title and description from the item. Every other
        // field is blanked before the scroll reset.
        radio.removeDialog(3);
        radio.metadataTask = null; radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum =  "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
