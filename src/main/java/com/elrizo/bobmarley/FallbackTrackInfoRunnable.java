package com.elrizo.bobmarley;

 /**
  * Shows the same info dialog as TrackInfoReceiver, using only the item's title and description.
  */
 final class FallbackTrackInfoRunnable implements Runnable {

    final AudioPlayerActivity outer;
     final AudioItem item;

     FallbackTrackInfoRunnable(AudioPlayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioPlayerActivity.access$5300(this.outer);
        AudioPlayerActivity.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        AudioPlayerActivity.access$5100(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
