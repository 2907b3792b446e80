/*
 * Shows the info dialog with only the item's title and path, with every other field blank. Unlike
 * TrackInfoDialogListener, it refreshes the controls before the fields are set and before
 * trackInfoShown becomes true.
 */
package com.elrizo.bobmarley;

final class TrackInfoFallback implements Runnable
{
	final AudioPlayerActivity activity; final AudioItem item;

	TrackInfoFallback(AudioPlayerActivity activity,
			AudioItem playlistItem) {
		super();
		this.activity = activity;
		item = playlistItem;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		AudioPlayerActivity.stopTrackInfoRequest(activity);
		AudioPlayerActivity.refreshControls(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		AudioPlayerActivity.updateInfoDialog(activity);
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
};
