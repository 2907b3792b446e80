/*
 * Runnable that opens dialog 2 for an item with no tag data. It removes dialog 3 and stops the
 * track-info request, writes only the item's title and path, blanks the rest, and refreshes the
 * dialog contents.
 */
package com.elrizo.bobmarley;

final class Audioplayer_1600840446_f8c93dd92e_ShowUntaggedTrackRunnable implements Runnable {

    Audioplayer_1600840446_f8c93dd92e_ShowUntaggedTrackRunnable(AudioPlayerActivity activity, AudioItem item) {
        this.outer = activity;
        this.audioItem = item;
    }

    /**
     * Same outcome as the track-info callback but with no tag data: artist, album, year and
     * comment are always blank.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(outer);
        // refreshControls runs here while trackInfoShown still holds its earlier value.
        AudioPlayerActivity.refreshControls(outer);

        outer.trackTitle = audioItem.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackPath = audioItem.path;
        AudioPlayerActivity.updateInfoDialog(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    private final AudioPlayerActivity outer;
    private final AudioItem audioItem;
}
