/*
 * A Runnable that, when run, removes one managed dialog from the player activity and then shows a
 * long toast saying that track info could not be obtained.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600834233_9b8862c79a_ShowLoadFailedRunnable implements Runnable
{
	final AudioPlayerActivity player;

	Audioplayer_1600834233_9b8862c79a_ShowLoadFailedRunnable(AudioPlayerActivity player) {
		this.player = player;
	}

	@Override
	public final void run()
	{
		// The player serves as the Toast's Context, so it must be a Context.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
