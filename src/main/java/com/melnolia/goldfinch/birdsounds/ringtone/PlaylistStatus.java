/*
 * Lists the stages of a playlist's loading, expanding and saving, with done, failed and, for
 * loading and expanding, cancelled outcomes.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

/**
 * The state of the playlist manager's last work, as it stores it for readStatus.
 */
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
