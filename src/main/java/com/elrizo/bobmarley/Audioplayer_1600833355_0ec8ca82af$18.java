package com.elrizo.bobmarley;

final class Audioplayer_1600833355_0ec8ca82af$18 implements Runnable {

	final Audioplayer_1600833355_0ec8ca82af this$0;
	final AudioItem item;

	Audioplayer_1600833355_0ec8ca82af$18(Audioplayer_1600833355_0ec8ca82af activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the title and description. Unlike the listener path,
		// access$5500 runs here before the fields are set.
		this.this$0.removeDialog(3);
		Audioplayer_1600833355_0ec8ca82af.access$5300(this.this$0);
		Audioplayer_1600833355_0ec8ca82af.access$5500(this.this$0);
		this.this$0.infoTitle = this.item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.item.description;
		Audioplayer_1600833355_0ec8ca82af.access$5100(this.this$0);
		this.this$0.infoDialogShown = true;
		this.this$0.showDialog(2);
	}
}
