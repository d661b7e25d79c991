/*
 * Closes dialog 3 on the parent Radio172901 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172901_TrackInfoErrorRunnable implements Runnable {

    final Radio172901 radio; // parent

    Radio172901_TrackInfoErrorRunnable(Radio172901 aRadio) {
        radio = aRadio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
