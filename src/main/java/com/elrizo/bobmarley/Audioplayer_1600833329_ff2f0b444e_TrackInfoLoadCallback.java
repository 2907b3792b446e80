/*
 * Load callback for one activity and one item: onLoaded forwards the result with that item to
 * AudioPlayerActivity.handleLoadResult, and onMessage may store the message in the activity's
 * trackInfoError.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833329_ff2f0b444e_TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {
	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1600833329_ff2f0b444e_TrackInfoLoadCallback(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		AudioPlayerActivity.handleLoadResult(activity, item, result);
	}
	
	@Override
	public final void onMessage(String message, int status) {
		// Only statuses -3 and -1 keep the message. Every other error status is ignored.
		if (status == -3 || status == -1) {
			activity.trackInfoError = message;
		}
	}
}
