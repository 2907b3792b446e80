package com.elrizo.bobmarley;

// Callback of the track info loader

final class Audioplayer_1600840594_2fc8fa5a20$16
	  implements TrackInfoLoader.LoadCallback
{

	/**
	 * Only the two negative codes store the message; any other value is ignored.
	 */
	@Override
	public final void onMessage(final String trackInfo, final int bytesRemaining)
	{
		if (bytesRemaining == -3)
		{
			audioplayer.trackInfoError = trackInfo;
		} else
		if (bytesRemaining == -1)
		{
			audioplayer.trackInfoError = trackInfo;
		}
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		// Hands back the item captured at construction together with the result.
		AudioPlayerActivity.access$3300(audioplayer, item, loadresult);
	}

	final AudioPlayerActivity audioplayer;
	final AudioItem item;

	Audioplayer_1600840594_2fc8fa5a20$16(AudioPlayerActivity player, AudioItem audioitem)
	{
		audioplayer = player;
		item = audioitem;
	}
}
