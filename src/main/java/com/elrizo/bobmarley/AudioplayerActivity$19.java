package com.elrizo.bobmarley;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioPlayerActivity player;
    AudioplayerActivity$19(AudioPlayerActivity activity) {
        player = activity;
    }

    /**
     * Closes dialog 3 without setting trackInfoReady or opening dialog 2.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
