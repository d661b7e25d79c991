/*
 * Forwards stream info lookup results for one audio item to the radio; on error it only records
 * the returned text, and other codes are dropped.
 */
package com.renmelin.muzicadepetrecere2018;

final class StreamInfoListener implements StreamInfoTask.Callback {

	final AudioItem item;
	final Radio172911 radio;

	StreamInfoListener (Radio172911 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onError(String info, int response) {
		// The returned text is only kept for response codes -3 and -1.
		if (response == -3 || response == -1) {
			radio.lastBadHtml = info;
			return;
		}
	}

	@Override
	public void onResult(TrackInfo2 trackInfo2) {
		radio.showTrackInfo2__(this.item, trackInfo2);
	}
}
