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
        Radio172915.clearTrackInfo(radio);
        // The refresh here comes before the fields are filled. Only title and description come
        // from the item; every other field is an empty string.
        Radio172915.refreshTrackInfoDialog(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio172915.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
