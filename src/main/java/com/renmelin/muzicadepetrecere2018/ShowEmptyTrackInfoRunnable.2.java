package com.renmelin.muzicadepetrecere2018;

final class ShowEmptyTrackInfoRunnable implements Runnable {

final Radio172905 radio;
final AudioItem item;

ShowEmptyTrackInfoRunnable(Radio172905 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
        }

@Override
public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();

        // Only the item's title and description are shown. All other fields are blanked.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();
        // The flag is set before showDialog(2), as in TrackInfoReadyCallback.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        }
        }
