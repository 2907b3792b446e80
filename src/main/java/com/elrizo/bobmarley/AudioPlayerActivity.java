package com.elrizo.bobmarley;

import android.app.Activity;

/**
 * The player screen.
 */
public class AudioPlayerActivity extends Activity {
    String trackInfoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoShown;

    static void access$3300(AudioPlayerActivity player, AudioItem item, LoadResult result) {
    }

    static void access$5300(AudioPlayerActivity player) {
    }

    static void access$5100(AudioPlayerActivity player) {
    }

    static void access$5500(AudioPlayerActivity player) {
    }
}
