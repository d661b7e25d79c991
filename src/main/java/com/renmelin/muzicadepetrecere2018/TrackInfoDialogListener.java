/*
 * A StreamInfoTask callback that passes a successful TrackInfo2 result, together with the
 * AudioItem it was created for, to radio's showTrackInfo.
 */
package com.renmelin.muzicadepetrecere2018;

final class TrackInfoDialogListener implements StreamInfoTask.Callback {
    final Radio172899 radio;
    final AudioItem item;

    TrackInfoDialogListener(Radio172899 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int what) {
        // Only error codes -3 and -1 keep the HTML in radio.lastBadHtml; any other code is
        // ignored, and no error reaches the user.
        switch(what) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
