/*
 * Closes dialog 3 on a Radio172905 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.renmelin.muzicadepetrecere2018;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

final Radio172905 radio;

UnableToGetTrackInfoRunnable(Radio172905 radio) {

        this.radio = radio;
        }

@Override
public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        }
