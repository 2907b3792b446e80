package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600840594_2fc8fa5a20$19
	  implements Runnable
{

	final AudioPlayerActivity audioplayer;

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1600840594_2fc8fa5a20$19(AudioPlayerActivity player)
	{
		audioplayer = player;
	}
}
