package com.solnorel.kenari.f1.id;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of the audio file at an address (a path or a URL) and answers them through a
 * TrackInfoListener: null when the file has none or cannot be read.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    StreamInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // missing or unreadable file: there are no tags to show
            e.printStackTrace();
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
