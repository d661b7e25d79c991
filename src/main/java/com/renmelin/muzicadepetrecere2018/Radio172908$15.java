package com.renmelin.muzicadepetrecere2018;

import android.content.DialogInterface;

/**
 * Callback for a stream info lookup on item.
 */
final class Radio172908$15 implements StreamInfoTask.Callback {

	final Radio172908 radio;
	final AudioItem item;
	
	Radio172908$15(Radio172908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onResult(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int which) {
        // Positive and neutral buttons both record the HTML on radio. Any other button leaves
        // lastBadHtml unchanged.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                radio.lastBadHtml = html;
                break;
        }
    }

}
