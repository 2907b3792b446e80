/*
 * Holds one track's display text and its path, which the cache uses as the item's key and the
 * player plays when nothing is cached.
 */
package com.elrizo.bobmarley;

/**
 * One track of a playlist: its title, where its audio is, and the description the track list
 * shows under the title.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;

    public AudioItem(String title, String path, String description) {
        this.title = title;
        this.path = path;
        this.description = description;
    }
}
