/*
 * Shows track info for an item without a lookup: it closes dialog 3, clears the pending lookup on
 * the Radio172905, fills the info fields from the item's title and description with the others
 * blank, and opens dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172905_ShowEmptyTrackInfoRunnable implements Runnable {

final Radio172905 radio;
final AudioItem item;

Radio172905_ShowEmptyTrackInfoRunnable(Radio172905 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
        }

@Override
public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;

        // Only the title and description come from the item.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), as in Radio172905_TrackInfoReadyCallback.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        }
        }
