/*
 * Shows a list of audio tracks and, from each row's context menu, a dialog with details looked up
 * for that track. The playlist is built straight from resource arrays, or it comes from a
 * background service that loads a cached JSON copy, expands and saves the arrays when there is
 * none, and reports back by local broadcast. Choosing the menu entry stores the row's item in
 * pendingItem and opens a progress dialog. Preparing that dialog starts a task suited to the
 * item's kind, and listeners built with this activity receive its result. The static methods below
 * fill the shared text fields and swap the progress dialog for the info dialog; those fields and
 * the scroll offset are saved and restored so an open info dialog survives recreation.
 */
package com.solnorel.kenari.f1.id;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the Audio298143 playlist and shows track info for a row. The lookup answers through the
 * helpers Audio298143MetadataListener (stream metadata), Audio298143TrackInfoListener (file tags),
 * Audio298143TrackInfoRunnable (item only) and Audio298143ToastRunnable (toast).
 */
public class Audio298143 extends AndromoActivity
        implements PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // the playlist manager's actions and broadcasts, and its extras
    private static final String MANAGER = "com.solnorel.kenari.f1.id.Audio298143.PlaylistManager.";
    /**
     * Extra keys are this prefix plus a suffix such as FILENAME or MAX_AGE_MILLISECS; unlike
     * MANAGER it has no Audio298143 segment.
     */
    private static final String EXTRA = "com.solnorel.kenari.f1.id.PlaylistManager.extra.";

    /**
     * Group id that marks Track info entries; the entry's item id carries the row position, which
     * onContextItemSelected turns back into an item.
     */
    private static final int TRACKINFO_GROUP = 6;
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog both switch on them.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int LOADING_INFO_DIALOG = 3;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated in onCreateDialog for the info dialog; null until then, and updateTrackInfoText
     * does nothing while it is null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; reset to 0 for each new result and carried through a saved
     * state only while the info is ready.
     */
    int trackInfoScrollY;
    /**
     * These texts feed updateTrackInfoText; a null or empty one hides its row.
     */
    String itemTitle;
    String trackArtist;
    String trackAlbum;
    String trackTitle;
    String trackComment;
    String itemDescription;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; it decides whether
     * onPrepareDialog refills the view and whether the scroll offset is saved.
     */
    boolean trackInfoReady;
    AudioItem pendingItem; // item whose info is being looked up
    TrackInfoTask infoTask; // the running lookup, cancelled with the dialog
    /**
     * Compared with a live item's uri in onPrepareDialog to skip a new lookup.
     */
    volatile String lastBadHtml; // last stream whose page gave no metadata

    /**
     * Restores the track-info state and obtains the playlist: through the playlist manager when it
     * is expandable, otherwise built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio298143_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean("TrackInfoReady");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Null when no lookup was running, because the key is written only for a non-null
            // item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            itemTitle = savedInstanceState.getString("ItemTitle");
            trackArtist = savedInstanceState.getString("TrackArtist");
            trackAlbum = savedInstanceState.getString("TrackAlbum");
            trackTitle = savedInstanceState.getString("TrackTitle");
            trackComment = savedInstanceState.getString("TrackComment");
            itemDescription = savedInstanceState.getString("ItemDescription");
            // Defaults to 0 because the offset is saved only while the info dialog holds content.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // In this branch the list stays empty until a manager broadcast supplies the playlist.
        if (Playlist.isExpandable(this, R.array.Audio298143_track_types, R.array.Audio298143_track_files)) {
            // Skips the request while the manager is already busy, so a recreated activity does
            // not queue a second load.
            if (!Audio298143_PlaylistManager.isLoadingOrExpanding(this)) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted.
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        } else {
            // bundled playlist, nothing to expand
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // Same id as in expandPlaylist.
            expander.playlistId = "Audio298143/playlist_5";
            playlist = expander.fromResources(this,
                    R.array.Audio298143_track_files,
                    R.array.Audio298143_track_titles,
                    R.array.Audio298143_track_descriptions,
                    R.array.Audio298143_track_types).build();
            // The first call creates the adapter.
            refreshAdapter();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the parent-reachability check can use, read from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio298143_activity_title);
    }

    /**
     * Left empty: nothing here reacts to the toolbar colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int foreground) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check stops a second registration; the receiver only listens between onStart
        // and onStop, so broadcasts sent while stopped are not received.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            // Cleared so the next onStart registers a fresh receiver.
            playlistManagerReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the pending item dropped together.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup runs, so a restored null means none was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("TrackInfoReady", trackInfoReady);
        // The offset is read from the live scroll view here; with the dialog not ready, the key is
        // absent and the restore falls back to 0.
        if (trackInfoReady && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("ItemTitle", itemTitle);
        outState.putString("TrackArtist", trackArtist);
        outState.putString("TrackAlbum", trackAlbum);
        outState.putString("TrackTitle", trackTitle);
        outState.putString("TrackComment", trackComment);
        outState.putString("ItemDescription", itemDescription);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxCacheAge
     * milliseconds. PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void requestPlaylistLoad(long maxCacheAge) {
        // Explicit service intent whose action is MANAGER + "action.LOAD".
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio298143_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Audio298143_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Has the manager expand the playlist from the resource arrays and save it to the file that
     * requestPlaylistLoad reads.
     */
    private void expandPlaylist() {
        // Built with the application context.
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(),
                Audio298143_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio298143/playlist_5";
        // Hands the manager a playlist built from an expander that holds only the id, before the
        // service starts.
        Audio298143_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio298143_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio298143_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio298143_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio298143_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Audio298143_playlist.json");
        // Saving writes the same file that requestPlaylistLoad names, so the next load within a
        // day can use it.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * On later calls the existing adapter is kept and only its playlist is swapped.
     */
    private void refreshAdapter() {
        if (recyclerView.getAdapter() == null) {
            // Rows only offer their context menu: there are no play controls.
            recyclerView.setAdapter(new PlaylistAdapter(this, null, this, playlist,
                    R.layout.audio_list_row_audio298122));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Shows the loaded or expanded playlist; with none saved, asks for an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED triggers an expansion; LOADED and EXPANDED both read the manager's
            // current playlist.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                Playlist loaded = Audio298143_PlaylistManager.getCurrentPlaylist();
                // A null playlist leaves the list as it was.
                if (loaded != null) {
                    playlist = loaded;
                    refreshAdapter();
                }
            }
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // With no playlist or a bad position the menu gets no entry.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The position becomes the item id; for row 3 this adds (6, 3, 0, ...) and getItemId
            // later returns 3.
            menu.add(TRACKINFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other groups, and every item while the playlist is null, go to the superclass.
        if (item.getGroupId() == TRACKINFO_GROUP && playlist != null) {
            // Set before showDialog, because the loading dialog's onPrepareDialog reads it to
            // start the lookup.
            pendingItem = playlist.getItem(item.getItemId());
            if (pendingItem != null) {
                showDialog(LOADING_INFO_DIALOG);
            }
            // Returns true even when the position yields no item, so the selection counts as
            // handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    //
    // Track info: the Audio298143 helper classes call these
    //

    /**
     * Called by Audio298143MetadataListener with a stream's metadata; the dialog switch is posted so
     * it runs after the current callback has returned.
     */
    static void showTrackInfo(final Audio298143 audio, final AudioItem item, final AudioResult result) {
        // State is cleared at once, not in the posted runnable; a cancel of the progress dialog
        // before that runnable runs finds infoTask null and does nothing.
        trackInfoLookupFinished(audio);
        audio.handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog discards the progress dialog, so the next lookup gets a freshly
                // created one.
                audio.removeDialog(LOADING_INFO_DIALOG);
                prepareTrackInfoDialog(audio);
                String caption = "";
                audio.itemTitle = item.title;
                audio.trackTitle = "";
                // Compared by reference with the shared empty result; null or that instance leaves
                // title and caption empty, which hides those rows.
                if (result != null && result != AudioResult.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    audio.trackTitle = result.getSongTitle();
                    // Five lines: online or offline (status 0 gives offline), current and unique
                    // listeners, peak, maximum and bitrate.
                    caption = audio.getString(result.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + audio.getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + lineSeparator
                            + audio.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                            + audio.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                            + audio.getString(R.string.metadata_bitrate, result.bitrate);
                }
                audio.trackComment = caption;
                // Streams carry no artist or album, so both rows are hidden.
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.itemDescription = item.description;
                updateTrackInfoText(audio);
                // Set before showDialog: on first show updateTrackInfoText above returns early
                // with no view, and onPrepareDialog fills the new view only because this flag is
                // already true.
                audio.trackInfoReady = true;
                audio.showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /**
     * Marks the lookup as finished.
     */
    static void trackInfoLookupFinished(Audio298143 audio) {
        // Called on success, on a failed asset open and on cancel.
        audio.infoTask = null;
        audio.pendingItem = null;
    }

    /**
     * A new result opens at the top; the saved offset applies only after recreation.
     */
    static void prepareTrackInfoDialog(Audio298143 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's views from the fields; an empty field hides its heading, line and
     * text.
     */
    static void updateTrackInfoText(Audio298143 audio) {
        // Null before the info dialog has first been created.
        View view = audio.trackInfoView;
        if (view == null) {
            return;
        }
        TextView titleView = (TextView) view.findViewById(R.id.title_text);
        // Falls back to a fixed string when the item title is null or empty.
        String title = audio.itemTitle != null && audio.itemTitle.length() > 0
                ? audio.itemTitle : audio.getString(R.string.track_has_no_title);
        // The track's own title follows the item's, after a blank line.
        if (audio.trackTitle != null && audio.trackTitle.length() > 0) {
            String lineSeparator = System.getProperty("line.separator");
            // With item title "Show" and track title "Song" the text becomes "Show", two line
            // separators, then "Song".
            title = title + lineSeparator + lineSeparator + audio.trackTitle;
        }
        titleView.setText(title);
        showRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, audio.trackArtist);
        showRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, audio.trackAlbum);
        // Passed null, so the year row is always hidden.
        showRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                audio.trackComment);
        showRow(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                audio.itemDescription);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        // Copied now so that later changes to the field do not affect the posted scroll.
        final int scrollY = audio.trackInfoScrollY;
        // Posted because the text has not been laid out yet.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });
    }

    private static void showRow(View view, int headingId, int lineId, int textId, String text) {
        // GONE removes the three views from the layout; the text is still set, even when empty.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Inflated with no parent and kept in the field; managed dialogs are created once,
                // so this runs again only after a removeDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming or cancelling clears the flag so a later showing or
                                // saved state does not reuse old info; the dialog itself is kept.
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
            }
            case LOADING_INFO_DIALOG: {
                // Indeterminate because no task reports progress to it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            // Clears the state and discards the dialog only when a task is
                            // running; otherwise cancelling just dismisses it.
                            trackInfoLookupFinished(Audio298143.this);
                            removeDialog(LOADING_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows the fields. Dialog 3 starts the lookup for pendingItem: stream metadata for a
     * live stream, tags for a bundled asset or a file; with no item it ends with a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog, after onCreateDialog on the first one.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Refilled only when showTrackInfo has prepared the fields.
            if (trackInfoReady) {
                updateTrackInfoText(this);
            }
        } else if (id == LOADING_INFO_DIALOG) {
            // Set by onContextItemSelected just before showDialog, or restored from a saved state.
            final AudioItem item = pendingItem;
            if (item == null) {
                // With no item there is no lookup, only the toast.
                handler.post(new Audio298143ToastRunnable(this));
            } else if (item.type.isLive()) {
                // A stream whose page gave no metadata before is answered without a new lookup.
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    MetadataTask metadataTask = new MetadataTask(new Audio298143MetadataListener(this, item));
                    // Stored before execute so a cancel of the progress dialog can reach the task.
                    infoTask = metadataTask;
                    metadataTask.execute(item.uri);
                } else {
                    // Runs synchronously inside this callback, but the dialog switch is posted and
                    // happens afterwards; a null uri also lands here.
                    showTrackInfo(this, item, AudioResult.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new Audio298143TrackInfoListener(this, item));
                infoTask = assetTask;
                try {
                    // Assets sit under the playlist folder when one is set.
                    String assetName = item.uri;
                    String folder = playlist == null ? null : playlist.folder;
                    if (folder != null && !"".equals(folder)) {
                        // With folder "tracks" and uri "a.mp3" the asset opened is "tracks/a.mp3".
                        assetName = folder + "/" + assetName;
                    }
                    // Throws IOException when the asset cannot be opened as a file descriptor.
                    AssetFileDescriptor afd = getAssets().openFd(assetName);
                    assetTask.execute(afd);
                } catch (IOException ex) {
                    // The task was never run, so the state is cleared before the item-only info is
                    // posted.
                    trackInfoLookupFinished(this);
                    handler.post(new Audio298143TrackInfoRunnable(this, item));
                }
            } else {
                // Items that are neither live nor assets have their uri read by a stream task.
                StreamInfoTask streamTask = new StreamInfoTask(new Audio298143TrackInfoListener(this, item));
                infoTask = streamTask;
                streamTask.execute(item.uri);
            }
        }
    }
}
