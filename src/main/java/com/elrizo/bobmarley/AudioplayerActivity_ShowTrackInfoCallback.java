/*
 * Callback that receives optional track info for the AudioItem it was built with and presents it
 * in dialog 2. It removes dialog 3 and calls stopTrackInfoRequest, fills the activity's track
 * fields from the item and the info, then calls updateInfoDialog and refreshControls before the
 * dialog is shown.
 */
package com.elrizo.bobmarley;

final class AudioplayerActivity_ShowTrackInfoCallback implements com.elrizo.bobmarley.TrackInfoCallback {
    final AudioPlayerActivity player;
    final AudioItem item;
    AudioplayerActivity_ShowTrackInfoCallback(AudioPlayerActivity activity, AudioItem audioItem) {
        player = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(com.elrizo.bobmarley.TrackInfo trackInfo) {
        player.removeDialog(3);
        AudioPlayerActivity.stopTrackInfoRequest(player);
        // Title and path always come from the item captured at construction, never from trackInfo.
        player.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year, so none keeps the previous track's
        // value.
        if (trackInfo != null) {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackYear = trackInfo.year;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }

        player.trackComment = "";
        player.trackPath = item.path;
        AudioPlayerActivity.updateInfoDialog(player);
        // trackInfoShown is set only after every field is filled, and dialog 2 opens last.
        player.trackInfoShown = true;
        AudioPlayerActivity.refreshControls(player);
        player.showDialog(2);
    }
}
