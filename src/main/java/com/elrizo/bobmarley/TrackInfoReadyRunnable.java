package com.elrizo.bobmarley;

/**
 * Same sequence as TrackInfoReadyListener but with no track info, so all four info fields are
 * blanked.
 */
final class TrackInfoReadyRunnable implements Runnable
{
	final Audioplayer_1600834233_9b8862c79a player;
	final AudioItem item;

	TrackInfoReadyRunnable(Audioplayer_1600834233_9b8862c79a paramAudioPlayer, AudioItem paramAudioItem) {
		this.player = paramAudioPlayer; item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.resetTrackInfo();
		player.resetPlayback();
		player.itemName = item.name;
		player.infoTitle = player.infoArtist = player.infoAlbum = player.infoGenre = "";
		player.itemPath = item.path;
		player.updateDisplay();
		player.dialogPending = true;
		// Show the dialog for the item of interest.
		player.showDialog(2);
	}
}
