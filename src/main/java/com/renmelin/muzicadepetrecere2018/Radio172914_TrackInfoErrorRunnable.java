/*
 * Removes dialog 3 from the radio activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172914_TrackInfoErrorRunnable implements Runnable
{
	final Radio172914 radio;
	
	Radio172914_TrackInfoErrorRunnable(Radio172914 r) { radio = r; }
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
