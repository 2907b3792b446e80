/*
 * Runnable that presents an item without tag data. It removes dialog 3 and calls
 * stopTrackInfoRequest and refreshControls before touching the track fields. It then fills them
 * from the item with album, artist, year and comment blank, calls updateInfoDialog and shows
 * dialog 2.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833329_ff2f0b444e_ShowUntaggedTrackRunnable implements Runnable {
	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1600833329_ff2f0b444e_ShowUntaggedTrackRunnable(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		// Same result as a null track info: only the title and path come from the item, and every
		// other field is blank.
		activity.removeDialog(3);
		AudioPlayerActivity.stopTrackInfoRequest(activity);
		AudioPlayerActivity.refreshControls(activity);
		activity.trackTitle = item.title;
		activity.trackAlbum = "";
		activity.trackArtist = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		AudioPlayerActivity.updateInfoDialog(activity);
		// The flag is still set, so dialog 2 opens even without track info.
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
