package com.solnorel.kenari.f1.id;

/**
 * State of a playlist manager's task, stored by name in its shared preferences and sent with
 * its broadcasts. The names are persisted, so they must not be renamed.
 */
public enum PlaylistStatus {
    // Playlist status not known
    UNKNOWN,
    // Playlist file could not be found
    NOT_FOUND,
    // Playlist loading had been started but not completed
    LOADING,
    // Error loading playlist file
    ERROR_LOADING,
    // Playlist loading cancelled
    CANCELLED_LOADING,
    // Playlist is older than the requested max age
    STALE,
    // Playlist file loaded successfully
    FRESH,
    // Playlist expansion running
    EXPANDING,
    // Playlist expansion successfully completed
    EXPANDED,
    // Error occurred expanding playlist
    ERROR_EXPANDING,
    // Playlist expansion cancelled
    CANCELLED_EXPANDING,
    // Playlist save running
    SAVING,
    // Playlist saved successfully
    SAVED,
    // Error saving playlist to storage
    ERROR_SAVING
}
