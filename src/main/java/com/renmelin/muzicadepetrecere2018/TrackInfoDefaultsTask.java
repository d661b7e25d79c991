/*
 * Runnable that opens the track info dialog with no tags: it clears the pending lookup, takes
 * title and description from the item and blanks every tag field.
 */
package com.renmelin.muzicadepetrecere2018;

final class TrackInfoDefaultsTask implements Runnable
{
	final Radio172903 owner;
	final AudioItem item;

	TrackInfoDefaultsTask(final Radio172903 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3: loading track info
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Scroll goes back to the top so new info does not open where the last was left.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// Dialog 2: track info
		this.owner.showDialog(2);
	}
}
