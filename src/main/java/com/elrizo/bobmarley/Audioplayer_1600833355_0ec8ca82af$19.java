package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600833355_0ec8ca82af$19 implements Runnable {

	final AudioPlayerActivity this$0;

	Audioplayer_1600833355_0ec8ca82af$19(AudioPlayerActivity activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Closes dialog 3 first. The 1 passed here is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
