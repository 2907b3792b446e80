/*
 * Callback that turns a TrackInfo result for one AudioItem into the activity's track fields and
 * then shows dialog 2. The order is fixed: the old dialog goes and the request stops, the fields
 * are written, updateInfoDialog reads them, and only then is the dialog shown.
 */
package com.elrizo.bobmarley;

/**
 * Fills the activity's track info fields from the loaded tags, then shows dialog 2.
 */
final class Audioplayer_1600840464_531d7e17de_ShowTrackInfoCallback implements TrackInfoCallback {

    /**
     * Activity whose fields and dialogs this callback changes; fixed at construction.
     */
    final com.elrizo.bobmarley.AudioPlayerActivity outer;

    final AudioItem audioItem;

    /**
     * Constructor.
     *
     * @param       activity      Calling class <code>Audioplayer</code>
     * @param       item     AudioItem for which track info is being shown
     */
    Audioplayer_1600840464_531d7e17de_ShowTrackInfoCallback(com.elrizo.bobmarley.AudioPlayerActivity activity,
                      AudioItem item) {
        super();
        this.outer = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed and loading stopped before the fields are filled.
        outer.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(outer);

        // Path and title always come from the item, even when trackInfo is null.
        outer.trackPath = audioItem.path;

        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackYear = trackInfo.year;
            outer.trackAlbum = trackInfo.album;
        }
        else {
            // With no track info, the tag fields are set to empty strings rather than null.
            outer.trackArtist = "";
            outer.trackYear = "";
            outer.trackAlbum = "";
        }

        // Comment is blank in both branches.
        outer.trackComment = "";
        outer.trackTitle = audioItem.title;

        AudioPlayerActivity.updateInfoDialog(outer);

        // Set before showDialog(2), after the loader is released.
        outer.trackInfoShown = true;
        AudioPlayerActivity.refreshControls(outer);
        // Shown last, after updateInfoDialog has refreshed its content.
        outer.showDialog(2);
    }
}
