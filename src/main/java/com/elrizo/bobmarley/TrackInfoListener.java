package com.elrizo.bobmarley;

/**
 * Called with fetched track info. It closes the progress dialog, fills the owner's fields and
 * shows the track info dialog.
 */
final class TrackInfoListener implements TrackInfoCallback {

	final AudioPlayerActivity owner;
	
	final AudioItem item;
	
	TrackInfoListener(AudioPlayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		//progress dialog shown while fetching the track info
		owner.removeDialog(3);			
		
		AudioPlayerActivity.stopTrackInfoRequest(owner);
		
		owner.trackTitle = this.item.title;

		// With null info, artist, album and year become empty strings rather than null.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;					
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackPath = this.item.path;
		
		AudioPlayerActivity.updateInfoDialog(owner);
		
		owner.trackInfoShown = true;

		// The fields and updateInfoDialog must come first so the dialog is built from the new
		// values.
		AudioPlayerActivity.refreshControls(owner);
		
		//track info dialog
		owner.showDialog(2);					
	}
}
