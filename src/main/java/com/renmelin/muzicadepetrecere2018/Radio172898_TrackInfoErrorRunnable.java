/*
 * Runnable that closes dialog 3 on the given Radio172898 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172898_TrackInfoErrorRunnable
implements Runnable {

	private final Radio172898 radio;
	
	Radio172898_TrackInfoErrorRunnable(Radio172898 radio){
		this.radio = radio;
	}
	
    @Override
	public final void run() {
   	 radio.removeDialog(3);
   	 Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
    
}
