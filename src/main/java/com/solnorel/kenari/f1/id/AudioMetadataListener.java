package com.solnorel.kenari.f1.id;

/**
 * Results go to owner. Errors only record the stream that gave none, so it is not asked again.
 */
final class AudioMetadataListener implements MetadataTask.AudioListener {
    final Audio298139 owner;
    final AudioItem item;

    AudioMetadataListener(Audio298139 ownerRef, AudioItem currentItem) {
        owner = ownerRef;
        item = currentItem;
    }

    @Override
    public final void onResult(final AudioResult audioResult) {
        owner.showTrackInfo(item, audioResult);
    }

    @Override
    public final void onError(String uri, int code) {
        if (code == MetadataTask.ERROR_NO_STATUS || code == MetadataTask.ERROR_READ) owner.lastBadHtml = uri;
    }
}
