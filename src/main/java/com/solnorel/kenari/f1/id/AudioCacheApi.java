/*
 * Entry operations take a string key, while selectFile and requestLoadAndMerge take a file name
 * instead.
 */
package com.solnorel.kenari.f1.id;

import android.app.PendingIntent;

/**
 * What bound clients call on the audio cache service.
 */
public interface AudioCacheApi {
    void selectFile(String filename);

    void requestLoadAndMerge(String filename);

    boolean queueDownload(String key);

    /**
     * autoplayIntent is a PendingIntent, which the service can send later under the client's
     * identity even after the client has gone.
     */
    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    void setItemPinned(String key, boolean pinned);

    void setItemState(String key, CacheItem.ItemState state);

    void setItemSize(String key, int size);

    CacheItem getItem(String key);

    boolean isInCache(String key);

    String getFilePath(String key);
}
