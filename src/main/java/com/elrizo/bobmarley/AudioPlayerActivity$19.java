package com.elrizo.bobmarley;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {
    final AudioPlayerActivity audioPlayer;

    AudioPlayerActivity$19(AudioPlayerActivity player)
    {
        audioPlayer = player;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed in this failure path as in the others.
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }
}
