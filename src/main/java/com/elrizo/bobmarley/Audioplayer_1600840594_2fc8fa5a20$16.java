package com.elrizo.bobmarley;

// Callback of the track info loader

final class Audioplayer_1600840594_2fc8fa5a20$16
	  implements TrackInfoLoader.LoadCallback
{

	/**
	 * Only the two negative codes store the message; any other value is ignored.
	 */
	@Override
	public final void onLoadStatus(final String trackInfo, final int bytesRemaining)
	{
		if (bytesRemaining == -3)
		{
			audioplayer.trackInfoMessage = trackInfo;
		} else
		if (bytesRemaining == -1)
		{
			audioplayer.trackInfoMessage = trackInfo;
		}
	}

	@Override
	public final void onLoadFinished(TrackInfoLoadResult loadresult)
	{
		// Hands back the item captured at construction together with the result.
		Audioplayer_1600840594_2fc8fa5a20.access$3300(audioplayer, item, loadresult);
	}

	final Audioplayer_1600840594_2fc8fa5a20 audioplayer;
	final AudioItem item;

	Audioplayer_1600840594_2fc8fa5a20$16(Audioplayer_1600840594_2fc8fa5a20 player, AudioItem audioitem)
	{
		audioplayer = player;
		item = audioitem;
	}
}
