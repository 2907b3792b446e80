package com.elrizo.bobmarley;

/**
 * Passes the loaded result to the activity together with the item it was requested for.
 */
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
		AudioPlayerActivity.access$3300(activity, item, loadResult);
	}

	@Override
	public void onMessage(String uri, int contentType) {
		// Only content types -3 and -1 replace the activity's streamUrl; other types leave it
		// unchanged.
		if (contentType == -3 || contentType == -1)
			activity.trackInfoError = uri;
	}
};
