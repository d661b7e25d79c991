package com.renmelin.muzicadepetrecere2018;

final class TrackInfoReadyCallback implements TrackInfoCallback {

final Radio172905 radio;
final AudioItem item;

TrackInfoReadyCallback(Radio172905 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
        }

@Override
public final void onTrackInfo(TrackInfo trackInfo) {

        // Fields are reset before filling, so nothing from a previous track remains.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {

        radio.trackInfoArtist = trackInfo.artist;
        radio.trackInfoAlbum = trackInfo.album;
        radio.trackInfoYear = trackInfo.year;

        } else {

                // With no track info, artist, album and year are blanked. Title and description
                // always come from the item.
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                }

                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;

                radio.updateTrackInfoViews();
                radio.showingTrackInfo = true;
                // Prepared after the views are updated and before showDialog(2).
                radio.prepareTrackInfoDialog();
                radio.showDialog(2);
                }
                }
