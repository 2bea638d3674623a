/*
 * Has a single constant, STREAM, which PodcastPreferences also returns when no player type is
 * stored.
 */
package com.ixlerel.dev500880.app769356;

/**
 * How the player screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
