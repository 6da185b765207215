package com.solnorel.kenari.f1.id;

import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache index: track key (URL) to CacheItem, with the stored files in one cache
 * directory. When it holds more than its capacity, the oldest unpinned entries are dropped and
 * their files deleted. Its methods may be called from the loader and saver threads too.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean isSuccess);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The cache directory, set by AudioCacheService when it is created. */
    private static String directory = "";

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    volatile FileDeleteListener deleteListener;
    volatile StatusListener statusListener;

    public AudioCacheMap(final int maxSize, final FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    static void setDirectory(final String path) {
        directory = path;
    }

    final String getDirectory() {
        return directory;
    }

    /**
     * Puts the other map's entries into this one; on equal keys the other's entry wins.
     */
    final void merge(final AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            evict(maxSize);
        }
    }

    final synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    final synchronized boolean isDownloaded(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    final synchronized void setDownloaded(final String key, final boolean downloaded) {
        obtain(key).pinned = downloaded;
    }

    final synchronized CacheItem.ItemState getState(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.ItemState.NONE;
    }

    final void setState(final String key, final CacheItem.ItemState state) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        final StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    final synchronized void setSize(final String key, final int size) {
        obtain(key).size = size;
    }

    final void setSizeAndState(final String key, final int size, final CacheItem.ItemState state) {
        setSize(key, size);
        setState(key, state);
    }

    final synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return the full path of the key's stored file, or "" when it has none.
     */
    final String getFilePath(final String key) {
        final String name = getFileName(key);
        return name.length() > 0 ? new File(directory, name).getAbsolutePath() : "";
    }

    final synchronized String getFileName(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    final synchronized void setFileName(final String key, final String storedName) {
        obtain(key).fileName = storedName;
    }

    /**
     * @return a stored file name for the key: a hash of the key plus the URL's extension.
     */
    final String createFileName(final String key) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        final String name = String.format(Locale.US, "%08x", key.hashCode());
        return extension != null && extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * Writes the entries: their count, then key, file name, state, pinned flag and size of each.
     */
    final void writeTo(final OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(stream);
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.size);
            }
        }
        out.flush();
    }

    /**
     * Reads entries written by writeTo into this map.
     */
    final void readFrom(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        final int count = in.readInt();
        try {
            for (int i = 0; i < count; ++i) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.size = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        synchronized (this) {
            evict(maxSize);
        }
    }

    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // Room is made before the new entry goes in, so the new entry itself is never dropped.
            evict(maxSize - 1);
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the oldest unpinned entries while the map holds more than limit, deleting their files.
     */
    private void evict(final int limit) {
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > limit && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned) {
                iterator.remove();
                final String name = entry.getValue().fileName;
                final File file = new File(directory, name);
                if (name.length() > 0 && file.exists()) {
                    final boolean deleted = file.delete();
                    final FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }
}
