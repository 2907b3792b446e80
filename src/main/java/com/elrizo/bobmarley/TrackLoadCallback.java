package com.elrizo.bobmarley;

/**
 * Passes the loaded result to the activity together with the item it was requested for.
 */
final class TrackLoadCallback implements TrackInfoLoader.LoadCallback
{
	final Audioplayer_1600840480_d65e9b3448 activity; final AudioItem item;

	TrackLoadCallback(Audioplayer_1600840480_d65e9b3448 activity,
			AudioItem playlistItem) {
		super();
		this.activity = activity;
		item = playlistItem;
	}

	@Override
	public void onLoaded(LoadResult loadResult) {
		activity.onTrackLoaded(item, loadResult);
	}

	@Override
	public void onSourceResolved(String uri, int contentType) {
		// Only content types -3 and -1 replace the activity's streamUrl; other types leave it
		// unchanged.
		if (contentType == -3 || contentType == -1)
			activity.streamUrl = uri;
	}
};
