/*
 * Runnable for an item without tag data that still opens dialog 2. It removes dialog 3, stops the
 * track-info request and refreshes controls. It then fills only title and path from the item and
 * blanks everything else before updating and showing the dialog.
 */
package com.elrizo.bobmarley;

// Shows the dialog without track info

final class Audioplayer_1600840594_2fc8fa5a20_ShowUntaggedTrackRunnable
	  implements Runnable
{

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		AudioPlayerActivity.stopTrackInfoRequest(audioplayer);
		// Here refreshControls runs before the track fields are set, unlike the listener version.
		AudioPlayerActivity.refreshControls(audioplayer);
		audioplayer.trackTitle = item.title;
		// Album, artist, year and comment are always empty here; only title and path come from
		// the item.
		audioplayer.trackAlbum = "";
		audioplayer.trackArtist = "";
		audioplayer.trackYear = "";
		audioplayer.trackComment = "";
		audioplayer.trackPath = item.path;
		// Runs after every field is written, so the dialog shows this item.
		AudioPlayerActivity.updateInfoDialog(audioplayer);
		audioplayer.trackInfoShown = true;
		audioplayer.showDialog(2);
	}

	final AudioPlayerActivity audioplayer;
	final AudioItem item;

	Audioplayer_1600840594_2fc8fa5a20_ShowUntaggedTrackRunnable(AudioPlayerActivity player, AudioItem audioitem)
	{
		audioplayer = player;
		item = audioitem;
	}
}
