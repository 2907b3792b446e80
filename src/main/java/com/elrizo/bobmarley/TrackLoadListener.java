/*
 * Callback adapter that passes a load result, together with the item it was created for, to
 * AudioPlayerActivity.handleLoadResult, and keeps some messages in the owner's trackInfoError.
 */
package com.elrizo.bobmarley;

final class TrackLoadListener implements TrackInfoLoader.LoadCallback {

	final AudioPlayerActivity owner;
	
	final AudioItem item;
	
	TrackLoadListener(AudioPlayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult) {
		AudioPlayerActivity.handleLoadResult(this.owner, item, loadResult);
	}
	
	@Override
	public final void onMessage(String error, int code) {
		//only the messages for error codes -3 and -1 are kept
		switch (code) {
		case -3:
		case -1:
			this.owner.trackInfoError = error;
			break;
		// Messages with any other code are ignored, so an earlier stored message stays in place.
		default:
			break;
		}
	}
}
