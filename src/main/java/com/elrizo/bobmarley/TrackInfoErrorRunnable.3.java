package com.elrizo.bobmarley;

import android.widget.Toast;

 /**
  * Closes the dialog and tells the user that track info could not be fetched.
  */
 final class TrackInfoErrorRunnable implements Runnable {

    final AudioPlayerActivity outer;

     TrackInfoErrorRunnable(AudioPlayerActivity outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
