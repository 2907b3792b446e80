package com.elrizo.bobmarley;

/**
 * Defines a callback that handles the result of a track info request.
 */
final class Audioplayer_1600834233_9b8862c79a$16 implements TrackInfoLoader.LoadCallback
{
	/**
	 * Player and item captured for the asynchronous result.
	 */
	final AudioPlayerActivity player;
	final AudioItem item;

	Audioplayer_1600834233_9b8862c79a$16(AudioPlayerActivity paramAudioPlayer, AudioItem paramAudioItem) {
		this.player = paramAudioPlayer; item = paramAudioItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		// Delegates to the player's static handler with the captured item.
		AudioPlayerActivity.access$3300(player, item, result);
	}

	@Override
	public final void onMessage(String filename, int code)
	{
		// Remember the file name for error codes -3 and -1.
		if (code == -3 || code == -1)
		{
			// Other codes leave errorMessage unchanged.
			player.trackInfoError = filename;
		}
	}
}
