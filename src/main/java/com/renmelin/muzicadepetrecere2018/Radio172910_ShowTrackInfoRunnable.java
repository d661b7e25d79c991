/*
 * Fills the owner's track-info fields from the AudioItem alone, with blank artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2. Clearing metadataTask and pendingTrack
 * marks the pending lookup as done.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172910_ShowTrackInfoRunnable implements Runnable {
	final Radio172910 owner;
	final AudioItem item;
	
	Radio172910_ShowTrackInfoRunnable(Radio172910 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
