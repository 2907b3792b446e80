/*
 * Callback that turns optional track info for the captured item into the activity's track fields
 * and opens dialog 2. After removing dialog 3 and calling stopTrackInfoRequest, it sets title and
 * path from the item. It then calls updateInfoDialog, sets trackInfoShown and calls
 * refreshControls before showing the dialog.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833355_0ec8ca82af_ShowTrackInfoCallback implements TrackInfoCallback {

	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1600833355_0ec8ca82af_ShowTrackInfoCallback(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.activity.removeDialog(3);
		AudioPlayerActivity.stopTrackInfoRequest(this.activity);
		this.activity.trackTitle = this.item.title;
		// A null info still opens dialog 2, with artist, album and year set to empty strings
		// rather than null.
		if(info != null) {
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}

		// Cleared even when info is present, since info supplies no comment here.
		this.activity.trackComment = "";
		this.activity.trackPath = this.item.path;
		AudioPlayerActivity.updateInfoDialog(this.activity);
		this.activity.trackInfoShown = true;
		AudioPlayerActivity.refreshControls(this.activity);
		this.activity.showDialog(2);
	}
}
