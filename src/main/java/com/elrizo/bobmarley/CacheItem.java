/*
 * Plain, mutable record of one cached URL that holders update in place; a fresh instance has empty
 * path strings rather than null.
 */
package com.elrizo.bobmarley;

/**
 * One cached URL: where its file goes, whether it is downloaded, and its status.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public String tempPath = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    /**
     * Returns a new item that is not downloaded, with empty paths and status READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
