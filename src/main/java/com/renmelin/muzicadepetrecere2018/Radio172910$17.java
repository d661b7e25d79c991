package com.renmelin.muzicadepetrecere2018;

/**
 * Fallback that shows dialog 2 with only the item's title and description, and every other field
 * blank.
 */
final class Radio172910$17 implements Runnable {
	final Radio172910 owner;
	final AudioItem item;
	
	Radio172910$17(Radio172910 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio172910.hideTrackInfoProgress(owner);
		Radio172910.prepareTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio172910.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
