/*
 * Callback that fills the activity's track fields from a track-info result and opens dialog 2 for
 * the captured item. It first removes dialog 3 and calls stopTrackInfoRequest, and takes artist,
 * album and year from the info when present. It then calls updateInfoDialog, sets trackInfoShown
 * and calls refreshControls before the dialog is shown.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600833306_588bf232cf_ShowTrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1600833306_588bf232cf_ShowTrackInfoCallback(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with an empty artist, album and year. Title
        // and path always come from the item, and trackComment is always cleared.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        // Runs after all six track fields are assigned, so it is called with this item's values
        // already in place.
        AudioPlayerActivity.updateInfoDialog(this.activity);
        this.activity.trackInfoShown = true;
        AudioPlayerActivity.refreshControls(this.activity);
        // All info fields are set before showDialog(2) is called.
        this.activity.showDialog(2);
    }
}
