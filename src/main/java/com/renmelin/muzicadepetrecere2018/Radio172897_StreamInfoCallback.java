/*
 * Forwards a stream-info result for one audio item to the owning Radio172897 through
 * showTrackInfo; on error codes -1 or -3 it keeps the returned HTML in lastBadHtml.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172897_StreamInfoCallback implements StreamInfoTask.Callback {
    final Radio172897 radio;
    final AudioItem item;

    Radio172897_StreamInfoCallback(Radio172897 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int mesgId) {
        if (mesgId != -1 && mesgId != -3) {
        }
        else {
            radio.lastBadHtml = html;
        }
    }
}
