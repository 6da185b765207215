/*
 * Shows the track info dialog using only the item's title and description, with the artist, album,
 * year and shoutcast fields set to empty strings.
 */
package com.solnorel.kenari.f1.id;

final class Audio298123TrackInfoRunnable implements Runnable {

    final Audio298123 activity;
    final AudioItem item;

    Audio298123TrackInfoRunnable(Audio298123 audio298123, AudioItem audioitem)
    {
        activity = audio298123;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio298123.Dialogs.DIALOG_WAITING);
        Audio298123.trackInfoLookupFinished(activity);
        // Unlike the track info listener, this prepares the dialog before the fields are set and
        // the text is updated.
        Audio298123.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio298123.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio298123.Dialogs.DIALOG_TRACK_INFO);
    }
}
