package com.elrizo.bobmarley;

/**
 * Shows the info dialog with only the item's title and URL when no metadata is available.
 */
final class TrackInfoFallback implements Runnable
{
	final Audioplayer_1600840480_d65e9b3448 activity; final AudioItem item;

	TrackInfoFallback(Audioplayer_1600840480_d65e9b3448 activity,
			AudioItem playlistItem) {
		super();
		this.activity = activity;
		item = playlistItem;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Runs before the fields are filled, unlike the listener path.
		activity.updateControls();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
};
