/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving
 * metadataTask and pendingTrack unchanged.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172910_TrackInfoErrorRunnable implements Runnable {
	final Radio172910 owner;
	
	Radio172910_TrackInfoErrorRunnable(Radio172910 radio) {
		this.owner = radio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
