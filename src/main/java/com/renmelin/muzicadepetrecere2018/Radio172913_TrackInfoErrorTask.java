/*
 * Reports a failed track-info lookup by closing dialog 3 and showing a long toast, with the radio
 * as Context. Track-info fields are left unchanged.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172913_TrackInfoErrorTask implements Runnable {
	final Radio172913 radio;

	Radio172913_TrackInfoErrorTask(Radio172913 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast is shown.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
