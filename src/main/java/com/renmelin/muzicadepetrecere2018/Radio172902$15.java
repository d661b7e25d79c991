package com.renmelin.muzicadepetrecere2018;

/**
 * Passes the text-info dialog outcome on to radio.
 */
final class TrackDialogListener implements StreamInfoTask.Callback
{
    final Radio172902 radio;
    final AudioItem item;

    TrackDialogListener(Radio172902 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int exception)
    {
        // Only codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
        if(exception == -3 || exception == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 dialogresult)
    {
        radio.onTrackInfoReady(item, dialogresult);
    }
}
