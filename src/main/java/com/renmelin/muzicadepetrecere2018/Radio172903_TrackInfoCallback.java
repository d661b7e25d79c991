/*
 * Turns tags for one audio item into the owner's track info fields, pairing them with the item's
 * own title and description, then opens the info dialog.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172903_TrackInfoCallback implements TrackInfoCallback
{
	final Radio172903 owner;
	final AudioItem item;

	Radio172903_TrackInfoCallback(final Radio172903 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		// Dialog 3: loading track info
		this.owner.removeDialog(3);
		// Clearing the task and pending track marks the lookup as done before the dialog opens.
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.trackInfoTitle = this.item.title;
		
		if (result != null)
		{
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		}
		else
		{
			// A null result blanks artist, album and year so no values from an earlier track
			// remain.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// Dialog 2: track info
		this.owner.showDialog(2);
	}
}
