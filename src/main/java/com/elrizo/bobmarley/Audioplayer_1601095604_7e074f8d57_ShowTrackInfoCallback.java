/*
 * Callback that shows one AudioItem's track info in dialog 2. After removing dialog 3 and stopping
 * the request, it writes the item's title and path and the info's tags into the activity. It then
 * lets updateInfoDialog read them, marks the info as shown, refreshes controls and opens the
 * dialog.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1601095604_7e074f8d57_ShowTrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1601095604_7e074f8d57_ShowTrackInfoCallback(AudioPlayerActivity activity,
                                                                AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info still opens the dialog, with artist, album and year blank.
        this.activity.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(this.activity);

        // Title comes from the item, never from info.
        this.activity.trackTitle = this.item.title;
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Comment is always blank here.
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;

        AudioPlayerActivity.updateInfoDialog(this.activity);
        // Set before refreshControls, so the controls already reflect the shown info.
        this.activity.trackInfoShown = true;
        AudioPlayerActivity.refreshControls(this.activity);
        // Shown last, so dialog 2 opens with the fields already in place.
        this.activity.showDialog(2);
    }
}
