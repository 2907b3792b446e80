/*
 * Runnable that reports a failed track-info load: it removes managed dialog 3 from the activity,
 * then shows a long toast with the unable_to_get_track_info string.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600840446_f8c93dd92e_ShowLoadFailedRunnable implements Runnable {

    Audioplayer_1600840446_f8c93dd92e_ShowLoadFailedRunnable(AudioPlayerActivity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first so it does not linger behind
        // the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Activity that owns dialog 3 and serves as the toast context; fixed at construction.
     */
    private final AudioPlayerActivity outer;
}
