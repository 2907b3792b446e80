package com.elrizo.bobmarley;

/**
 * Same sequence as TrackInfoReadyListener but with no track info, so all four info fields are
 * blanked.
 */
final class TrackInfoReadyRunnable implements Runnable
{
	final AudioPlayerActivity player;
	final AudioItem item;

	TrackInfoReadyRunnable(AudioPlayerActivity paramAudioPlayer, AudioItem paramAudioItem) {
		this.player = paramAudioPlayer; item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		AudioPlayerActivity.access$5300(player);
		AudioPlayerActivity.access$5500(player);
		player.trackTitle = item.title;
		player.trackYear = player.trackArtist = player.trackAlbum = player.trackComment = "";
		player.trackPath = item.path;
		AudioPlayerActivity.access$5100(player);
		player.trackInfoShown = true;
		// Show the dialog for the item of interest.
		player.showDialog(2);
	}
}
