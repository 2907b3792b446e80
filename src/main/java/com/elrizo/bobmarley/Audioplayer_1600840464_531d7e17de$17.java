package com.elrizo.bobmarley;

/**
 * Fills the activity's track info fields from the loaded tags, then shows dialog 2.
 */
final class Audioplayer_1600840464_531d7e17de$17 implements TrackInfoCallback {

    final com.elrizo.bobmarley.AudioPlayerActivity outer;

    final AudioItem audioItem;

    /**
     * Constructor.
     *
     * @param       o        Calling class <code>Audioplayer</code>
     * @param       ai       AudioItem for which track info is being shown
     */
    Audioplayer_1600840464_531d7e17de$17(com.elrizo.bobmarley.AudioPlayerActivity o,
                      AudioItem ai) {
        super();
        this.outer = o;
        this.audioItem = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed and loading stopped before the fields are filled.
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);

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

        outer.trackComment = "";
        outer.trackTitle = audioItem.title;

        AudioPlayerActivity.access$5100(outer);

        // Set before showDialog(2), after the loader is released.
        outer.trackInfoShown = true;
        AudioPlayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}
