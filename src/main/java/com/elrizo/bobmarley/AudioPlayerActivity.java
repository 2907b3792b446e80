/*
 * Ties the track list to three collaborators. A PlaylistManager load started in onCreate sends
 * broadcasts that either trigger expandBasePlaylist or refresh the list. The bound cache service
 * serves the long-press menu, and AudioService is started with a track index on a tap. The list
 * always reads the current playlist through tracks(), so a redraw is all a new playlist needs. A
 * track-info request shows dialog 3 and runs a TrackInfoLoader whose callback reads tags off the
 * main thread, then posts a runnable that fills the shared track fields and opens dialog 2 or
 * shows a toast.
 */
package com.elrizo.bobmarley;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks, plays one on a tap, and offers track info and
 * the audio cache's download, cancel and delete on a long press. Dialog 2 shows a track's info
 * and dialog 3 shows while that info is fetched.
 */
public class AudioPlayerActivity extends Activity {
    /** The file PlaylistManager keeps the playlist in. */
    static final String PLAYLIST_FILENAME = "playlist";

    /**
     * Set only by TrackInfoLoadCallback.onMessage; nothing in this class reads it.
     */
    String trackInfoError;
    /**
     * Text for dialog 2, written on the main thread by the show callbacks and copied into its
     * views by updateInfoDialog.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    /**
     * Set true each time dialog 2 is opened for a track; nothing in this class clears it.
     */
    boolean trackInfoShown;

    private TrackAdapter trackAdapter;
    /**
     * Null until the connection delivers the service, and null again after it drops.
     */
    private AudioCacheApi audioCache;
    /**
     * The pending loader: the old one is cancelled before a new one replaces it, and the reference
     * is cleared once a result is shown.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * Exists only after dialog 2 is first built, which is why updateInfoDialog checks for null.
     */
    private View trackInfoView;
    /** The track whose context menu is open. */
    private int selectedTrack;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED leads to building the base playlist; LOADED and EXPANDED both just redraw
            // the list from the new current playlist.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandBasePlaylist();
            } else {
                refreshControls(AudioPlayerActivity.this);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder exposing the service as AudioCacheApi; the cast is
            // unchecked because the type argument is erased.
            audioCache = ((LocalBinder<AudioCacheApi>) service).getService();
            // A playlist's cache file is named after its id.
            audioCache.switchCacheFile(getString(R.string.playlist_id));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);

        RecyclerView trackList = findViewById(R.id.track_list);
        // The column count comes from an integer resource, so it can differ by configuration.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.track_columns)));
        trackAdapter = new TrackAdapter();
        trackList.setAdapter(trackAdapter);

        // The receiver is registered before the load starts below, so no reply can arrive unheard.
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding is asynchronous: audioCache stays null until onServiceConnected runs later on
        // the main thread.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The call returns at once; the outcome arrives as one of the three broadcasts registered
        // above.
        startService(PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // The pending info load is cancelled first, then the receiver and binding from onCreate
        // are released.
        stopTrackInfoRequest(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Nothing fresh is saved: sets the base playlist from the resources and expands it from the
     * playlist arrays, saving it afterwards.
     */
    private void expandBasePlaylist() {
        // Becomes current at once, so tracks() returns it while the expansion runs. The result is
        // saved under the same PLAYLIST_FILENAME that onCreate loads from.
        Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name));
        playlist.location = getString(R.string.playlist_location);
        playlist.artist = getString(R.string.playlist_artist);
        playlist.category = getString(R.string.playlist_category);
        playlist.genre = getString(R.string.playlist_genre);
        PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private static List<AudioItem> tracks() {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // With no playlist yet, the list has zero rows instead of failing.
        return playlist != null ? playlist.items : Collections.<AudioItem>emptyList();
    }

    private Intent playIntent(int index) {
        // Used for taps and, wrapped in a PendingIntent, handed to the cache as the download's
        // fileDownloadedIntent.
        return new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.track_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // selectedTrack was stored by the row's long-click listener just before this menu opened.
        AudioItem item = tracks().get(selectedTrack);
        int id = menuItem.getItemId();
        if (id == R.id.track_info) {
            // The progress dialog shows first, and the older loader is cancelled before the new
            // one starts, so at most one is pending.
            showDialog(3);
            stopTrackInfoRequest(this);
            trackInfoLoader = new TrackInfoLoader(this, item, audioCache, new TrackInfoLoadCallback(this, item));
            trackInfoLoader.start();
        } else if (id == R.id.download) {
            // Autoplay is off unless the setting has been turned on.
            boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean(SettingsActivity.AUTOPLAY, false);
            // PendingIntents that differ only in extras count as equal, so the track index is also
            // the request code: track 4 gets code 4 and its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes that one's extras.
            PendingIntent played = autoplay ? PendingIntent.getService(this, selectedTrack,
                    playIntent(selectedTrack), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;
            // overwrite is false; the PendingIntent is null when autoplay is off.
            audioCache.startDownload(item.path, false, autoplay, played);
        } else if (id == R.id.cancel_download) {
            audioCache.cancelDownload(item.path);
        } else if (id == R.id.delete_from_cache) {
            audioCache.deleteCachedFile(item.path);
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id until removeDialog. The show callbacks remove 3
        // every time, but 2 stays built, so later tracks reach it only through updateInfoDialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
            // Fields set before this first showDialog(2) found no view to fill, so they are copied
            // in here.
            updateInfoDialog(this);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads the tags of the loaded audio on the loader's thread, then shows the result on the main
     * thread: the info dialog with the tags, the info dialog without them, or a toast when the
     * audio could not be had or read.
     */
    static void handleLoadResult(AudioPlayerActivity player, AudioItem item, LoadResult result) {
        // The failure runnable is the default; it is replaced only when the file parses.
        Runnable shown = new ShowLoadFailedRunnable(player);
        if (result.path != null) {
            try {
                Mp3File mp3 = new Mp3File(result.path);
                // ID3v2 is preferred; mp3agic's ID3v2 extends ID3v1, so either tag fits one
                // variable. A file with neither gives null and the untagged dialog.
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                if (tag != null) {
                    TrackInfo info = new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getYear());
                    // info is final, so the lambda carries it to the main thread, where
                    // ShowTrackInfoCallback does the UI work.
                    shown = () -> new ShowTrackInfoCallback(player, item).onTrackInfo(info);
                } else {
                    shown = new ShowUntaggedTrackRunnable(player, item);
                }
            } catch (IOException | UnsupportedTagException | InvalidDataException e) {
                // Audio that can't be read ends with the toast, as a failed load does.
            }
        }
        // Always posted, so dialogs are touched only on the main thread.
        player.runOnUiThread(shown);
    }

    /**
     * Stops the pending track info load, if any.
     */
    static void stopTrackInfoRequest(AudioPlayerActivity player) {
        // Clearing the reference makes a second call harmless; the show callbacks call this when
        // they finish.
        if (player.trackInfoLoader != null) {
            player.trackInfoLoader.cancel();
            player.trackInfoLoader = null;
        }
    }

    /**
     * Puts the track fields into dialog 2's views, once the dialog has been made.
     */
    static void updateInfoDialog(AudioPlayerActivity player) {
        View view = player.trackInfoView;
        if (view != null) {
            ((TextView) view.findViewById(R.id.info_title)).setText(player.trackTitle);
            ((TextView) view.findViewById(R.id.info_artist)).setText(player.trackArtist);
            ((TextView) view.findViewById(R.id.info_album)).setText(player.trackAlbum);
            ((TextView) view.findViewById(R.id.info_year)).setText(player.trackYear);
            ((TextView) view.findViewById(R.id.info_comment)).setText(player.trackComment);
            ((TextView) view.findViewById(R.id.info_path)).setText(player.trackPath);
        }
    }

    /**
     * Refreshes the track list from the current playlist.
     */
    static void refreshControls(AudioPlayerActivity player) {
        // notifyDataSetChanged rebinds every row, since the adapter holds no copy of the items.
        player.trackAdapter.notifyDataSetChanged();
    }

    /**
     * Track-info load callback tied to one player and one item.
     */
    static final class TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {
        final AudioPlayerActivity audioPlayer;
        final AudioItem item;

        TrackInfoLoadCallback(AudioPlayerActivity player, AudioItem audioitem)
        {
            audioPlayer = player;
            item = audioitem;
        }

        @Override
        public final void onLoaded(LoadResult loadresult)
        {
            // Runs on the loader's thread; the UI work is posted from handleLoadResult.
            AudioPlayerActivity.handleLoadResult(audioPlayer, item, loadresult);
        }

        @Override
        public final void onMessage(String message, int code)
        {
            // Only codes -3 and -1 store the message in trackInfoError. Other codes are ignored.
            if (code == -3 || code == -1)
                audioPlayer.trackInfoError = message;
        }
    }

    /**
     * Fills the player's track fields for the captured item and opens dialog 2. A null TrackInfo
     * still opens it, with empty artist, album and year.
     */
    static final class ShowTrackInfoCallback implements TrackInfoCallback {
        final AudioPlayerActivity audioPlayer;
        final AudioItem item;

        ShowTrackInfoCallback(AudioPlayerActivity player, AudioItem audioitem)
        {
            audioPlayer = player;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Removing dialog 3, not just dismissing it, means the next request builds a fresh
            // progress dialog.
            audioPlayer.removeDialog(3);
            AudioPlayerActivity.stopTrackInfoRequest(audioPlayer);
            audioPlayer.trackTitle = item.title;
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
            // The path shown is item.path, not the path the tags were read from.
            audioPlayer.trackPath = item.path;
            // The views are filled before showDialog(2), because a dialog already built is shown
            // again without passing through onCreateDialog.
            AudioPlayerActivity.updateInfoDialog(audioPlayer);
            audioPlayer.trackInfoShown = true;
            AudioPlayerActivity.refreshControls(audioPlayer);
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 for a file that parsed but carries no tag, with every tag field blank.
     */
    static final class ShowUntaggedTrackRunnable implements Runnable {
        final AudioPlayerActivity audioPlayer;
        final AudioItem item;

        ShowUntaggedTrackRunnable(AudioPlayerActivity player, AudioItem audioitem)
        {
            audioPlayer = player;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            audioPlayer.removeDialog(3);
            AudioPlayerActivity.stopTrackInfoRequest(audioPlayer);
            // Same steps as ShowTrackInfoCallback, but refreshControls runs before the fields are
            // set, not after.
            AudioPlayerActivity.refreshControls(audioPlayer);
            audioPlayer.trackTitle = item.title;
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackYear = "";
            audioPlayer.trackComment = "";
            audioPlayer.trackPath = item.path;
            AudioPlayerActivity.updateInfoDialog(audioPlayer);
            audioPlayer.trackInfoShown = true;
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Used when nothing was loaded or the file could not be parsed; the track fields are left as
     * they were.
     */
    static final class ShowLoadFailedRunnable implements Runnable {
        final AudioPlayerActivity audioPlayer;

        ShowLoadFailedRunnable(AudioPlayerActivity player)
        {
            audioPlayer = player;
        }

        @Override
        public final void run()
        {
            audioPlayer.removeDialog(3);
            // Dialog 3 is removed in this failure path as in the others.
            Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads tracks() on every call, so the count and rows follow the current playlist without
     * copying it.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // position comes from RecyclerView and stays below getItemCount, which reads the same
            // list.
            AudioItem item = tracks().get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
        }

        @Override
        public int getItemCount() {
            return tracks().size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            // The position is read at tap time, not when the holder is built, since holders are
            // reused for other rows.
            view.setOnClickListener(v -> startService(playIntent(getAdapterPosition())));
            // The long press opens the context menu after this listener has noted the track.
            view.setOnLongClickListener(v -> {
                selectedTrack = getAdapterPosition();
                // Returning false leaves the long press unconsumed, so the context menu still
                // opens.
                return false;
            });
            // Makes the activity's onCreateContextMenu build the menu for this row.
            registerForContextMenu(view);
        }
    }
}
