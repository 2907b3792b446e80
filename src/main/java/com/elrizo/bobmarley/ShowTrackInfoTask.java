package com.elrizo.bobmarley;

/**
 * Shows the info dialog with only title and description. The other fields are cleared so values
 * from the previous track don't appear.
 */
final class ShowTrackInfoTask implements Runnable {

	final Audioplayer_1632202410_8021491f87 owner;
	
	final AudioItem item;
	
	ShowTrackInfoTask(Audioplayer_1632202410_8021491f87 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		//progress dialog shown while fetching the track info
		owner.removeDialog(3);			
		
		owner.stopTrackInfoRequest();
		
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = this.item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = this.item.description;
		
		owner.updateTrackInfo();
		
		owner.showingTrackInfo = true;
		
		//track info dialog
		owner.showDialog(2);					
	}
}
