package com.elrizo.bobmarley;

/**
 * Fills the activity's track info fields from the loaded tags, then shows dialog 2.
 */
final class Audioplayer_1600840464_531d7e17de$17 implements TrackInfoListener {

    final com.elrizo.bobmarley.Audioplayer_1600840464_531d7e17de outer;

    final AudioItem audioItem;

    /**
     * Constructor.
     *
     * @param       o        Calling class <code>Audioplayer</code>
     * @param       ai       AudioItem for which track info is being shown
     */
    Audioplayer_1600840464_531d7e17de$17(com.elrizo.bobmarley.Audioplayer_1600840464_531d7e17de o,
                      AudioItem ai) {
        super();
        this.outer = o;
        this.audioItem = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed and loading stopped before the fields are filled.
        outer.removeDialog(3);
        outer.stopTrackInfoLoading();

        outer.infoFilename = audioItem.filename;

        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoTitle = trackInfo.title;
            outer.infoAlbum = trackInfo.album;
        }
        else {
            // With no track info, the tag fields are set to empty strings rather than null.
            outer.infoArtist = "";
            outer.infoTitle = "";
            outer.infoAlbum = "";
        }

        outer.infoComment = "";
        outer.infoItemTitle = audioItem.title;

        outer.refreshTrackInfo();

        // Set before showDialog(2), after the loader is released.
        outer.trackInfoShown = true;
        outer.releaseTrackInfoLoader();
        outer.showDialog(2);
    }
}
