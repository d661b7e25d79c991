/*
 * Fills Radio172902's track-info fields for one item and replaces dialog 3 with dialog 2. Clearing
 * trackInfoTask and pendingTrackInfoItem marks that no request is pending.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172902_TrackInfoReadyCallback
    implements TrackInfoCallback
{

    final Radio172902 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // With a null trackinfo, artist, album and year become empty strings, not null. The title
        // and description always come from the item.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
  
        // The scroll position is reset to the top, and showingTrackInfo is set before dialog 2 is
        // shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio172902_TrackInfoReadyCallback(Radio172902 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
