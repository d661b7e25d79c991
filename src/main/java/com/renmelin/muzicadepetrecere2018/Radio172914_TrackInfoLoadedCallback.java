/*
 * Copies the track's title and description, plus the artist, album and year from the looked-up
 * info, into the radio activity's fields, then closes dialog 3 and opens dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172914_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio172914 radio;
	final AudioItem track;
	
	Radio172914_TrackInfoLoadedCallback(Radio172914 r, AudioItem t) { radio = r; track = t; }
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.stopRefreshSpinner();
		radio.trackInfoTitle = track.title;
		// A null result blanks artist, album and year, so the dialog shows only the track's own
		// fields.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always blank here, and the scroll position restarts at the top.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.saveListPosition();
		radio.showDialog(2);
	}
}
