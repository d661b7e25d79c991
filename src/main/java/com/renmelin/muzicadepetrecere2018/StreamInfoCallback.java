/*
 * Passes a stream info task's result to the parent's showTrackInfo along with the item; for
 * errors, only codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.renmelin.muzicadepetrecere2018;

final class StreamInfoCallback implements StreamInfoTask.Callback {

    final Radio172901 radio; // parent
    final AudioItem item;

    StreamInfoCallback(Radio172901 aRadio, AudioItem item) {
        radio = aRadio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info2) {
        radio.showTrackInfo(item, info2);
    }

    @Override
    public final void onError(String html, int metaInt) {
        if (metaInt == -3 || metaInt == -1) {
            radio.lastBadHtml = html;
        }
    }
}
