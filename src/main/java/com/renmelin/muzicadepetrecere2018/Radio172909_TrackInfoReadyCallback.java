/*
 * Fills the track-info fields once track info arrives, taking the title and description from the
 * item and the artist, album and year from the result. It first closes dialog 3 and clears the
 * pending request, and then shows dialog 2 with the scroll position reset.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172909_TrackInfoReadyCallback
implements TrackInfoCallback
{
	Radio172909_TrackInfoReadyCallback(Radio172909 radio, AudioItem item) 
	{
	    this.radio = radio;
	    this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

	final Radio172909 radio; 
    final AudioItem item;
}
