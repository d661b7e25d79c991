/*
 * Fills the owner's track-info fields for one AudioItem and shows dialog 2. Title and description
 * come from the item, and artist, album and year come from the TrackInfo. It clears metadataTask
 * and pendingTrack, the same steps as Radio172910_ShowTrackInfoRunnable.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172910_TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio172910 owner;
	final AudioItem item;
	
	Radio172910_TrackInfoReadyCallback(Radio172910 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog goes first, then fields are filled and the scroll reset before dialog 2
		// is shown.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;

		// A null info still opens the dialog, with blank artist, album and year.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Shoutcast is always blank on this path, since TrackInfo supplies no value for it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
