/*
 * Plays one track at a time from the static playlist that onPlaylistLoaded and onPlaylistExpanded
 * set, shared by every instance. Each ACTION_PLAY start picks the source through the playlist's
 * cache map, then reuses a single MediaPlayer that starts by itself once its asynchronous prepare
 * completes.
 */
package com.elrizo.bobmarley;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that PlaylistManager last loaded or expanded. An intent with
 * ACTION_PLAY plays the track at EXTRA_TRACK_INDEX.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.elrizo.bobmarley.AudioService.action.PLAY";
    static final String EXTRA_TRACK_INDEX = "com.elrizo.bobmarley.AudioService.extra.TRACK_INDEX";

    private static Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or another action is ignored; a missing index plays track 0.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(playlist.items.get(intent.getIntExtra(EXTRA_TRACK_INDEX, 0)));
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track's cached file when the playlist's cache file holds it downloaded, else its
     * URL. A playlist's cache file is named after its id.
     */
    private void play(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(playlist.id);
        String source = cacheMap != null && cacheMap.isDownloaded(item.path)
                ? cacheMap.getFilePath(item.path) : item.path;
        if (player == null) {
            player = new MediaPlayer();
            // The listener is set once; MediaPlayer::start fits OnPreparedListener, so playback
            // begins when prepareAsync finishes.
            player.setOnPreparedListener(MediaPlayer::start);
        }
        // reset returns the player to idle, which setDataSource needs even while a previous track
        // is still playing or preparing.
        player.reset();
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
