/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * to the app through local broadcasts: DOWNLOADING, then PROGRESS from DownloadCallback while
 * HttpFetcher transfers, and finally DOWNLOADED, ERROR or CANCELLED, each carrying the extras of
 * the intent that asked for it. onHandleIntent reads the request, records the current URI and
 * timestamp in shared fields, and calls downloadFile, which resolves the target file, holds a
 * WifiLock and hands the transfer to HttpFetcher. Cancel intents are looked at in onStartCommand
 * on the main thread while a download may be running. A cancel that matches the current request
 * sets the volatile cancelled flag and the callback's flag, and onProgress returns that flag to
 * HttpFetcher.
 */
package com.solnorel.kenari.f1.id;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /* non-final */DownloadCallback callback;
    /* non-final */LocalBroadcastManager broadcastManager;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread; volatile makes each write visible to the other thread.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;

    /**
     * Zero when the request carried no timestamp, and then any cancel counts as newer.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Receivers filter on these actions together with CATEGORY_DEFAULT, which every broadcast here
     * adds.
     */
    private static final String BROADCAST_ERROR = "com.solnorel.kenari.f1.id.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADING = "com.solnorel.kenari.f1.id.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.solnorel.kenari.f1.id.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.solnorel.kenari.f1.id.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.solnorel.kenari.f1.id.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_CANCEL = "com.solnorel.kenari.f1.id.FileDownloader.action.CANCEL";

    /**
     * Keys shared by request intents and broadcasts; broadcasts copy the request's extras first,
     * so these keys then hold the resolved values.
     */
    private static final String EXTRA_FROM_URI = "com.solnorel.kenari.f1.id.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.solnorel.kenari.f1.id.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.solnorel.kenari.f1.id.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.solnorel.kenari.f1.id.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.solnorel.kenari.f1.id.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.solnorel.kenari.f1.id.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.solnorel.kenari.f1.id.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.solnorel.kenari.f1.id.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.solnorel.kenari.f1.id.extra.TOTAL_BYTES";

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the current download cancelled, so onProgress stops sending PROGRESS and returns
        // true to HttpFetcher.
        this.cancelled = true;
        if (this.callback != null) {
            this.callback.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the target file after a transfer, or at once when it exists and overwrite is false.
     * Returns null for a null URI or path, or after broadcasting ERROR for an IOException. The
     * IllegalArgumentException for an unguessable filename is not caught here.
     */
    private File downloadFile(final String fromUri, final String toPath,
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent instigatingIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File outfile = new File(toPath);

        if (outfile.isDirectory()) {
            // toPath names a directory: derive the filename from the source URI
            final String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null) {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
            outfile = new File(outfile, filename);
        }

        // short circuit if file already exists and we are not forcing overwrite
        if (!overwrite && outfile.exists()) {
            // No DOWNLOADING or PROGRESS is sent in this case; onHandleIntent still reports
            // DOWNLOADED with this path.
            return outfile;
        }

        // hold a WifiLock while the download runs
        final WifiManager wm = (WifiManager) this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active for the length of the transfer.
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees the lock
                // no matter how often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (final UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String absPath = outfile.getAbsolutePath();
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (instigatingIntent != null) {
                // Copying the request's extras lets receivers match this event to their request.
                // TO_PATH is then overwritten with the resolved absolute file, for example a
                // directory path followed by the guessed filename.
                intent.putExtras(instigatingIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, absPath);
            this.broadcastManager.sendBroadcast(intent);

            // A fresh callback for each download, holding a copy of the request so PROGRESS
            // broadcasts carry its extras too.
            this.callback =
                    new DownloadCallback(fromUri, new Intent(instigatingIntent));
            // The file is returned even if the transfer was cancelled; onHandleIntent checks the
            // cancelled flag before it reports success.
            HttpFetcher.download(fromUri, outfile, acceptHeader, unacceptableMimeTypes, this.callback);
            return outfile;
        } catch (final IOException e) {
            e.printStackTrace();
            FileDownloader.broadcastError(
                    this.broadcastManager,
                    fromUri,
                    e.getMessage(),
                    instigatingIntent);
        } finally {
            // Runs on success, on IOException and on any other exception from HttpFetcher, so the
            // lock is never left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Copies the request's extras, then adds the URI and the message.
     */
    private static void broadcastError(final LocalBroadcastManager broadcastManager, final String fromUri,
                                       final String errorMessage, final Intent instigatingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (instigatingIntent != null) {
            intent.putExtras(instigatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private static void broadcastCancelled(final LocalBroadcastManager broadcastManager,
                                           final String fromUri, final Intent instigatingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (instigatingIntent != null) {
            intent.putExtras(instigatingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, in the order the
     * intents arrived.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel request was handled in onStartCommand and carries nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel applies to the download it was approved for, not to the ones queued after it.
        this.cancelled = false;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 when absent; onStartCommand treats 0 as matching any cancel timestamp.
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is downloaded again.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // fromUri may itself be null in this ERROR broadcast.
        if (this.fromUri == null || toPath == null) {
            FileDownloader.broadcastError(
                    this.broadcastManager,
                    this.fromUri,
                    this.getString(R.string.error_invalid_parameters),
                    intent);
            return;
        }

        final File toFile = this.downloadFile(this.fromUri, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);
        // Checked before success, so a cancelled download reports only CANCELLED and never
        // DOWNLOADED, even when a file was returned.
        if (this.cancelled) {
            FileDownloader.broadcastCancelled(this.broadcastManager, this.fromUri, intent);
            return;
        }

        if (toFile != null) {
            final Intent downloaded = new Intent();
            downloaded.setAction(BROADCAST_DOWNLOADED);
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloaded.putExtras(intent.getExtras());
            }
            downloaded.putExtra(EXTRA_FROM_URI, this.fromUri);
            downloaded.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            this.broadcastManager.sendBroadcast(downloaded);
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued, so a cancel can reach
     * the running download instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the current download request is not newer
                final boolean newer = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // a request without URI always cancels; otherwise it must reference the current URI and be newer
                final boolean approved = fromUri == null
                        || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && newer);

                if (approved) {
                    this.cancelled = true;
                    if (this.callback != null) {
                        this.callback.cancelled = true;
                    }
                    // CANCELLED is reported by onHandleIntent once the transfer has stopped, and
                    // the downloads queued after this one still run.
                }
            }
        }
        // Cancel intents are still passed on, so they are queued for onHandleIntent like any other
        // intent, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Receives transfer events from HttpFetcher for one download; its cancelled flag is set from
     * the main thread while HttpFetcher reads it on the worker thread.
     */
    final class DownloadCallback implements HttpFetcher.TransferCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /* non-final */ boolean cancelled;

        DownloadCallback(final String fromUri, final Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but at least 2 MiB. Example: a total of 100,000,000
            // bytes gives 5,000,000 bytes; 10,000,000 bytes gives 500,000, so the 2,097,152 floor
            // applies. The result is the floor too when no total has been set.
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            // Read later by getBufferSize and sent in each PROGRESS broadcast.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no more PROGRESS is sent.
            if (!this.cancelled) {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.originalIntent != null) {
                    intent.putExtras(this.originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, this.fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            // The returned flag is how a cancel reaches HttpFetcher during the transfer.
            return this.cancelled;
        }

    }

}
