/*
 * Connects a TrackInfoLoader request back to the AudioPlayerActivity. The player and audio item
 * are fixed when the callback is built. A loaded result is passed, together with them, to the
 * player's static handler. Messages that carry certain codes are stored on the player as its
 * trackInfoError.
 */
package com.elrizo.bobmarley;

/**
 * Defines a callback that handles the result of a track info request.
 */
final class Audioplayer_1600834233_9b8862c79a_TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback
{
	/**
	 * Player and item captured for the asynchronous result.
	 */
	final AudioPlayerActivity player;
	final AudioItem item;

	Audioplayer_1600834233_9b8862c79a_TrackInfoLoadCallback(AudioPlayerActivity player, AudioItem item) {
		this.player = player; this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		// Delegates to the player's static handler with the captured item.
		AudioPlayerActivity.handleLoadResult(player, item, result);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		// Remember the message for error codes -3 and -1.
		if (code == -3 || code == -1)
		{
			// Other codes leave trackInfoError unchanged.
			player.trackInfoError = message;
		}
	}
}
