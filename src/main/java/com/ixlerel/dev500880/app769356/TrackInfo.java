/*
 * Reads a track's tags once through a MediaMetadataRetriever and keeps them in public fields; read
 * is the only way to create one.
 */
package com.ixlerel.dev500880.app769356;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * The tags of one track; a tag the media does not carry is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Private, so every instance comes from read with a retriever whose data source is already
     * set.
     */
    private TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /**
     * Reads the tags of the asset descriptor, or else of the file at path; null when the media
     * could not be read.
     */
    static TrackInfo read(AssetFileDescriptor descriptor, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (descriptor != null) {
                // The offset and length pick the track out of the shared file that holds the app's
                // assets, which a path could not reach.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } else {
                retriever.setDataSource(path);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // release runs on every path. Its own failure is only logged, so it cannot replace the
            // returned value or the null.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
