package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

/**
 * Closes dialog id 3 on the given Radio172894 and shows a long toast with the
 * unable_to_get_track_info message, using the radio as the context.
 */
final class Radio172894_TrackInfoErrorRunnable implements Runnable {
    final Radio172894                   radio;

    Radio172894_TrackInfoErrorRunnable(Radio172894 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
