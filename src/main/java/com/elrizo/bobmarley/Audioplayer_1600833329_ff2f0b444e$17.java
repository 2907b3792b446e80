package com.elrizo.bobmarley;

final class Audioplayer_1600833329_ff2f0b444e$17 implements TrackInfoCallback {
	final Audioplayer_1600833329_ff2f0b444e activity;
	final AudioItem item;

	Audioplayer_1600833329_ff2f0b444e$17(Audioplayer_1600833329_ff2f0b444e activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before the fields are refilled, and dialog 2 is shown only at the
		// end.
		activity.removeDialog(3);

		Audioplayer_1600833329_ff2f0b444e.resetTrackInfo(activity);

		activity.title = item.title;
		// Without track info, album, artist and year are cleared rather than left from the
		// previous track.
		if (trackInfo != null) {
			activity.album = trackInfo.album;
			activity.artist = trackInfo.artist;
			activity.year = trackInfo.year;
		} else {
			activity.album = "";
			activity.artist = "";
			activity.year = "";
		}
		// The comment is always cleared, even when track info is present.
		activity.comment = "";
		activity.path = item.path;
		
		Audioplayer_1600833329_ff2f0b444e.refreshTrackViews(activity);
		// Set after the views are refreshed and before dialog 2 opens.
		activity.infoLoaded = true;
		Audioplayer_1600833329_ff2f0b444e.dismissProgress(activity);
		activity.showDialog(2);
	}
}
