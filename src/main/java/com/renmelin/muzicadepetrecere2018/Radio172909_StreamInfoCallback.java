/*
 * Routes a StreamInfoTask outcome for one item to Radio172909. A result is passed with that item
 * to showTrackInfo, and an error may keep its message.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172909_StreamInfoCallback
implements StreamInfoTask.Callback
{
	Radio172909_StreamInfoCallback(Radio172909 radio, AudioItem item) 
	{
	    this.radio = radio;
	    this.item = item;
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -1 and -3 store the message; other codes are ignored.
		if ( (code == -1) || (code == -3) )
			this.radio.lastBadHtml = message;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		this.radio.showTrackInfo(this.item, trackInfo);
	}

	final Radio172909 radio; 
    final AudioItem item;
}
