/*
 * Shows the track-info dialog using only the item's own title and description. It removes dialog
 * 3, clears the pending request and info task, empties the artist, album, year and shoutcast
 * fields, resets the scroll position, then shows dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172909_ShowTrackInfoRunnable
implements Runnable
{
	Radio172909_ShowTrackInfoRunnable(Radio172909 radio, AudioItem item) 
	{
	    this.radio = radio;
	    this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

	final Radio172909 radio;
    final AudioItem item;
}
