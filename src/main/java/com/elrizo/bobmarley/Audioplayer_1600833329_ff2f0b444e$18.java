package com.elrizo.bobmarley;

final class Audioplayer_1600833329_ff2f0b444e$18 implements Runnable {
	final Audioplayer_1600833329_ff2f0b444e activity;
	final AudioItem item;

	Audioplayer_1600833329_ff2f0b444e$18(Audioplayer_1600833329_ff2f0b444e activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		// Same result as a null track info: only the title and path come from the item, and every
		// other field is blank.
		activity.removeDialog(3);
		Audioplayer_1600833329_ff2f0b444e.resetTrackInfo(activity);
		Audioplayer_1600833329_ff2f0b444e.dismissProgress(activity);
		activity.title = item.title;
		activity.album = "";
		activity.artist = "";
		activity.year = "";
		activity.comment = "";
		activity.path = item.path;
		Audioplayer_1600833329_ff2f0b444e.refreshTrackViews(activity);
		// The flag is still set, so dialog 2 opens even without track info.
		activity.infoLoaded = true;
		activity.showDialog(2);
	}
}
