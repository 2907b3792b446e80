/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, changing no track field.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600833355_0ec8ca82af_ShowLoadFailedRunnable implements Runnable {

	final AudioPlayerActivity activity;

	Audioplayer_1600833355_0ec8ca82af_ShowLoadFailedRunnable(AudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
