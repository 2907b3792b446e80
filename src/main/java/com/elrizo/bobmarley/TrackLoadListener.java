package com.elrizo.bobmarley;

/**
 * Passes track load results back to the owner that holds the item.
 */
final class TrackLoadListener implements TrackLoader.LoadCallback {

	final Audioplayer_1632202410_8021491f87 owner;
	
	final AudioItem item;
	
	TrackLoadListener(Audioplayer_1632202410_8021491f87 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult) {
		this.owner.handleTrackLoadComplete(item, loadResult);
	}
	
	@Override
	public final void onError(String error, int code) {
		//only the messages for error codes -3 and -1 are kept
		switch (code) {
		case -3:
		case -1:
			// A later error overwrites an earlier message. Any other code is dropped without a
			// trace.
			this.owner.trackLoadError = error;
			break;
		default:
			break;
		}
	}
}
