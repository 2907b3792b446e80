package com.elrizo.bobmarley;

/**
 * Applies fetched track info for one item to the player, then shows the item dialog.
 */
final class TrackInfoReadyListener implements TrackInfoListener
{
	final Audioplayer_1600834233_9b8862c79a player;
	final AudioItem item;

	/**
	 * Creates a new listener.
	 * 
	 * @param paramAudioPlayer
	 *            The player which is to receive track information.
	 * @param paramAudioItem
	 *            The item for which the information is being requested.
	 */
	TrackInfoReadyListener(Audioplayer_1600834233_9b8862c79a paramAudioPlayer, AudioItem paramAudioItem)
	{
		player = paramAudioPlayer;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// A null info blanks title, artist and album. Genre is always blank.
		player.removeDialog(3);
		player.resetTrackInfo();
		player.itemName = item.name;
		if (info != null)
		{
			player.infoTitle = info.title;
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
		}
		else
		{
			player.infoTitle = player.infoArtist = player.infoAlbum = "";
		}
		player.infoGenre = "";
		player.itemPath = item.path;
		player.updateDisplay();
		// Set before showDialog so the dialog sees a pending request.
		player.dialogPending = true;
		player.resetPlayback();
		// Show the dialog for the item of interest.
		player.showDialog(2);
	}
}
