/*
 * Callback that takes a loaded TrackInfo and copies its tags, plus the item's title and path, into
 * the activity's track fields before opening dialog 2. updateInfoDialog runs only after every
 * field is written, so the dialog shows this item's values and not earlier ones.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600840446_f8c93dd92e_ShowTrackInfoCallback implements TrackInfoCallback {

    Audioplayer_1600840446_f8c93dd92e_ShowTrackInfoCallback(AudioPlayerActivity activity, AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    /**
     * Clears dialog 3 before showing dialog 2. Title and description always come from the item,
     * never from trackInfo.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(outer);
        outer.trackTitle = audioItem.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Comment is blank on both paths, so no tag value ever reaches trackComment.
        outer.trackComment = "";
        outer.trackPath = audioItem.path;
        AudioPlayerActivity.updateInfoDialog(outer);
        // trackInfoShown is already true when refreshControls runs.
        outer.trackInfoShown = true;
        AudioPlayerActivity.refreshControls(outer);
        outer.showDialog(2);
    }

    private final AudioPlayerActivity outer;
    private final AudioItem audioItem;
}
