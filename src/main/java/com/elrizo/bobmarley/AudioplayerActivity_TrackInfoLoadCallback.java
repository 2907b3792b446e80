/*
 * Load callback bound to one activity and one item. A finished load goes to
 * AudioPlayerActivity.handleLoadResult together with the captured item, and progress messages are
 * filtered by code before one may be stored as the activity's trackInfoError.
 */
package com.elrizo.bobmarley;

final class AudioplayerActivity_TrackInfoLoadCallback implements com.elrizo.bobmarley.TrackInfoLoader.LoadCallback {
    final AudioPlayerActivity player;
    final AudioItem item;
    AudioplayerActivity_TrackInfoLoadCallback(AudioPlayerActivity activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(com.elrizo.bobmarley.LoadResult result) {
        com.elrizo.bobmarley.AudioPlayerActivity.handleLoadResult(player, item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 record the message. Any other code leaves player.trackInfoError
        // unchanged.
        if (code == -3 || code == -1) {
            player.trackInfoError = message;
        }
    }
}
