package com.renmelin.muzicadepetrecere2018;

/**
 * Ends the same way as Radio172902_TrackInfoReadyCallback when no track info arrives: only the
 * title and description are filled.
 */
final class Radio172902_ShowTrackInfoRunnable
    implements Runnable
{

    final Radio172902 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;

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

    Radio172902_ShowTrackInfoRunnable(Radio172902 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
