package com.solnorel.kenari.f1.id;

final class Audio298123MetadataListener implements MetadataTask.AudioListener {

    final Audio298123 activity;
    final AudioItem item;

    Audio298123MetadataListener(Audio298123 audio298123, AudioItem audioitem)
    {
        activity = audio298123;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        Audio298123.showTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(String lastErrorHtml, int errorCode)
    {
        // Only these two error codes keep the error HTML on the activity; all other codes are
        // dropped.
        if (errorCode == -3 || errorCode == -1)
        {
            activity.lastBadHtml = lastErrorHtml;
        }
    }
}
