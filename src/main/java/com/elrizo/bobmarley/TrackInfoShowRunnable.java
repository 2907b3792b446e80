package com.elrizo.bobmarley;

/**
 * Runnable that shows details of the current track that has been playing
 * in the UI thread.
 */
final class TrackInfoShowRunnable implements Runnable {

    final com.elrizo.bobmarley.Audioplayer_1600840464_531d7e17de outer;

    final AudioItem audioItem;

    TrackInfoShowRunnable(com.elrizo.bobmarley.Audioplayer_1600840464_531d7e17de o,
                          AudioItem audioItem) {

        this.outer = o;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {

        // Same steps as TrackInfoCallback, but without tag data. The loader is released before the
        // fields are set.
        TrackInfoShowRunnable.this.outer.removeDialog(3);
        TrackInfoShowRunnable.this.outer.stopTrackInfoLoading();
        TrackInfoShowRunnable.this.outer.releaseTrackInfoLoader();

        TrackInfoShowRunnable.this.outer.infoFilename = TrackInfoShowRunnable.this.audioItem.filename;
        // Every tag field is blank. Only the filename and the item title come from the audio item.
        TrackInfoShowRunnable.this.outer.infoArtist = "";
        TrackInfoShowRunnable.this.outer.infoTitle = "";
        TrackInfoShowRunnable.this.outer.infoAlbum = "";
        TrackInfoShowRunnable.this.outer.infoComment = "";
        TrackInfoShowRunnable.this.outer.infoItemTitle = TrackInfoShowRunnable.this.audioItem.title;

        TrackInfoShowRunnable.this.outer.refreshTrackInfo();

        TrackInfoShowRunnable.this.outer.trackInfoShown = true;

        TrackInfoShowRunnable.this.outer.showDialog(2);
    }
}
