/*
 * Receives a StreamInfoTask outcome for one audio item. A result goes to the radio's showTrackInfo
 * together with the item this callback was built with, and an error may record its URL.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172905_TrackInfoLoadCallback implements StreamInfoTask.Callback {


final Radio172905 radio;
final AudioItem item;

Radio172905_TrackInfoLoadCallback(Radio172905 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
        }

@Override
public final void onResult(TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);
        }

@Override
public final void onError(String url, int result) {
        // Only results -3 and -1 record the URL in lastFailedUrl. Other codes are ignored.
        if ((result == -3) ||
        (result == -1)) {
        radio.lastFailedUrl=url;
        }
        }

    }
