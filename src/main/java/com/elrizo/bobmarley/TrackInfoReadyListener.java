package com.elrizo.bobmarley;

/**
 * Applies fetched track info for one item to the player, then shows the item dialog.
 */
final class TrackInfoReadyListener implements TrackInfoCallback
{
	final AudioPlayerActivity player;
	final AudioItem item;

	/**
	 * Creates a new listener.
	 * 
	 * @param player
	 *            The player which is to receive track information.
	 * @param item
	 *            The item for which the information is being requested.
	 */
	TrackInfoReadyListener(AudioPlayerActivity player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// A null info blanks year, artist and album. The comment is always blank.
		player.removeDialog(3);
		AudioPlayerActivity.stopTrackInfoRequest(player);
		player.trackTitle = item.title;
		if (info != null)
		{
			player.trackYear = info.year;
			player.trackArtist = info.artist;
			player.trackAlbum = info.album;
		}
		else
		{
			player.trackYear = player.trackArtist = player.trackAlbum = "";
		}
		player.trackComment = "";
		player.trackPath = item.path;
		AudioPlayerActivity.updateInfoDialog(player);
		// Set before showDialog so the dialog sees a pending request.
		player.trackInfoShown = true;
		AudioPlayerActivity.refreshControls(player);
		// Show the dialog for the item of interest.
		player.showDialog(2);
	}
}
