/*
 * Runs on the UI thread to show details of the given audio item: it closes dialog 3, stops the
 * pending track-info request and refreshes the controls, then copies the item's path and title
 * into the activity's track fields and shows dialog 2.
 */
package com.elrizo.bobmarley;

/**
 * Runnable that shows details of the current track that has been playing
 * in the UI thread.
 */
final class TrackInfoShowRunnable implements Runnable {

    final com.elrizo.bobmarley.AudioPlayerActivity outer;

    final AudioItem audioItem;

    TrackInfoShowRunnable(com.elrizo.bobmarley.AudioPlayerActivity activity,
                          AudioItem audioItem) {

        this.outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {

        TrackInfoShowRunnable.this.outer.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(TrackInfoShowRunnable.this.outer);
        AudioPlayerActivity.refreshControls(TrackInfoShowRunnable.this.outer);

        TrackInfoShowRunnable.this.outer.trackPath = TrackInfoShowRunnable.this.audioItem.path;
        // Artist, year, album and comment are blanked so values from an earlier track cannot
        // remain; only path and title come from the item.
        TrackInfoShowRunnable.this.outer.trackArtist = "";
        TrackInfoShowRunnable.this.outer.trackYear = "";
        TrackInfoShowRunnable.this.outer.trackAlbum = "";
        TrackInfoShowRunnable.this.outer.trackComment = "";
        TrackInfoShowRunnable.this.outer.trackTitle = TrackInfoShowRunnable.this.audioItem.title;

        // Reads the fields set above, so it must come after them.
        AudioPlayerActivity.updateInfoDialog(TrackInfoShowRunnable.this.outer);

        TrackInfoShowRunnable.this.outer.trackInfoShown = true;

        TrackInfoShowRunnable.this.outer.showDialog(2);
    }
}
