/*
 * Runnable that presents an item with no tag data in dialog 2. It removes dialog 3 and calls
 * stopTrackInfoRequest and refreshControls. It then sets title and path from the item, leaves
 * artist, album, year and comment blank, calls updateInfoDialog and sets trackInfoShown just
 * before the dialog opens.
 */
package com.elrizo.bobmarley;

final class AudioplayerActivity_ShowUntaggedTrackRunnable implements Runnable {
    final AudioPlayerActivity player;
    final AudioItem item;
    AudioplayerActivity_ShowUntaggedTrackRunnable(AudioPlayerActivity activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }

    /**
     * Gives the same result as a null TrackInfo, except that refreshControls runs before the fields
     * are set.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(player);
        AudioPlayerActivity.refreshControls(player);
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackPath = item.path;
        AudioPlayerActivity.updateInfoDialog(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
