package com.solnorel.kenari.f1.id;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(final MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /**
     * Reads the tags of the file that the retriever is set to.
     *
     * @return the tags, or null when the file has none of them
     */
    static TrackInfo read(final MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo(retriever);
        if (info.title == null && info.artist == null && info.album == null && info.year == null
                && info.genre == null) {
            return null;
        }
        return info;
    }

    /**
     * Frees the retriever's native resources.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
