package com.elrizo.bobmarley;

final class Audioplayer_1600833355_0ec8ca82af$16 implements TrackInfoLoader.LoadCallback {

	final AudioPlayerActivity this$0;
	final AudioItem item;

	Audioplayer_1600833355_0ec8ca82af$16(AudioPlayerActivity activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		AudioPlayerActivity.access$3300(this.this$0, this.item, result);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 keep the message in errorMessage. Any other status code is dropped.
		if(code == -3 || code == -1) {
			this.this$0.trackInfoError = message;
		}

	}
}
