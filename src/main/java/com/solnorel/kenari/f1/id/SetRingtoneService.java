package com.solnorel.kenari.f1.id;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sets a track as ringtone, notification or alarm sound. This first form holds only the class
 * that the screens start; the full service replaces it.
 */
public class SetRingtoneService extends Service {

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
