package com.elrizo.bobmarley;

final class Audioplayer_1600840446_f8c93dd92e$17 implements TrackInfoCallback {

    Audioplayer_1600840446_f8c93dd92e$17(Audioplayer_1600840446_f8c93dd92e this$0, AudioItem item) {
        this.outer = this$0;
        this.audioItem = item;
    }

    /**
     * Clears dialog 3 before showing dialog 2. Title and description always come from the item,
     * never from trackInfo.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1600840446_f8c93dd92e.access$5300(outer);
        outer.infoTitle = audioItem.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audioplayer_1600840446_f8c93dd92e.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_1600840446_f8c93dd92e.access$5500(outer);
        outer.showDialog(2);
    }

    private final Audioplayer_1600840446_f8c93dd92e outer;
    private final AudioItem audioItem;
}
