/*
 * Closes dialog 3 on the radio and shows a long toast saying track info could not be obtained,
 * using the radio as the toast's context.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class Radio172900_TrackInfoErrorRunnable implements Runnable {

    private final Radio172900 radio;

    Radio172900_TrackInfoErrorRunnable(final Radio172900 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // show error message
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
