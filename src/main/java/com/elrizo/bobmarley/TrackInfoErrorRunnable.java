/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.elrizo.bobmarley;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final AudioPlayerActivity owner;

    TrackInfoErrorRunnable(AudioPlayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
