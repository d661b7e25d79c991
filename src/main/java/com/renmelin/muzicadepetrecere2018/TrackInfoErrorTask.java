/*
 * Closes dialog 3 and shows a long toast telling the user that the track info could not be loaded.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio172893 radio;

	TrackInfoErrorTask(Radio172893 ctx) { radio = ctx; }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
