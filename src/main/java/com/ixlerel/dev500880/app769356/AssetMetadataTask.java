/*
 * Reads track information from the first asset descriptor on a background thread, then gives the
 * result to the listener on completion. The descriptor is closed whether or not the read succeeds.
 */
package com.ixlerel.dev500880.app769356;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an audio asset; the descriptor is closed afterwards.
 */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // Only the first descriptor is used, and TrackInfo.read gets null as its second
            // argument.
            return TrackInfo.read(descriptors[0], null);
        } finally {
            try {
                descriptors[0].close();
            } catch (IOException e) {
                // A failed close is only printed, so the result of the read still returns.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
