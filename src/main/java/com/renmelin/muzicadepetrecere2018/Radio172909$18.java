package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172909$18
implements Runnable
{
	Radio172909$18(Radio172909 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Radio172909 radio;
}
