package com.solnorel.kenari.f1.id;

/**
 * The status line of a SHOUTcast-style stream, as MetadataTask reads it from the server's /7.html.
 */
final class AudioResult {
    private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    AudioResult(final int currentListeners, final int status, final int peakListeners,
            final int maxListeners, final int uniqueListeners, final int bitrate,
            final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * @return the one shared result that stands for "no metadata"; callers compare it by reference
     */
    static AudioResult empty() {
        return EMPTY;
    }

    /**
     * @return the song now playing, "" when the server names none
     */
    String getSongTitle() {
        return songTitle;
    }
}
