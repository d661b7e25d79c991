package com.renmelin.muzicadepetrecere2018;

/** Displays the track info dialog with only the item's
 * title and description filled in.
 */
final class EmptyTrackInfoRunnable implements Runnable
{
    final Radio172915 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio172915 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        // Only title and description come from the item; every other field is an empty string.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
