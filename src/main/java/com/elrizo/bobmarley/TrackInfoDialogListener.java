package com.elrizo.bobmarley;

/**
 * Fills the activity's info fields for one item, then switches from dialog 3 to dialog 2.
 */
final class TrackInfoDialogListener implements TrackInfoListener
{

	final Audioplayer_1600840480_d65e9b3448 activity; final AudioItem item;	
	
	TrackInfoDialogListener(Audioplayer_1600840480_d65e9b3448 activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.infoTitle = item.title;
		// A null result leaves artist, album and genre empty; title and URL always come from the
		// item.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoUrl = item.url;
		// Called after all fields are set so it sees the new values.
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateControls();
		activity.showDialog(2);
		return;
	}


};
