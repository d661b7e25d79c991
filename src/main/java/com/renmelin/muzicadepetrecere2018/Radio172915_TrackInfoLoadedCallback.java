package com.renmelin.muzicadepetrecere2018;

/** This is the method that will be called after
 * the track info has been loaded. It will display
 * the track info dialog.
 */
final class Radio172915_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio172915 radio;
    final AudioItem item;

    Radio172915_TrackInfoLoadedCallback(Radio172915 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

/** Show the track info dialog when it's ready.
 *
 * @param trackInfo Track info object, or null if none was found.
 */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is filled and shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;

        radio.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // With no track info these become empty strings, so no values from a previous track
            // remain.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
