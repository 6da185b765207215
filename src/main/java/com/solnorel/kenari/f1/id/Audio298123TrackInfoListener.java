/*
 * Handles a track lookup result: it closes the waiting dialog, fills the activity's track info
 * fields from the item and the result, then refreshes the text and shows the track info dialog.
 */
package com.solnorel.kenari.f1.id;

final class Audio298123TrackInfoListener implements TrackInfoListener {

    final Audio298123 activity;
    final AudioItem item;

    Audio298123TrackInfoListener(Audio298123 audio298123, AudioItem audioitem)
    {
        activity = audio298123;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(Audio298123.Dialogs.DIALOG_WAITING);
        Audio298123.trackInfoLookupFinished(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, and the description comes from the item, not
        // from the lookup.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio298123.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audio298123.prepareTrackInfoDialog(activity);
        activity.showDialog(Audio298123.Dialogs.DIALOG_TRACK_INFO);
    }
}
