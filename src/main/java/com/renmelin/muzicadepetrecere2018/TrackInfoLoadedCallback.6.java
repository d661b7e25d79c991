package com.renmelin.muzicadepetrecere2018;

/** This is the method that will be called after
 * the track info has been loaded. It will display
 * the track info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio172915 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio172915 radio, AudioItem item)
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
        Radio172915.clearTrackInfo(radio);

        radio.trackTitle = item.title;

        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else
        {
            // With no track info these become empty strings, so no values from a previous track
            // remain.
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }

        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        Radio172915.updateTrackInfoViews(radio);
        // The flag is set before the dialog is refreshed and shown.
        radio.showingTrackInfo = true;
        Radio172915.refreshTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
