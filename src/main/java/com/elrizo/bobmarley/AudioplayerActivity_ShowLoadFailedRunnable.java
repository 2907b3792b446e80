/*
 * Runnable that reports a failed track-info lookup: it removes dialog 3 from the activity and
 * shows the unable_to_get_track_info string as a long toast.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class AudioplayerActivity_ShowLoadFailedRunnable implements Runnable {
    final AudioPlayerActivity player;
    AudioplayerActivity_ShowLoadFailedRunnable(AudioPlayerActivity activity) {
        player = activity;
    }

    /**
     * Closes dialog 3 without setting trackInfoShown or opening dialog 2.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
