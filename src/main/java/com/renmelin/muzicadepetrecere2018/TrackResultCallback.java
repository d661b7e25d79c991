package com.renmelin.muzicadepetrecere2018;

/**
 * Passes each stream info result to the owner together with the item this callback was made for.
 */
final class TrackResultCallback implements StreamInfoTask.Callback
{
	final Radio172903 owner;
	final AudioItem item;

	TrackResultCallback(final Radio172903 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 info)
	{
		this.owner.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(final String html, final int code)
	{
		// Only codes -3 and -1 keep the HTML
		if (code != -3 && code != -1)
		{
			return;
		}
		// Other codes leave the previously stored lastHtml in place rather than clearing it.
		this.owner.lastHtml = html;
	}
}
