/*
 * Runnable that reports a failed track-info load by removing managed dialog 3 and showing a long
 * toast with unable_to_get_track_info.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1601095604_7e074f8d57_ShowLoadFailedRunnable implements Runnable {
    /**
     * Used both as the dialog owner and as the toast context.
     */
    final AudioPlayerActivity activity;

    Audioplayer_1601095604_7e074f8d57_ShowLoadFailedRunnable(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only dismisses the dialog and shows a long toast; the info fields and trackInfoShown
        // stay untouched.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, com.elrizo.bobmarley.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
