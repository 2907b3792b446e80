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
        AudioPlayerActivity.hideWaitDialog(this.outer);
        AudioPlayerActivity.clearLyricsFlags(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        AudioPlayerActivity.extractCoverArtSpec(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
