/*
 * Stops the pending track-info request, then fills the activity's track fields from the item alone
 * and shows dialog 2, after removing dialog 3.
 */
package com.elrizo.bobmarley;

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
        AudioPlayerActivity.stopTrackInfoRequest(this.outer);
        AudioPlayerActivity.refreshControls(this.outer);
        this.outer.trackTitle = this.item.title;
        // These are blanked rather than left as they were, so values from an earlier track are not
        // shown beside this item's title and path.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        AudioPlayerActivity.updateInfoDialog(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
