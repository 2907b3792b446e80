/*
 * When track info arrives, closes dialog 3 and stops the pending request. It then copies the
 * item's title and path, plus any artist, album and year, into the activity. Finally it updates
 * the info dialog, marks the info as shown, refreshes the controls and opens dialog 2.
 */
package com.elrizo.bobmarley;

final class TrackInfoDialogListener implements TrackInfoCallback
{

	final AudioPlayerActivity activity; final AudioItem item;	
	
	TrackInfoDialogListener(AudioPlayerActivity activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		AudioPlayerActivity.stopTrackInfoRequest(activity);
		activity.trackTitle = item.title;
		// A null result leaves artist, album and year empty; title and URL always come from the
		// item.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// The comment field is always cleared, even when track info is present.
		activity.trackComment = "";
		activity.trackPath = item.path;
		AudioPlayerActivity.updateInfoDialog(activity);
		activity.trackInfoShown = true;
		AudioPlayerActivity.refreshControls(activity);
		activity.showDialog(2);
		return;
	}


};
