package com.solnorel.kenari.f1.id;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is used for loading, expanding and saving playlists
 * on a background thread.
 */
public class Audio298133_PlaylistManager extends IntentService {
	/**
	 * Action prefix constant.
	 */
	private static final String ACTION_PREFIX = "com.solnorel.kenari.f1.id.Audio298133.PlaylistManager.";
	
	/**
	 * Status key constant.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Playlist loading action. Triggers Audio298133_PlaylistManager to load the playlist associated with
	 * the given filename and broadcast an intent
	 * containing the playlist identifier.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * The default maximum age of a playlist loaded by maxAgeMillisecs.
	 * Defaults to 24 hours.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Playlist expansion action. Triggers Audio298133_PlaylistManager to expand the passed playlist
	 * with additional data from resources.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Playlist saving action. Triggers Audio298133_PlaylistManager to save the passed playlist to the
	 * Android filesystem.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Playlist loading cancellation action.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Prefix for broadcast actions sent by this service.
	 */
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Broadcast action denoting errors in the playlist management subsystem.
	 */
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	/**
	 * Broadcast action indicating that the current playlist has been loaded.
	 */
	public static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Broadcast action indicating that the current playlist has failed to be loaded.
	 */
	public static final String BROADCAST_ACTION_LOAD_FAILED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action indicating that the current playlist has been expanded.
	 */
	public static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Broadcast action indicating that the current playlist has been saved to the filesystem.
	 */
	public static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Intent parameter constant: resource identifier of the resource containing file names.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.solnorel.kenari.f1.id.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Intent parameter constant: resource identifier of the resource containing track names.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.solnorel.kenari.f1.id.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Intent parameter constant: resource identifier of the resource containing track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solnorel.kenari.f1.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Intent parameter constant: resource identifier of the resource containing track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solnorel.kenari.f1.id.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Intent parameter constant: boolean indicating whether the playlist should be saved after
	 * expanding. Defaults to false.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solnorel.kenari.f1.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Intent parameter constant: playlist file name.
	 */
	public static final String EXTRA_FILENAME = "com.solnorel.kenari.f1.id.PlaylistManager.extra.FILENAME";
	/**
	 * Intent parameter constant for playlist identifier. Note that playlists saved by
	 * PlaylistManager are stored under the filename, while the identifier is stored
	 * within the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.solnorel.kenari.f1.id.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Intent parameter constant: the status of the broadcasting intent.
	 */
	public static final String EXTRA_STATUS = "com.solnorel.kenari.f1.id.PlaylistManager.extra.STATUS";
	/**
	 * Intent parameter constant: maximum age in milliseconds to use for a playlist.
	 * If the playlist is older than maxAgeMillisecs, it will not be loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solnorel.kenari.f1.id.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Playlist loader used for loading a Playlist instance from the filesystem.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Playlist expander; expands playlist data based on resource arrays.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Whether the current task has been cancelled. Used to ensure that the status is set
	 * to the appropriate "cancelled" value.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcaster for sending intents back to the application.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Current status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates a new playlist manager.
	 */
	public Audio298133_PlaylistManager() {
		// The name given to IntentService is used for its worker thread, so every load, expand and
		// save intent runs one at a time on that single thread.
		super("Audio298133_PlaylistManager");
	}
	
	/**
	 * Creates an intent for loading the given playlist filename.
	 * @param context a Context that is required to start the PlaylistManager service.
	 * @param playlistFileName the filename from which to load a playlist.
	 * @return an Intent used to start the intent service.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio298133_PlaylistManager.class);
		intent.putExtra(Audio298133_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		// An age limit of 0 disables the staleness check. Without this extra, onHandleIntent would
		// apply the 24-hour default of 1000*60*60*24 = 86,400,000 ms, which still fits in an int.
		intent.putExtra(Audio298133_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Loads a playlist from the given file.
	 * @param playlistFileName the name of the playlist file to try loading.
	 * @param maxAgeMillisecs the maximum age of the playlist (or 0 for no limit).
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigning the field rather than a local lets onDestroy and onStartCommand mark this
		// loader cancelled from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long timeStart = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// If the loader reports cancelled or failed without throwing, no status is written
				// here and null is returned.
				boolean loaded = !loader.isCancelled() && !loader.isFailed();
				if (loaded) {
					// For example, a limit of 86,400,000 and a timestamp 90,000,000 ms before
					// timeStart gives STALE. A negative age means the timestamp is later than
					// timeStart, and that is also STALE.
					final long age = timeStart - loader.timestamp;
					
					if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
						//The playlist is older than the maximum age (or dated in the future),
						//so it is not used.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// FRESH is written before AudioService is notified, so anything it reads
						// through readStatus already sees the new state.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status of the Audio298133_PlaylistManager from shared preferences.
	 * @param context a Context to use for reading the preferences.
	 * @return the PlaylistStatus representing the last written state
	 *         of the Audio298133_PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been written yet. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences pref = context.getSharedPreferences("com.solnorel.kenari.f1.id.Audio298133.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf( pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Return the action prefix for this class.
	 * @return the action prefix for this class.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Sets the currently loaded playlist.
	 * @param playlist the playlist to use as the "current" playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist to a local storage area.
	 * @param playlist the playlist to save locally.
	 * @param playlistFileName the name of the local file in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		boolean saved = false;
		if (playlist!=null && (playlistFileName!=null && !"".equals(playlistFileName))) {
			// SAVING is set before the save starts so that onDestroy leaves the loader running
			// until the file is written.
			setStatus(PlaylistStatus.SAVING);

			//Save the playlist using a playlist loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A null playlist, a null or empty filename, or an IOException all end here with
		// ERROR_SAVING and an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	/**
	 * Updates the status of this Audio298133_PlaylistManager.
	 * @param newStatus the new status to use for this Audio298133_PlaylistManager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The status is kept both in memory and in preferences. The static helpers have no
		// instance, so they can read only the stored copy.
		this.status = newStatus;
		writeStatus(Audio298133_PlaylistManager.STATUS_KEY, newStatus);
	}
	
	/**
	 * Broadcasts an intent indicating that the given playlist has been saved.
	 * @param playlistFileName name of the playlist file that has been saved.
	 */
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Writes a status to preferences storage.
	 * @param key a key to identify the status.
	 * @param value the status value.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		final SharedPreferences pref = getSharedPreferences("com.solnorel.kenari.f1.id.Audio298133.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error associated with the given filename or playlist
	 * identifier.
	 * @param filename optional filename associated with a save/load operation.
	 * @param playlistId optional playlist identifier associated with an operation.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent as the error detail, so callers must set the failure status
		// before calling this method.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Null arguments leave the extra out entirely, so receivers must handle a missing filename
		// or identifier.
		if (filename!=null) errorIntent.putExtra(EXTRA_FILENAME,  filename);
		if (playlistId!=null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Gets the currently loaded playlist.
	 * @return the currently loaded playlist, or null if none has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Convenience method returning true if the playlist manager
	 * is actively expanding a playlist.
	 * @param context a context that can be used to read preferences.
	 * @return true if the playlist manager is actively expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method returning true if the playlist manager
	 * is actively loading or expanding a playlist.
	 * @param context a Context used to read preferences.
	 * @return true if the playlist manager is actively loading or expanding,
	 * false if otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method returning true if the playlist manager
	 * is actively saving or expanding a playlist.
	 * @param context a Context to use in reading preferences.
	 * @return true if the playlist manager is actively saving or expanding, false if otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Event handler called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The PlaylistManager service handles destruction by cancelling any
	 * ongoing load/expand tasks that may be ongoing.
	 */
	@Override
	public void onDestroy() {
		//Cancel ongoing tasks
		//Saving is something we always finish
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is never cancelled here. Only loading or saving started outside
			// the SAVING status is interrupted.
			if (loader!=null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs the load, expand and save tasks in sequence on a background thread.
	 * @param intent the intent describing the task at hand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 hours. createLoadIntent passes 0 to remove
				// the limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				//Attempt loading the data given the filename
				if (playlistFileName!=null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was returned.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						//Error loading the playlist; broadcast a "not loaded" intent.
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ACTION_LOAD_FAILED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcaster.sendBroadcast(errorIntent);
					}
				} else {
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist!=null) {
					Playlist expandedPlaylist = null;
					// The original identifier is kept so that error broadcasts still name the
					// playlist even if expansion fails.
					final String playlistId = playlist.id;
					
					
					//Get the resources and identifiers for the new playlist.
					String[] filenames = null;
					String[] trackTitles = null;
					String[] trackDescriptions = null;
					String[] trackTypes = null;
					// All four resource ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int resFilenames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					//Can we expand?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist!=null) {
						final Resources res = getResources();
						if (res!=null) {
							//Create an expander and configure it against the playlist
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								filenames = res.getStringArray(resFilenames);
								trackTitles = res.getStringArray(resTitles);
								trackDescriptions = res.getStringArray(resDescriptions);
								trackTypes = res.getStringArray(resTrackTypes);
								//Configure the expander
								expander.author = playlist.author;
								expander.version = playlist.version;
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								expandedPlaylist = expander.expand(filenames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					//Broadcast errors/intents/saves based on what happened
					if ((expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and before any save that reads it.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs on the same worker thread right after expansion, so
							// EXPANDED is overwritten by SAVING and then by SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				//Save the current playlist
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Event handler designed to handle cancellation requests.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread,
		// which is why cancel acts here and the shared fields are volatile.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				//Cancel ongoing tasks
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// stopSelf ends the service with intents still queued, and the queued intents are
				// not handled.
				stopSelf();
			}
		}
		// Passing the intent on still queues it for onHandleIntent, including a cancel intent.
		return super.onStartCommand(intent, flags, startId);
	}
}
