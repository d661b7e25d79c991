/*
 * Resets the activity's track-info fields to the item's title and description, with artist, album,
 * year and shoutcast left empty. It then closes dialog 3 and both track-info dialogs and shows the
 * track info again through dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class TrackInfoClearTask implements Runnable {
	final Radio172893 radio;
	final AudioItem item;

	TrackInfoClearTask(Radio172893 ctx, AudioItem i) {
		radio = ctx; item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeTrackInfoSmallDialog();
		radio.removeTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
