package com.elrizo.bobmarley;

final class AudioplayerActivity$16 implements com.elrizo.bobmarley.TrackInfoLoader.LoadCallback {
    final AudioPlayerActivity player;
    final AudioItem item;
    AudioplayerActivity$16(AudioPlayerActivity activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(com.elrizo.bobmarley.LoadResult result) {
        com.elrizo.bobmarley.AudioPlayerActivity.access$3300(player, item, result);
    }

    @Override
    public final void onMessage(String localUri, int status) {
        // Only statuses -3 and -1 record the local URI. Any other status leaves player.localUri
        // unchanged.
        if (status == -3 || status == -1) {
            player.trackInfoError = localUri;
        }
    }
}
