package com.renmelin.muzicadepetrecere2018;

/**
 * Callback for a stream info lookup on item.
 */
final class Radio172908_StreamInfoCallback implements StreamInfoTask.Callback {

	final Radio172908 radio;
	final AudioItem item;
	
	Radio172908_StreamInfoCallback(Radio172908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onResult(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Error codes -1 and -3 both record the html on radio. Any other code leaves
        // lastBadHtml unchanged.
        switch (code) {
            case -1:
            case -3:
                radio.lastBadHtml = html;
                break;
        }
    }

}
