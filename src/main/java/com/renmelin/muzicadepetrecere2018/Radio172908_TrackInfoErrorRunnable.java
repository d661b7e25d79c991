/*
 * Closes the "getting track info" dialog on radio and shows a long toast saying the track info
 * could not be fetched.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172908_TrackInfoErrorRunnable implements Runnable {

	final Radio172908 radio;
	
	Radio172908_TrackInfoErrorRunnable(Radio172908 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void run() {
        // 3: "getting track info" dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
