package com.elrizo.bobmarley;

final class Audioplayer_1600833329_ff2f0b444e$18 implements Runnable {
	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1600833329_ff2f0b444e$18(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		// Same result as a null track info: only the title and path come from the item, and every
		// other field is blank.
		activity.removeDialog(3);
		AudioPlayerActivity.access$5300(activity);
		AudioPlayerActivity.access$5500(activity);
		activity.trackTitle = item.title;
		activity.trackAlbum = "";
		activity.trackArtist = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		AudioPlayerActivity.access$5100(activity);
		// The flag is still set, so dialog 2 opens even without track info.
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
