/*
 * Runnable that opens dialog 2 for an item with no tag data. It drops dialog 3, stops the
 * track-info request and refreshes controls. It then writes only the item's title and path, blanks
 * artist, album, year and comment, updates the dialog and marks the info as shown.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1601095604_7e074f8d57_ShowUntaggedTrackRunnable implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1601095604_7e074f8d57_ShowUntaggedTrackRunnable(AudioPlayerActivity activity,
                                                           AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the track-info callback but without any info. Here refreshControls runs before
        // trackInfoShown is set.
        this.activity.removeDialog(3);

        AudioPlayerActivity.stopTrackInfoRequest(this.activity);
        AudioPlayerActivity.refreshControls(this.activity);

        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;

        // Called only after all six fields are set, so the dialog reads this item's values.
        AudioPlayerActivity.updateInfoDialog(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
