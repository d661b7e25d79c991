package com.renmelin.muzicadepetrecere2018;

/** Callback that hands stream info results over to Radio172915.
 *
 */
final class Radio172915_StreamInfoCallback implements StreamInfoTask.Callback
{
    final Radio172915 radio;
    final AudioItem item;

    Radio172915_StreamInfoCallback(Radio172915 fragment, AudioItem audioItem)
    {
        radio = fragment;
        item = audioItem;
    }

/**
 * Show the track info when it's ready.
 * @param trackInfo2    The retrieved stream info.
 */
    @Override
    public final void onResult(TrackInfo2 trackInfo2)
    {
        radio.showTrackInfo(item, trackInfo2);
    }

/**
 * Remembers the text when the status code is -3 or -1.
 *
 * @param text  Text returned with the status.
 * @param i     Status code.
 */
    @Override
    public final void onError(String text, int i)
    {
        // Any other code leaves lastBadHtml unchanged, so it keeps the text from the last -3 or -1
        // error.
        if (i != -3 && i != -1) return;
        radio.lastBadHtml = text;
    }
}
