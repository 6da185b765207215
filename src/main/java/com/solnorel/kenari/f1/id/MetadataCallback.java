package com.solnorel.kenari.f1.id;

final class MetadataCallback implements MetadataTask.AudioListener {
    final Audio298135 audio;
    final AudioItem item;

    MetadataCallback(Audio298135 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        Audio298135.handleAudioResult(audio, item, result);
    }

    @Override
    public final void onError(String uri, int type) {
        // Only these two error types store the address. Other types are ignored, and no result
        // handling happens for them.
        if (type == MetadataTask.ERROR_NO_STATUS || type == MetadataTask.ERROR_READ) {
            audio.lastBadHtml = uri;
        }
    }
}
