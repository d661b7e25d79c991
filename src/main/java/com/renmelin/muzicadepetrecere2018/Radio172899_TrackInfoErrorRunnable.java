/*
 * When run, removes dialog 3 from radio and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172899_TrackInfoErrorRunnable implements Runnable {
    final Radio172899 radio;

    Radio172899_TrackInfoErrorRunnable(Radio172899 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
