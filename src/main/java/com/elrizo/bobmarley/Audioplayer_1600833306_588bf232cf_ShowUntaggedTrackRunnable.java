/*
 * Runnable that opens dialog 2 for an item with no tag data. It removes dialog 3 and calls
 * stopTrackInfoRequest, then calls refreshControls before any track field is assigned. Next it
 * sets the fields from the item, calls updateInfoDialog and marks trackInfoShown before showing
 * the dialog.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833306_588bf232cf_ShowUntaggedTrackRunnable implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1600833306_588bf232cf_ShowUntaggedTrackRunnable(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(this.activity);
        AudioPlayerActivity.refreshControls(this.activity);
        // Opens dialog 2 with only the item's title and source. Every text field is blanked so
        // text from a track shown earlier does not remain.
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        AudioPlayerActivity.updateInfoDialog(this.activity);
        // Set after updateInfoDialog, just before the dialog opens.
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
