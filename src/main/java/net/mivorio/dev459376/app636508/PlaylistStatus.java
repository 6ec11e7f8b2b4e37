/*
 * Lists each phase of loading, expanding and saving a playlist along with how it ended, so
 * renaming a constant changes the name that gets stored.
 */
package net.mivorio.dev459376.app636508;

/** What Podcast23871_PlaylistManager last did with the playlist; kept in its preferences by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
