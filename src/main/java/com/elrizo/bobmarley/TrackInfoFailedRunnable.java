package com.elrizo.bobmarley;

import android.widget.Toast;

/**
 * Runnable that shows an alert if unable to display
 * track information in the UI thread.
 */
final class TrackInfoFailedRunnable implements Runnable {

    final com.elrizo.bobmarley.AudioPlayerActivity outer;

    TrackInfoFailedRunnable(com.elrizo.bobmarley.AudioPlayerActivity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed before the toast. The activity serves as the toast's context.
        TrackInfoFailedRunnable.this.outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
