/*
 * Forwards a StreamInfoTask outcome for one AudioItem to a Radio172894 instance. A result is shown
 * through showTrackInfo, error codes -1 and -3 store the message in lastBadHtml, and other codes
 * are ignored.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172894_StreamInfoCallback implements StreamInfoTask.Callback {
    final Radio172894                   radio;
    final AudioItem                     item;

    Radio172894_StreamInfoCallback(Radio172894 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                radio.lastBadHtml = errorMessage;
                break;
            default:
                break;
        }
    }
}
