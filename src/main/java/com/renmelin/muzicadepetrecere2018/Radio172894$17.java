package com.renmelin.muzicadepetrecere2018;

/**
 * Shows the item's title and description with artist, album, year and shoutcast fields blanked,
 * then opens dialog 2.
 */
final class Radio172894$17 implements Runnable {
    final Radio172894                   radio;
    final AudioItem                     item;

    Radio172894$17(Radio172894 paramRadio, AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio172894.access$5200(radio);
        Radio172894.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio172894.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
