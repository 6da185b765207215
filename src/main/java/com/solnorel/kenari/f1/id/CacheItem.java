package com.solnorel.kenari.f1.id;

/**
 * One entry of the audio cache index: the stored file of a track and its download state.
 */
public class CacheItem {
    public enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Pinned (downloaded) items are kept when the index is full. */
    public boolean pinned;
    /** Name of the stored file inside the cache directory, "" when there is none. */
    public String fileName = "";
    public int size;
    public ItemState state = ItemState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
