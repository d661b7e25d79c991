package com.renmelin.muzicadepetrecere2018;

final class Radio172897$17 implements Runnable {
    final Radio172897 radio;
    final AudioItem item;

    Radio172897$17(Radio172897 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows the dialog with only the title and description from the item. Every other
        // field is blanked before updateTrackInfoViews.
        radio.removeDialog(3);
        Radio172897.clearTrackInfoCache(radio);
        Radio172897.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum =  "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio172897.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
