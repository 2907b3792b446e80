package com.elrizo.bobmarley;

final class Audioplayer_1600833355_0ec8ca82af$17 implements TrackInfoListener {

	final Audioplayer_1600833355_0ec8ca82af this$0;
	final AudioItem item;

	Audioplayer_1600833355_0ec8ca82af$17(Audioplayer_1600833355_0ec8ca82af activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audioplayer_1600833355_0ec8ca82af.access$5300(this.this$0);
		this.this$0.infoTitle = this.item.title;
		// A null info still opens dialog 2, with artist, album and genre set to empty strings
		// rather than null.
		if(info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoGenre = info.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}

		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.item.description;
		Audioplayer_1600833355_0ec8ca82af.access$5100(this.this$0);
		this.this$0.infoDialogShown = true;
		Audioplayer_1600833355_0ec8ca82af.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
