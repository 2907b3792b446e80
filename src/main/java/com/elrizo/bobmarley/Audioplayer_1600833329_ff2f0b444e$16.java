package com.elrizo.bobmarley;

final class Audioplayer_1600833329_ff2f0b444e$16 implements TrackInfoLoader.LoadCallback {
	final Audioplayer_1600833329_ff2f0b444e activity;
	final AudioItem item;

	Audioplayer_1600833329_ff2f0b444e$16(Audioplayer_1600833329_ff2f0b444e activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult result) {
		Audioplayer_1600833329_ff2f0b444e.handleLoadResult(activity, item, result);
	}
	
	@Override
	public final void onError(String message, int status) {
		// Only statuses -3 and -1 keep the message. Every other error status is ignored.
		if (status == -3 || status == -1) {
			activity.errorText = message;
		}
	}
}
