package com.renmelin.muzicadepetrecere2018;

/**
 * Passes each dialog result back to the owner together with the item this callback was made for.
 */
final class TrackResultCallback implements com.renmelin.muzicadepetrecere2018.StreamInfoTask.Callback
{
	final Radio172903 owner;
	final AudioItem item;

	TrackResultCallback(final Radio172903 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final com.renmelin.muzicadepetrecere2018.TrackInfo2 dialogResult)
	{
		this.owner.showTrackInfo(this.item, dialogResult);
	}
	
	@Override
	public final void onError(final String html, final int webViewError)
	{
		// Only codes -3 and -1 keep the HTML
		if (webViewError != -3 && webViewError != -1)
		{
			return;
		}
		// Other codes leave the previously stored lastHtml in place rather than clearing it.
		this.owner.lastHtml = html;
	}
}
