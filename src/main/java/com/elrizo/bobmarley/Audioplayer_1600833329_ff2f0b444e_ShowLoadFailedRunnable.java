/*
 * Runnable that reports a failed track-info lookup by removing dialog 3 and showing the
 * unable_to_get_track_info string in a long toast, with the activity as its context.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600833329_ff2f0b444e_ShowLoadFailedRunnable implements Runnable {
	final AudioPlayerActivity activity;

	Audioplayer_1600833329_ff2f0b444e_ShowLoadFailedRunnable(AudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {

		// Only the dialog is removed. The track fields and trackInfoShown are left unchanged, and a
		// toast reports the failure.
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
