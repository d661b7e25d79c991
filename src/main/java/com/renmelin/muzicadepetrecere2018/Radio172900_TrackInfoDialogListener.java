/*
 * Passes the result of a StreamInfoTask for one audio item back to the Radio172900 instance, which
 * shows the track info for that item.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172900_TrackInfoDialogListener implements StreamInfoTask.Callback {

    private final Radio172900 radio;
    private final AudioItem item;

    Radio172900_TrackInfoDialogListener(final Radio172900 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 holder) {
        radio.showTrackInfo(item, holder);
    }

    @Override
    public final void onError(final String html, final int errorReason) {
        // Only reasons -3 and -1 keep the returned html in lastBadHtml; any other reason is
        // ignored and nothing is shown.
        switch (errorReason) {
            case -3:
            case -1:
                // store last html
                radio.lastBadHtml = html;
        }
    }
}
