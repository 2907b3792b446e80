/*
 * Load callback tied to one activity and one item. onLoaded hands the result and that item to
 * AudioPlayerActivity.handleLoadResult, and onMessage keeps the message in trackInfoError only for
 * the codes it checks, so otherwise the earlier value stays.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833355_0ec8ca82af_TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {

	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1600833355_0ec8ca82af_TrackInfoLoadCallback(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		AudioPlayerActivity.handleLoadResult(this.activity, this.item, result);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 keep the message in trackInfoError. Any other status code is dropped.
		if(code == -3 || code == -1) {
			this.activity.trackInfoError = message;
		}

	}
}
