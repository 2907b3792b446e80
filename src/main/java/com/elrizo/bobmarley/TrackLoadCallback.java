/*
 * Connects track loader callbacks to the activity. A loaded result goes, together with the item,
 * to AudioPlayerActivity.handleLoadResult; messages may replace the activity's trackInfoError.
 */
package com.elrizo.bobmarley;

final class TrackLoadCallback implements TrackInfoLoader.LoadCallback
{
	final AudioPlayerActivity activity; final AudioItem item;

	TrackLoadCallback(AudioPlayerActivity activity,
			AudioItem playlistItem) {
		super();
		this.activity = activity;
		item = playlistItem;
	}

	@Override
	public void onLoaded(LoadResult loadResult) {
		AudioPlayerActivity.handleLoadResult(activity, item, loadResult);
	}

	@Override
	public void onMessage(String message, int code) {
		// Only codes -3 and -1 replace the activity's trackInfoError; other codes leave it
		// unchanged.
		if (code == -3 || code == -1)
			activity.trackInfoError = message;
	}
};
