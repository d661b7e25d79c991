/*
 * Removes a dialog from the Radio172906 and shows a long toast saying track info could not be
 * obtained.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Radio172906 radio;

	TrackInfoFailedRunnable(Radio172906 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
