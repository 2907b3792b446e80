package com.elrizo.bobmarley;

/**
 * Fills the player's track fields for the captured item and opens dialog 2. A null TrackInfo still
 * opens it, with empty artist, album and year.
 */
final class AudioPlayerActivity$17 implements TrackInfoCallback {
    final AudioPlayerActivity audioPlayer;
    final AudioItem val$item;

    AudioPlayerActivity$17(AudioPlayerActivity player, AudioItem audioitem)
    {
        audioPlayer = player;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioPlayer.removeDialog(3);
        AudioPlayerActivity.access$5300(audioPlayer);
        audioPlayer.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            audioPlayer.trackArtist = trackinfo.artist;
            audioPlayer.trackAlbum = trackinfo.album;
            audioPlayer.trackYear = trackinfo.year;
        } else
        {
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackYear = "";
        }
        // The comment is always cleared, so text from an earlier track never shows.
        audioPlayer.trackComment = "";
        audioPlayer.trackPath = val$item.path;
        AudioPlayerActivity.access$5100(audioPlayer);
        audioPlayer.trackInfoShown = true;
        AudioPlayerActivity.access$5500(audioPlayer);
        audioPlayer.showDialog(2);
    }
}
