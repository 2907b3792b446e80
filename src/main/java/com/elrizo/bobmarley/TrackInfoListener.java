package com.elrizo.bobmarley;

/**
 * Called with fetched track info. It closes the progress dialog, fills the owner's fields and
 * shows the track info dialog.
 */
final class TrackInfoListener implements TrackInfoCallback {

	final Audioplayer_1632202410_8021491f87 owner;
	
	final AudioItem item;
	
	TrackInfoListener(Audioplayer_1632202410_8021491f87 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		//progress dialog shown while fetching the track info
		owner.removeDialog(3);			
		
		owner.stopTrackInfoRequest();
		
		owner.trackInfoTitle = this.item.title;

		// With null info, artist, album and genre become empty strings rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoGenre = info.genre;					
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoDescription = this.item.description;
		
		owner.updateTrackInfo();
		
		owner.showingTrackInfo = true;

		// The fields and updateTrackInfo must come first so the dialog is built from the new
		// values.
		owner.prepareTrackInfoDialog();
		
		//track info dialog
		owner.showDialog(2);					
	}
}
