/*
 * Passes a StreamInfoTask outcome for one AudioItem to Radio172902. A result goes to
 * onTrackInfoReady with the item. Error codes -3 and -1 record the URI in lastBadHtml, and other
 * errors are ignored.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172902_StreamInfoCallback implements StreamInfoTask.Callback
{
    final Radio172902 radio;
    final AudioItem item;

    Radio172902_StreamInfoCallback(Radio172902 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int code)
    {
        if(code == -3 || code == -1)
            radio.lastBadHtml = uri;
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        radio.onTrackInfoReady(item, info);
    }
}
