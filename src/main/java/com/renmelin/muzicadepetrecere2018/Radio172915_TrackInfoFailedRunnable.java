package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

/** This is the method that will be called when we were unable to
 * retrieve track info.
 */
final class Radio172915_TrackInfoFailedRunnable implements Runnable
{
    final Radio172915 radio;

    Radio172915_TrackInfoFailedRunnable(Radio172915 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 2 is not shown on failure.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
