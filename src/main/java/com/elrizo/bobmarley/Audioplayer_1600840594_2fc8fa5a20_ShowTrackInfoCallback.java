/*
 * Callback that receives a TrackInfo for one AudioItem and shows it in dialog 2. It removes dialog
 * 3, stops the request and writes title, tags and path into the activity's fields. It then lets
 * updateInfoDialog read them, sets trackInfoShown, refreshes the controls and finally shows the
 * dialog.
 */
package com.elrizo.bobmarley;

// Listener that receives the track info and shows it in a dialog

final class Audioplayer_1600840594_2fc8fa5a20_ShowTrackInfoCallback
	  implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audioplayer.removeDialog(3);
		AudioPlayerActivity.stopTrackInfoRequest(audioplayer);
		audioplayer.trackTitle = item.title;
		// Without track info, album, artist and year are set to empty strings so earlier values
		// are not shown.
		if (trackinfo != null)
		{
			audioplayer.trackAlbum = trackinfo.album;
			audioplayer.trackArtist = trackinfo.artist;
			audioplayer.trackYear = trackinfo.year;
		} else
		{
			audioplayer.trackAlbum = "";
			audioplayer.trackArtist = "";
			audioplayer.trackYear = "";
		}
		// Comment is blank whether or not tags were found.
		audioplayer.trackComment = "";
		audioplayer.trackPath = item.path;
		AudioPlayerActivity.updateInfoDialog(audioplayer);
		// Set before refreshControls and showDialog(2) run.
		audioplayer.trackInfoShown = true;
		AudioPlayerActivity.refreshControls(audioplayer);
		audioplayer.showDialog(2);
	}

	/**
	 * Both references are fixed at construction.
	 */
	final AudioPlayerActivity audioplayer;
	final AudioItem item;

	Audioplayer_1600840594_2fc8fa5a20_ShowTrackInfoCallback(AudioPlayerActivity player, AudioItem audioitem)
	{
		audioplayer = player;
		item = audioitem;
	}
}
