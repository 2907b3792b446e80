/*
 * Runnable that handles a failed track-info load by removing managed dialog 3 from the activity
 * and showing a long toast with unable_to_get_track_info.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600840594_2fc8fa5a20_ShowLoadFailedRunnable
	  implements Runnable
{

	final AudioPlayerActivity audioplayer;

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1600840594_2fc8fa5a20_ShowLoadFailedRunnable(AudioPlayerActivity player)
	{
		audioplayer = player;
	}
}
