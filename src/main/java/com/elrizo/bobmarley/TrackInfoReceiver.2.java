package com.elrizo.bobmarley;

 /**
  * Fills the activity's info fields for one item and shows the info dialog. The title and
  * description always come from the item.
  */
 final class TrackInfoReceiver implements TrackInfoListener {

    final AudioPlayerActivity outer;
     final AudioItem item;

     TrackInfoReceiver(AudioPlayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        AudioPlayerActivity.hideWaitDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        AudioPlayerActivity.extractCoverArtSpec(this.outer);
        this.outer.showingTrackInfo = true;
        AudioPlayerActivity.clearLyricsFlags(this.outer);
        this.outer.showDialog(2);
    }
}
