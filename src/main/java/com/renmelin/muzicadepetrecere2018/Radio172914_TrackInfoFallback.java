package com.renmelin.muzicadepetrecere2018;

/**
 * Fills the fields from the track alone, blanking the looked-up ones, then opens the same dialog
 * as Radio172914_TrackInfoLoadedCallback.
 */
final class Radio172914_TrackInfoFallback implements Runnable
{
	final Radio172914 radio;
	final AudioItem track;
	
	Radio172914_TrackInfoFallback(Radio172914 radio, AudioItem track) { this.radio = radio; this.track = track; }
	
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
