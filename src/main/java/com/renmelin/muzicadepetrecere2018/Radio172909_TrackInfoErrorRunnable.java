/*
 * Closes dialog 3 and shows a long toast about failed track info, using the radio as Context. No
 * track fields change.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172909_TrackInfoErrorRunnable
implements Runnable
{
	Radio172909_TrackInfoErrorRunnable(Radio172909 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio172909 radio;
}
