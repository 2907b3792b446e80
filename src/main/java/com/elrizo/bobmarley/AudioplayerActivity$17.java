package com.elrizo.bobmarley;

final class AudioplayerActivity$17 implements com.elrizo.bobmarley.TrackInfoListener {
    final AudioplayerActivity this$0;
    final AudioItem item;
    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(com.elrizo.bobmarley.TrackInfo trackInfo) {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.trackTitle = item.title;
        // A null trackInfo blanks artist, album and genre, so none keeps the previous track's
        // value.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackGenre = trackInfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }

        this$0.trackComment = "";
        this$0.trackPath = item.path;
        AudioplayerActivity.access$5100(this$0);
        // trackInfoReady is set only after every field is filled, and dialog 2 opens last.
        this$0.trackInfoReady = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
