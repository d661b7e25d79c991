package com.renmelin.muzicadepetrecere2018;

/**
 * Passes the stream info result for this item back to the activity.
 */
final class PlaylistCallbackListener implements StreamInfoTask.Callback {
	final Radio172893 radio;
	final AudioItem item;

	PlaylistCallbackListener(Radio172893 ctx, AudioItem i) {
		radio = ctx; item = i;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		radio.onPlaylistEntryLoaded(item, result);
	}

	@Override
	public final void onError(String html, int which) {
		// Only -3 and -1 record the html; any other error code is ignored.
		switch (which) {
		case -3:
			/* fall-through */
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
