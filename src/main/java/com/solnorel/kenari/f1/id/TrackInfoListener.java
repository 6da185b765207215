package com.solnorel.kenari.f1.id;

/**
 * Receives, on the main thread, the tags that StreamInfoTask or AssetInfoTask read.
 */
interface TrackInfoListener {

    /**
     * @param trackInfo the file's tags, or null when it has none or cannot be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
