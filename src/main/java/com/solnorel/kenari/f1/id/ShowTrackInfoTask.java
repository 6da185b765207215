/*
 * Run on the owner screen when a track-info lookup ends without reading any tags: it ends that
 * lookup, then hides MEDIA_INFO_DIALOG and shows TRACK_INFO_DIALOG over freshly filled track
 * fields.
 */
package com.solnorel.kenari.f1.id;

/**
 * Shows track info from item alone: its title and description, with every other field blank.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio298139 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio298139 ownerRef, AudioItem audioItem) {
        owner = ownerRef;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio298139.MEDIA_INFO_DIALOG);
        // Clearing the task and the pending item marks the lookup as finished, as
        // TrackInfoReadyListener also does when tags arrive.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio298139.TRACK_INFO_DIALOG);
    }
}
