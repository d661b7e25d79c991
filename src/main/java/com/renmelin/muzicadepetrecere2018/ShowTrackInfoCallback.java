/*
 * Passes a stream-info result for an AudioItem to Radio172913.showTrackInfo; on error it keeps the
 * returned HTML in lastBadHtml only for codes -3 and -1 and ignores the rest.
 */
package com.renmelin.muzicadepetrecere2018;

final class ShowTrackInfoCallback implements StreamInfoTask.Callback {
	final Radio172913 radio;
	final AudioItem item;

	ShowTrackInfoCallback(Radio172913 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int httpResponseCode) {
		switch (httpResponseCode) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
