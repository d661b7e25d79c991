/*
 * Runnable that shows track info built only from the AudioItem's title and description. It closes
 * dialog 3, clears the pending fetch, blanks the other fields, resets the scroll position and
 * opens dialog 2.
 */
package com.renmelin.muzicadepetrecere2018;

final class ShowTrackInfoRunnable
implements Runnable {
	
	private final Radio172898 radio;
	
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Radio172898 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}
	   
    @Override
	public final void run() {
   	 radio.removeDialog(3);
	 radio.trackInfoTask = null; radio.trackInfoItem = null;
   	 radio.trackTitle = item.title;
   	 radio.trackArtist = "";
   	 radio.trackAlbum = "";
   	 radio.trackYear = "";
   	 radio.trackShoutcast = "";
   	 radio.trackDescription = item.description;
   	 
   	 radio.trackInfoScrollY = 0;

   	 radio.showingTrackInfo = true;
   	 radio.showDialog(2);
	}

}
