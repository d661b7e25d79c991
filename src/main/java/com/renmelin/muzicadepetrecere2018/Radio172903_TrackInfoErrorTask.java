/*
 * Runnable that closes the loading dialog and shows a long toast, using the owner as its context,
 * saying track info could not be fetched.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172903_TrackInfoErrorTask implements Runnable
{
	final Radio172903 owner;
	
	Radio172903_TrackInfoErrorTask(final Radio172903 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3: loading track info
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				 .show();
	}
}
