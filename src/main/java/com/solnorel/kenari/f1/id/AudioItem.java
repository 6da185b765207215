package com.solnorel.kenari.f1.id;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}: its address, title, description and track type. Parcelable,
 * so the screens can keep it in a Bundle and hand it to services in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in the screens' track type arrays by a plain word:
     * "asset", "file", "stream" or "playlist".
     */
    public enum TrackType {
        // A file bundled in the app's assets, under the playlist's folder
        ASSET,
        // A remote audio file, which may be downloaded to the cache
        FILE,
        // A live stream
        STREAM,
        // A remote .m3u or .pls playlist, replaced by its tracks when expanded
        PLAYLIST;

        /**
         * Reads a track type word; anything unknown counts as a file.
         */
        public static TrackType fromWord(final String word) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return FILE;
        }

        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    // Address: an asset file name relative to the playlist folder, or an http(s) url
    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(final String uri, final String title, final String description,
                     final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type == null ? TrackType.FILE : type;
    }

    /**
     * The item that stands in for "no track": it is the same as no item of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both name the same track.
     */
    public static boolean isSameTrack(final AudioItem first, final AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    /**
     * Same address and title; the empty item, which has neither, matches no track.
     */
    public boolean isSameAs(final AudioItem other) {
        return other != null && uri != null
                && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for an http or https address, which can be shown and shared.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Remote tracks that are not live streams can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return isRemote() && !type.isLive();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
