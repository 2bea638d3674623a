/*
 * Names the stages of a playlist manager's load, expand and save work: a running value, a done
 * value, an error value and, for load and expand, a cancelled value.
 */
package com.ixlerel.dev500880.app769356;

/**
 * What a playlist manager last did with its playlist. The managers store the name in their shared
 * preferences and send it in the STATUS extra.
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
