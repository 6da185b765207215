package com.solnorel.kenari.f1.id;

/**
 * Told by an AudioCacheMap when the state of one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.ItemState status);
}
