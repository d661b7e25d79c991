/*
 * Passes StreamInfoTask results for one AudioItem to radio.showTrackInfo; on error only codes -3
 * and -1 keep the returned HTML in radio.lastBadHtml, and other codes are ignored.
 */
package com.renmelin.muzicadepetrecere2018;

final class ItemSelectionListener implements StreamInfoTask.Callback {
	
	final AudioItem item;
	final Radio172895 radio;
	
    ItemSelectionListener(final Radio172895 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}		
    
	@Override final public void onError(String html, int code) {
		if ((code == -3) || (code == -1))
		{
			radio.lastBadHtml = html;					
		}
	}
	
	@Override final public void onResult(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}	
}
