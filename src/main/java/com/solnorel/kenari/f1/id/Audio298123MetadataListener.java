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
    public final void onError(String uri, int errorCode)
    {
        // Only these two error codes keep the URI on the activity; all other codes are
        // dropped.
        if (errorCode == MetadataTask.ERROR_NO_STATUS || errorCode == MetadataTask.ERROR_READ)
        {
            activity.lastBadHtml = uri;
        }
    }
}
