/*
 * Removes dialog 3 and shows a long toast when track info could not be fetched; the radio is used
 * as the toast's context.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Radio172895 radio;
	
	TrackInfoErrorRunnable(Radio172895 radio) {
		this.radio = radio;
	}		
	
	@Override final public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
