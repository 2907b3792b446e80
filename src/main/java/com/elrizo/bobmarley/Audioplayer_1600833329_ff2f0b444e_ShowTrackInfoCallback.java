/*
 * Callback that receives optional track info for the captured item and presents it. It removes
 * dialog 3 and calls stopTrackInfoRequest, then copies the item's title and path and the info's
 * album, artist and year into the activity. Finally it calls updateInfoDialog, sets
 * trackInfoShown, calls refreshControls and shows dialog 2.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833329_ff2f0b444e_ShowTrackInfoCallback implements TrackInfoCallback {
	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1600833329_ff2f0b444e_ShowTrackInfoCallback(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before the fields are refilled, and dialog 2 is shown only at the
		// end.
		activity.removeDialog(3);

		// Called right after dialog 3 is removed and before any track field changes.
		AudioPlayerActivity.stopTrackInfoRequest(activity);

		activity.trackTitle = item.title;
		// Without track info, album, artist and year are cleared rather than left from the
		// previous track.
		if (trackInfo != null) {
			activity.trackAlbum = trackInfo.album;
			activity.trackArtist = trackInfo.artist;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackAlbum = "";
			activity.trackArtist = "";
			activity.trackYear = "";
		}
		// The comment is always cleared, even when track info is present.
		activity.trackComment = "";
		activity.trackPath = item.path;
		
		AudioPlayerActivity.updateInfoDialog(activity);
		// Set after the views are refreshed and before dialog 2 opens.
		activity.trackInfoShown = true;
		AudioPlayerActivity.refreshControls(activity);
		activity.showDialog(2);
	}
}
