package com.solnorel.kenari.f1.id;

/**
 * Fills the owner's track fields from item and trackInfo, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio298139 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio298139 ownerRef, AudioItem audioItem) {
        owner = ownerRef;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.title = item.title;
        // A null trackInfo yields empty artist, album and genre, while the title and art path
        // still come from item.
        if (trackInfo != null) {
            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
            owner.genre = trackInfo.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.comment = "";
        owner.artPath = item.artPath;
        owner.refreshTrackViews();
        owner.infoShown = true;
        owner.updateControls();
        owner.showDialog(2);
    }
}
