package com.ixlerel.dev500880.app769356;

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

    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
