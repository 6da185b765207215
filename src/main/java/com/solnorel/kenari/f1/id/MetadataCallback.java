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
    public final void onError(String error, int type) {
        // Only error types -3 and -1 store the message. Other types are ignored, and no result
        // handling happens for them.
        if (type == -3 || type == -1) {
            audio.lastErrorMessage = error;
        }
    }
}
