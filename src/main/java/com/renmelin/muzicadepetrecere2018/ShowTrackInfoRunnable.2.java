package com.renmelin.muzicadepetrecere2018;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio172899 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio172899 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clear loading state
        Radio172899.clearLoadingState(radio);
        Radio172899.updateTrackInfoViews(radio);
        // Only title and description come from the item. The other fields are cleared so an
        // earlier track's values do not show.
        radio.trackTitle = this.item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = this.item.description;

        Radio172899.refreshTrackFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
