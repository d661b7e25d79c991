/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable. Unlike the ready
 * callback, it leaves trackInfoTask and pendingTrackInfoItem unchanged.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172902_TrackInfoErrorRunnable
    implements Runnable
{

    final Radio172902 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio172902_TrackInfoErrorRunnable(Radio172902 radio)
    {
        this.radio = radio;
    }
}
