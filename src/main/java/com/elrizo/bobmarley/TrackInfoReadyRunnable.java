/*
 * Fills the player's track fields for an item with only its title and path, blanking the rest,
 * then replaces dialog 3 with dialog 2 and refreshes the controls.
 */
package com.elrizo.bobmarley;

final class TrackInfoReadyRunnable implements Runnable
{
	final AudioPlayerActivity player;
	final AudioItem item;

	TrackInfoReadyRunnable(AudioPlayerActivity player, AudioItem item) {
		this.player = player; this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		AudioPlayerActivity.stopTrackInfoRequest(player);
		AudioPlayerActivity.refreshControls(player);
		player.trackTitle = item.title;
		// The chained assignment blanks all four fields, the same result TrackInfoReadyListener
		// gives when its info is null.
		player.trackYear = player.trackArtist = player.trackAlbum = player.trackComment = "";
		player.trackPath = item.path;
		AudioPlayerActivity.updateInfoDialog(player);
		player.trackInfoShown = true;
		// Show the dialog for the item of interest.
		player.showDialog(2);
	}
}
