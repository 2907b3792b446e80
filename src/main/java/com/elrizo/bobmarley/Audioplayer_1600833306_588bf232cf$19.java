package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600833306_588bf232cf$19 implements Runnable {
    final AudioPlayerActivity this$0;

    Audioplayer_1600833306_588bf232cf$19(AudioPlayerActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the other track-info
        // callbacks.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
