package com.elrizo.bobmarley;

final class Audioplayer_1600833355_0ec8ca82af$18 implements Runnable {

	final AudioPlayerActivity this$0;
	final AudioItem item;

	Audioplayer_1600833355_0ec8ca82af$18(AudioPlayerActivity activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the title and description. Unlike the listener path,
		// access$5500 runs here before the fields are set.
		this.this$0.removeDialog(3);
		AudioPlayerActivity.access$5300(this.this$0);
		AudioPlayerActivity.access$5500(this.this$0);
		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.item.path;
		AudioPlayerActivity.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
		this.this$0.showDialog(2);
	}
}
