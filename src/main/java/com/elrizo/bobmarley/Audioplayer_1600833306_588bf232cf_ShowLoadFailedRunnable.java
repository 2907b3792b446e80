/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows the
 * unable_to_get_track_info text as a long toast, leaving the track fields and trackInfoShown
 * unchanged.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600833306_588bf232cf_ShowLoadFailedRunnable implements Runnable {
    final AudioPlayerActivity activity;

    Audioplayer_1600833306_588bf232cf_ShowLoadFailedRunnable(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first, as in the other track-info
        // callbacks.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
