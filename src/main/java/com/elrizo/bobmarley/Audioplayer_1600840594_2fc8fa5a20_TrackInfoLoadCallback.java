/*
 * Loader callback bound to an activity and the item being loaded; onLoaded forwards the result
 * with that item to handleLoadResult, and onMessage copies the message into trackInfoError for
 * codes -3 and -1.
 */
package com.elrizo.bobmarley;

// Callback of the track info loader

final class Audioplayer_1600840594_2fc8fa5a20_TrackInfoLoadCallback
	  implements TrackInfoLoader.LoadCallback
{

	/**
	 * Only the two negative codes store the message; any other value is ignored.
	 */
	@Override
	public final void onMessage(final String message, final int code)
	{
		if (code == -3)
		{
			audioplayer.trackInfoError = message;
		} else
		if (code == -1)
		{
			// Both branches store the same message; a second matching message replaces the first.
			audioplayer.trackInfoError = message;
		}
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		// Hands back the item captured at construction together with the result.
		AudioPlayerActivity.handleLoadResult(audioplayer, item, loadresult);
	}

	final AudioPlayerActivity audioplayer;
	final AudioItem item;

	Audioplayer_1600840594_2fc8fa5a20_TrackInfoLoadCallback(AudioPlayerActivity player, AudioItem audioitem)
	{
		audioplayer = player;
		item = audioitem;
	}
}
