/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long Toast.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final AudioPlayerActivity activity;
	
	UnableToGetTrackInfoRunnable(AudioPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
