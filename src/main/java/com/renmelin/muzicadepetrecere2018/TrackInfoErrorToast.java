/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Radio172911 ref__;

	TrackInfoErrorToast(Radio172911 ref) {
		ref__ = ref;
	}

	@Override
	public void run() {
		ref__.removeDialog(3);
		Toast toast = Toast.makeText(ref__, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
