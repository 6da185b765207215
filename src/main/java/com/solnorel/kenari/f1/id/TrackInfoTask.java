package com.solnorel.kenari.f1.id;

import android.os.AsyncTask;

/**
 * Common base of the background lookups behind the "track info" dialog. A screen keeps the running
 * task so that closing the waiting dialog can cancel it; a cancelled task answers nothing, because
 * AsyncTask then calls onCancelled instead of onPostExecute.
 *
 * @param <P> what the lookup reads: an address or an asset's file descriptor
 * @param <R> what it answers
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
