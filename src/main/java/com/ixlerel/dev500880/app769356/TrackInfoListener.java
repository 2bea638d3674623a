/*
 * One callback that carries a read result back to its caller.
 */
package com.ixlerel.dev500880.app769356;

/**
 * Receives the tags read by a metadata task; trackInfo is null when the media could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
