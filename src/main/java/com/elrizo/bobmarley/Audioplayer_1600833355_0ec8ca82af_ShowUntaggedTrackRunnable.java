/*
 * Runnable that opens dialog 2 for an item with no tag data. It removes dialog 3 and calls
 * stopTrackInfoRequest and refreshControls, then assigns title and path from the item with every
 * other track field blank. Last, it calls updateInfoDialog and sets trackInfoShown just before the
 * dialog is shown.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833355_0ec8ca82af_ShowUntaggedTrackRunnable implements Runnable {

	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1600833355_0ec8ca82af_ShowUntaggedTrackRunnable(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the title and description. Unlike the listener path,
		// refreshControls runs here before the fields are set.
		this.activity.removeDialog(3);
		AudioPlayerActivity.stopTrackInfoRequest(this.activity);
		AudioPlayerActivity.refreshControls(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackComment = "";
		this.activity.trackPath = this.item.path;
		AudioPlayerActivity.updateInfoDialog(this.activity);
		this.activity.trackInfoShown = true;
		this.activity.showDialog(2);
	}
}
