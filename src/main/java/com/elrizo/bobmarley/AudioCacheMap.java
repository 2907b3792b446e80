/*
 * Keeps the per-URL cache records in a size-bounded, least-recently-used map and persists them as
 * JSON. Lookups through getItem and every setter count as uses and move the URL to the newest end;
 * containsItem does not. The private item method adds an unknown URL with its default path before
 * any field is set. Eviction happens inside put, so the setters, merge and read can all drop the
 * oldest item and delete its file.
 */
package com.elrizo.bobmarley;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URL, at most capacity of them. Adding one more drops the least recently used
 * item and deletes its downloaded file. Setting anything on an unknown URL adds it.
 */
public class AudioCacheMap {

    /**
     * Gets the dropped URL, the file path that was deleted and whether File.delete reported
     * success.
     */
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /**
     * A map that keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each downloaded file deleted because its item was dropped.
     */
    DeleteListener deleteListener;

    /**
     * Told of every status set.
     */
    StatusListener statusListener;

    private final int capacity;

    /**
     * In access order, so iteration starts at the least recently used item.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        // LinkedHashMap calls this after each put that adds a key: with capacity 3, adding a
        // fourth URL makes size 4, so the oldest entry goes. With EMPTY's capacity 0, every added
        // entry is dropped at once.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity)
                return false;

            CacheItem item = eldest.getValue();

            // Only an item marked downloaded has a file deleted; any other item just leaves the
            // map.
            if (item.downloaded) {
                boolean success = new File(item.filePath).delete();

                if (deleteListener != null)
                    deleteListener.onDelete(eldest.getKey(), item.filePath, success);
            }

            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public boolean containsItem(String url) {
        return items.containsKey(url);
    }

    /**
     * Returns the item, or an empty one (not added) for an unknown URL.
     */
    public CacheItem getItem(String url) {
        // get counts as an access, so reading an item also makes it the newest.
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    /**
     * Returns the item's file path; for an unknown URL, the one it will get: the URL, encoded into
     * a single file name, in getDirectory().
     */
    public String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.filePath : new File(getDirectory(), Uri.encode(url)).getPath();
    }

    public String getTempPath(String url) {
        return getItem(url).tempPath;
    }

    public String createTempPath(String url) {
        // Derived from the file path, not stored: for the example above, that name plus .tmp.
        return getFilePath(url) + ".tmp";
    }

    public void setTempPath(String url, String path) {
        item(url).tempPath = path;
    }

    public void setItemStatus(String url, CacheItem.Status status) {
        item(url).status = status;

        // The listener runs after the field is set, so it sees the new status on the item.
        if (statusListener != null)
            statusListener.onStatusChanged(url, status);
    }

    public void setItemFlag(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public void setItemSize(String url, int size) {
        item(url).size = size;
    }

    public void setItemStatusWithSize(String url, int size, CacheItem.Status status) {
        // Size is set first, so a status listener already finds the new size.
        setItemSize(url, size);
        setItemStatus(url, status);
    }

    /**
     * The app's folder on the external storage that holds the downloaded files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.elrizo.bobmarley/files/audio_cache").getPath();
    }

    /**
     * Adds other's items. For a URL in both, other's item replaces this one's only when it is
     * downloaded and this one is not.
     */
    public void merge(AudioCacheMap other) {
        // Iterating other's entries does not reorder other. Each URL added or replaced becomes
        // this map's newest, and going past capacity evicts this map's oldest item.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());

            // Example: this map holds u not downloaded and other holds u downloaded, so other's
            // item wins; if both are downloaded, this map's item is kept.
            if (item == null || !item.downloaded && entry.getValue().downloaded)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);

        if (item == null) {
            // The default path from getFilePath applies here because the URL is not in the map
            // yet.
            item = CacheItem.empty();
            item.filePath = getFilePath(url);
            items.put(url, item);
        }

        return item;
    }

    /**
     * Writes the items, least recently used first, as a JSON array to the app's private file.
     */
    void write(Context context, String fileName) throws IOException, JSONException {
        // Entries are written oldest first, so read, which puts them in file order, rebuilds the
        // same usage order.
        JSONArray array = new JSONArray();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("url", entry.getKey())
                    .put("filePath", item.filePath)
                    .put("tempPath", item.tempPath)
                    .put("size", item.size)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name()));
        }

        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a file made by write into a new map of defaultCacheSize() items. Throws
     * FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // The whole file is gathered as bytes and decoded once, so a UTF-8 character split across
        // two 8192-byte reads stays intact.
        ByteArrayOutputStream text = new ByteArrayOutputStream();

        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; )
                text.write(buffer, 0, count);
        }

        JSONArray array = new JSONArray(text.toString("UTF-8"));
        // Capacity comes from AudioCacheService, not the file. If the file holds more items than
        // that, the earliest ones are evicted as they are put, and downloaded ones lose their
        // files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.filePath = object.getString("filePath");
            item.tempPath = object.getString("tempPath");
            item.size = object.getInt("size");
            item.downloaded = object.getBoolean("downloaded");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            // The entry is put straight into items, bypassing item, so the stored filePath is kept
            // rather than recomputed.
            map.items.put(object.getString("url"), item);
        }

        return map;
    }
}
