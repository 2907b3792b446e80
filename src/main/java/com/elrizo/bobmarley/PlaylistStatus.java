/*
 * Each of LOADING, EXPANDING and SAVING comes with the constants for how it can end. Reordering
 * them is harmless, but renaming breaks stored values.
 */
package com.elrizo.bobmarley;

/**
 * What PlaylistManager is doing, or how its last request ended. Stored by name, so a constant
 * keeps its name once released.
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
