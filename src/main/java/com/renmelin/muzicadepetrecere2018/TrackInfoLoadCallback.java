/*
 * StreamInfoTask callback that passes a result to radio.showTrackInfo along with its item. On
 * error it keeps the returned HTML in lastBadHtml only for codes -3 and -1.
 */
package com.renmelin.muzicadepetrecere2018;

final class TrackInfoLoadCallback
implements StreamInfoTask.Callback {

	private final Radio172898 radio;
	
	private final AudioItem item;
	
	TrackInfoLoadCallback(Radio172898 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int resultCode) {
		// Any other result code is ignored and leaves lastBadHtml as it was.
		switch (resultCode){
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}

}
