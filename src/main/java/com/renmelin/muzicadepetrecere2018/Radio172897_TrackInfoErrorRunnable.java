/*
 * Runnable that closes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172897_TrackInfoErrorRunnable implements Runnable {
    final Radio172897 radio;

    Radio172897_TrackInfoErrorRunnable(Radio172897 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
