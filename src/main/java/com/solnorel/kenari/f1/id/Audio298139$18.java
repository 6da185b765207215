package com.solnorel.kenari.f1.id;

/**
 * Shows track info from item alone. Unlike TrackInfoReadyListener, updateControls() runs before
 * the fields are set.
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
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateControls();
        owner.title = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.artPath = item.artPath;
        owner.refreshTrackViews();
        owner.infoShown = true;
        owner.showDialog(2);
    }
}
