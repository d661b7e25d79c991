/*
 * Handles the result of a track info lookup for one item: it closes dialog 3, clears the pending
 * lookup, copies artist, album and year from the result into the Radio172905, and opens dialog 2
 * with the item's title and description.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172905_TrackInfoReadyCallback implements TrackInfoCallback {

final Radio172905 radio;
final AudioItem item;

Radio172905_TrackInfoReadyCallback(Radio172905 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
        }

@Override
public final void onTrackInfo(TrackInfo trackInfo) {

        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;

        // A null result leaves artist, album and year blank, the same as
        // Radio172905_ShowEmptyTrackInfoRunnable.
        if (trackInfo != null) {

        radio.trackInfoArtist = trackInfo.artist;
        radio.trackInfoAlbum = trackInfo.album;
        radio.trackInfoYear = trackInfo.year;

        } else {

                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                }

                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;

                radio.trackInfoScrollY = 0;
                radio.showingTrackInfo = true;
                radio.showDialog(2);
                }
                }
