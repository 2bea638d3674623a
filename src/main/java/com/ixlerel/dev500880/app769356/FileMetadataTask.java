/*
 * Runs TrackInfo.read for the first given path on a worker thread and hands its result, whatever
 * it is, to the listener on the main thread.
 */
package com.ixlerel.dev500880.app769356;

/**
 * Reads the tags of a media file given by its path.
 */
public class FileMetadataTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        return TrackInfo.read(null, paths[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The listener must be non-null, since neither the constructor nor this call checks it.
        listener.onTrackInfo(trackInfo);
    }
}
