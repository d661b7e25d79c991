package com.renmelin.muzicadepetrecere2018;

/**
 * Fills the fields from the track alone, blanking the looked-up ones, then opens the same dialog
 * as TrackInfoLoadedCallback.
 */
final class TrackInfoFallback implements Runnable
{
	final Radio172914 radio;
	final AudioItem track;
	
	TrackInfoFallback(Radio172914 r, AudioItem t) { radio = r; track = t; }
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.stopRefreshSpinner();
		radio.saveListPosition();
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
