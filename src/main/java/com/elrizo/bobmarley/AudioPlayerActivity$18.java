package com.elrizo.bobmarley;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity audioPlayer;
    final AudioItem val$item;

    AudioPlayerActivity$18(AudioPlayerActivity player, AudioItem audioitem)
    {
        audioPlayer = player;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog(3);
        AudioPlayerActivity.access$5300(audioPlayer);
        // Same steps as the TrackInfoCallback in AudioPlayerActivity$17, but access$5500 runs
        // before the fields are set, not after.
        AudioPlayerActivity.access$5500(audioPlayer);
        audioPlayer.trackTitle = val$item.title;
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackYear = "";
        audioPlayer.trackComment = "";
        audioPlayer.trackPath = val$item.path;
        AudioPlayerActivity.access$5100(audioPlayer);
        audioPlayer.trackInfoShown = true;
        audioPlayer.showDialog(2);
    }
}
