package com.solnorel.kenari.f1.id;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status line that a SHOUTcast-style server serves at /7.html beside a live stream
 * (http://host:port/stream gives http://host:port/7.html) and answers it through an AudioListener.
 */
final class MetadataTask extends TrackInfoTask<String, AudioResult> {

    /**
     * Receives the outcome of a MetadataTask on the main thread.
     */
    interface AudioListener {

        /**
         * @param result the stream's status, or AudioResult.empty() after onError
         */
        void onResult(AudioResult result);

        /**
         * Called before onResult(AudioResult.empty()) when the stream gave no status.
         *
         * @param uri  the stream's address, as given to execute
         * @param code -1 when the page could not be read, -3 when it held no status line
         */
        void onError(String uri, int code);
    }

    static final int ERROR_READ = -1;
    static final int ERROR_NO_STATUS = -3;

    /** Longest page read: the line is short, and this stops a server that answers with audio. */
    private static final int MAX_PAGE_CHARS = 16384;

    /**
     * current listeners, status, peak, max, unique listeners, bitrate, then the song title, which
     * may hold commas and runs to the end of the line or the next tag.
     */
    private static final Pattern STATUS_LINE = Pattern.compile(
            "(?:^|>)\\s*(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),([^<\\r\\n]*)",
            Pattern.MULTILINE);

    private final AudioListener listener;
    private String uri;
    private int errorCode;

    MetadataTask(final AudioListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(final String... uris) {
        uri = uris[0];
        final String page;
        try {
            page = read(new URL(new URL(uri), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_READ;
            return null;
        }
        final Matcher m = STATUS_LINE.matcher(page);
        if (!m.find()) {
            errorCode = ERROR_NO_STATUS;
            return null;
        }
        return new AudioResult(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), m.group(7).trim());
    }

    @Override
    protected void onPostExecute(final AudioResult result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(uri, errorCode);
            listener.onResult(AudioResult.empty());
        }
    }

    private static String read(final URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // SHOUTcast v1 serves the page only to browsers; other clients get the stream itself
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            final Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            final StringBuilder page = new StringBuilder();
            final char[] buffer = new char[4096];
            int n;
            while (page.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
            in.close();
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }
}
