package com.renmelin.muzicadepetrecere2018;

import com.renmelin.muzicadepetrecere2018.DialogTask.DialogListener;

/**
 * Passes the dialog result for this item back to the activity.
 */
final class PlaylistCallbackListener implements DialogListener {
	final Radio172893 radio;
	final AudioItem item;

	PlaylistCallbackListener(Radio172893 ctx, AudioItem i) {
		radio = ctx; item = i;
	}

	@Override
	public final void onDialogResult(DialogResult result) {
		radio.onPlaylistEntryLoaded(item, result);
	}

	@Override
	public final void onDialogButton(String html, int which) {
		// Only -3 and -1 record the html; any other button value is ignored.
		switch (which) {
		case -3:
			/* fall-through */
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
