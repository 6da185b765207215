package com.solnorel.kenari.f1.id;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class HttpFetcher {
    /**
     * Told the size of a transfer and its progress; answers whether to cancel it.
     */
    public interface TransferCallback {
        /** @return how many bytes to read between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** @return true to cancel the transfer. */
        boolean onProgress(long progressBytes);
    }

    private HttpFetcher() {
    }

    /**
     * GETs fromUri into out. A response whose MIME type is unacceptable, or that is not 200 OK,
     * throws an IOException. A cancelled or failed transfer leaves no file behind.
     */
    public static void download(final String fromUri, final File out, final String acceptHeader,
                                final Collection<String> unacceptableMimeTypes,
                                final TransferCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            callback.setTotalBytes(Math.max(0, connection.getContentLength()));

            boolean complete = false;
            final InputStream in = connection.getInputStream();
            final OutputStream os = new FileOutputStream(out);
            try {
                final byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                boolean cancelled = false;
                int count;
                while (!cancelled && (count = fill(in, buffer)) > 0) {
                    os.write(buffer, 0, count);
                    progress += count;
                    cancelled = callback.onProgress(progress);
                }
                complete = !cancelled;
            } finally {
                os.close();
                in.close();
                if (!complete) {
                    out.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reads until the buffer is full or the stream ends; returns the count read. */
    private static int fill(final InputStream in, final byte[] buffer) throws IOException {
        int total = 0;
        int count;
        while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) > 0) {
            total += count;
        }
        return total;
    }
}
