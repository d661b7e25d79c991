/*
 * Fills the activity's track-info fields from a loaded TrackInfo, using empty strings for artist,
 * album and year when the result is null. Title and description always come from the item, and
 * shoutcast is cleared. It then shows the track-info dialog, removes it again and shows dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Radio172893 radio;
	final AudioItem item;

	TrackInfoLoadedListener(Radio172893 ctx, AudioItem i) {
		radio = ctx; item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.removeTrackInfoSmallDialog();
		radio.trackInfoTitle = item.title;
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
		radio.showTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.removeTrackInfoDialog();
		radio.showDialog(2);
	}
}
