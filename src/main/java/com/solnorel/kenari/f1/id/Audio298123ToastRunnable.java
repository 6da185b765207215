/*
 * Closes the waiting dialog on the given activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.solnorel.kenari.f1.id;

import android.widget.Toast;

final class Audio298123ToastRunnable implements Runnable {

    final Audio298123 activity;

    Audio298123ToastRunnable(Audio298123 audio298123)
    {
        activity = audio298123;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio298123.Dialogs.DIALOG_WAITING);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
