package com.elrizo.bobmarley;

final class Audioplayer_1600833355_0ec8ca82af$17 implements TrackInfoCallback {

	final AudioPlayerActivity this$0;
	final AudioItem item;

	Audioplayer_1600833355_0ec8ca82af$17(AudioPlayerActivity activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		AudioPlayerActivity.access$5300(this.this$0);
		this.this$0.trackTitle = this.item.title;
		// A null info still opens dialog 2, with artist, album and genre set to empty strings
		// rather than null.
		if(info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackYear = info.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}

		this.this$0.trackComment = "";
		this.this$0.trackPath = this.item.path;
		AudioPlayerActivity.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
		AudioPlayerActivity.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
