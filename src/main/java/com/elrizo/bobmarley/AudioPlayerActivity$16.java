package com.elrizo.bobmarley;

/**
 * Track-info load callback tied to one player and one item.
 */
final class AudioPlayerActivity$16 implements TrackInfoLoader.LoadCallback {
    final AudioPlayerActivity audioPlayer;
    final AudioItem val$item;

    AudioPlayerActivity$16(AudioPlayerActivity player, AudioItem audioitem)
    {
        audioPlayer = player;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        AudioPlayerActivity.access$3300(audioPlayer, val$item, loadresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only codes -3 and -1 store the message in trackInfoError. Other codes are ignored.
        if (i == -3 || i == -1)
            audioPlayer.trackInfoError = s;
    }
}
