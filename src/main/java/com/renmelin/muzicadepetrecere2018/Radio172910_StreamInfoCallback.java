/*
 * Routes StreamInfoTask results to the owning Radio172910: a result shows the item's track info,
 * and an error with code -3 or -1 keeps the returned HTML in lastHtml, while other codes are
 * ignored.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172910_StreamInfoCallback implements StreamInfoTask.Callback {
	final Radio172910 owner;
	final AudioItem item;
	
	Radio172910_StreamInfoCallback(Radio172910 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {			
		case -3:
		case -1:
			owner.lastHtml = html;
			break;
		}
	}
	
}
