package com.elrizo.bobmarley;

final class Audioplayer_1600833355_0ec8ca82af$16 implements AudioLoader.LoadCallback {

	final Audioplayer_1600833355_0ec8ca82af this$0;
	final AudioItem item;

	Audioplayer_1600833355_0ec8ca82af$16(Audioplayer_1600833355_0ec8ca82af activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1600833355_0ec8ca82af.access$3300(this.this$0, this.item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 keep the message in errorMessage. Any other status code is dropped.
		if(code == -3 || code == -1) {
			this.this$0.errorMessage = message;
		}

	}
}
