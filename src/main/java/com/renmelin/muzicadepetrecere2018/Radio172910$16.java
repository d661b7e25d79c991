package com.renmelin.muzicadepetrecere2018;

final class Radio172910$16 implements TrackInfoCallback {
	final Radio172910 owner;
	final AudioItem item;
	
	Radio172910$16(Radio172910 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// The progress dialog goes first, then fields are filled and views updated before dialog 2
		// is shown.
		owner.removeDialog(3);
		Radio172910.hideTrackInfoProgress(owner);
		owner.trackInfoTitle = item.title;

		// Null info blanks artist, album and year so values from an earlier track are not shown.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio172910.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;

		Radio172910.prepareTrackInfo(owner);
		owner.showDialog(2);
	}
}
