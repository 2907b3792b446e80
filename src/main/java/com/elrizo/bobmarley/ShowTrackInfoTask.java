/*
 * Runnable that closes the progress dialog, stops the track-info request and shows the info dialog
 * filled only from the item's title and path.
 */
package com.elrizo.bobmarley;

final class ShowTrackInfoTask implements Runnable {

	final AudioPlayerActivity owner;
	
	final AudioItem item;
	
	ShowTrackInfoTask(AudioPlayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		//progress dialog shown while fetching the track info
		owner.removeDialog(3);			
		
		AudioPlayerActivity.stopTrackInfoRequest(owner);
		
		AudioPlayerActivity.refreshControls(owner);
		
		owner.trackTitle = this.item.title;

		// Cleared so that values from a previously shown track do not appear in the dialog.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackPath = this.item.path;
		
		AudioPlayerActivity.updateInfoDialog(owner);
		
		owner.trackInfoShown = true;
		
		//track info dialog
		owner.showDialog(2);					
	}
}
