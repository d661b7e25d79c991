/*
 * Passes stream info for one track to the radio activity for display; on error code -1 or -3 it
 * keeps the returned HTML in radio.lastBadHtml and ignores other codes.
 */
package com.renmelin.muzicadepetrecere2018;

final class Radio172914_StreamInfoCallback implements StreamInfoTask.Callback
{
	final Radio172914 radio;
	final AudioItem track;
	
	Radio172914_StreamInfoCallback(Radio172914 radio, AudioItem track) { this.radio = radio; this.track = track; }
	
	@Override
	public final void onResult(TrackInfo2 info)
	{
		radio.showTrackInfo(track, info);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
		case -1:
		case -3:
			radio.lastBadHtml = html;
			break;
		}
	}
}
