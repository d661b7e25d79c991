/*
 * Passes a successful stream-info result to radio.showTrackInfo for the item. On error it stores
 * the returned HTML in radio.lastHtml only for response codes -3 and -1, and ignores the others.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172906_TrackInfoDialogListener implements StreamInfoTask.Callback {

	final Radio172906 radio;

	final AudioItem item;

	Radio172906_TrackInfoDialogListener(Radio172906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			radio.lastHtml = html;
		}
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		radio.showTrackInfo(item, result);
	}
}
