package com.solnorel.kenari.f1.id;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, opened by the caller with AssetManager.openFd, and answers
 * them through a TrackInfoListener: null when the asset has none or cannot be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... afds) {
        final AssetFileDescriptor afd = afds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // unreadable asset: there are no tags to show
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
