/*
 * Mutable holder of three tag strings, taken as given by the constructor, null included.
 */
package com.elrizo.bobmarley;

/**
 * The ID3 tags of a track that the track info dialog shows.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
