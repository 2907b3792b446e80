package com.elrizo.bobmarley;

import android.widget.Toast;

final class Audioplayer_1600840446_f8c93dd92e$19 implements Runnable {

    Audioplayer_1600840446_f8c93dd92e$19(AudioPlayerActivity this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not linger behind
        // the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final AudioPlayerActivity outer;
}
