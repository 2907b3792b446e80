package com.elrizo.bobmarley;

final class Audioplayer_1600840446_f8c93dd92e$18 implements Runnable {

    Audioplayer_1600840446_f8c93dd92e$18(Audioplayer_1600840446_f8c93dd92e this$0, AudioItem item) {
        this.outer = this$0;
        this.audioItem = item;
    }

    /**
     * Same outcome as the track-info callback but with no tag data: artist, album, genre and
     * comment are always blank.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1600840446_f8c93dd92e.access$5300(outer);
        Audioplayer_1600840446_f8c93dd92e.access$5500(outer);

        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audioplayer_1600840446_f8c93dd92e.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    private final Audioplayer_1600840446_f8c93dd92e outer;
    private final AudioItem audioItem;
}
