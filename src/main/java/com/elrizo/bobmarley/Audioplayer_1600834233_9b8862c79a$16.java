package com.elrizo.bobmarley;

/**
 * Defines a callback that handles the result of a track info request.
 */
final class Audioplayer_1600834233_9b8862c79a$16 implements ItemLoader.ItemCallback
{
	/**
	 * Player and item captured for the asynchronous result.
	 */
	final Audioplayer_1600834233_9b8862c79a player;
	final AudioItem item;

	Audioplayer_1600834233_9b8862c79a$16(Audioplayer_1600834233_9b8862c79a paramAudioPlayer, AudioItem paramAudioItem) {
		this.player = paramAudioPlayer; item = paramAudioItem;
	}

	@Override
	public final void onLoadResult(LoadResult result)
	{
		// Delegates to the player's static handler with the captured item.
		Audioplayer_1600834233_9b8862c79a.handleLoadResult(player, item, result);
	}

	@Override
	public final void onLoadFailed(String filename, int code)
	{
		// Remember the file name for error codes -3 and -1.
		if (code == -3 || code == -1)
		{
			// Other codes leave errorMessage unchanged.
			player.errorMessage = filename;
		}
	}
}
