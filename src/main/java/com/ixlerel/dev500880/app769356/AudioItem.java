/*
 * One playlist entry as a Parcelable, so tracks can travel in intents and bundles. The track's
 * identity for playback is its uri and title (isSame), and source decides how AudioService opens
 * it: from assets, or from a path or URL that may be found in the cache.
 */
package com.ixlerel.dev500880.app769356;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its uri (an asset name relative to the playlist folder, a file path or
 * a URL), its texts and the kind of source it plays from.
 */
public class AudioItem implements Parcelable {
    /**
     * A shared instance with a null uri and title, so isSame treats it as equal to any other item
     * whose uri and title are both null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Playlist.TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Playlist.TrackType source;

    /**
     * Artist, album and year are left null here and set afterwards.
     */
    AudioItem(String uri, String title, String description, Playlist.TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The item that stands for "no track"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Two items are the same track when both exist and their uri and title agree. */
    public static boolean isSame(AudioItem first, AudioItem second) {
        // Description, artist, album, year and source play no part in the match.
        return first != null && second != null && TextUtils.equals(first.uri, second.uri)
                && TextUtils.equals(first.title, second.title);
    }

    public boolean matches(AudioItem other) {
        return isSame(this, other);
    }

    public boolean isAsset() {
        return source == Playlist.TrackType.ASSET;
    }

    /** A track played from the network; unless live, it can be downloaded to the cache. */
    public boolean isRemote() {
        // Only URL and STREAM count, so an ASSET item is never given a cache status by the player.
        return source == Playlist.TrackType.URL || source == Playlist.TrackType.STREAM;
    }

    /** Shared text names the uri only when it is a web address a friend can open. */
    public boolean showsUri() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source is written by its enum name, so renaming a TrackType breaks parcels written
        // before the rename.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // An unknown name makes valueOf throw IllegalArgumentException.
            item.source = Playlist.TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
