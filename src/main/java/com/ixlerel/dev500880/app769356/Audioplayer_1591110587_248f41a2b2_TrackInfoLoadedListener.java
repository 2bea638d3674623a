/*
 * Handles the tag data that arrives for one audio item. It closes dialog 3, releases the
 * activity's load task and pending item, and stops the refresh animation. It then fills the
 * activity's track-info fields and restarts the animation before showing dialog 2. Every field is
 * written before showDialog(2), so the dialog opens with this item's values.
 */
package com.ixlerel.dev500880.app769356;

/**
 * Title and description always come from the bound item. Artist, album and year come from
 * trackInfo.
 */
final class Audioplayer_1591110587_248f41a2b2_TrackInfoLoadedListener implements TrackInfoListener {
    final Audioplayer_1591110587_248f41a2b2 outer;
    final AudioItem item;

    Audioplayer_1591110587_248f41a2b2_TrackInfoLoadedListener(Audioplayer_1591110587_248f41a2b2 activity,  AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // Both request references are cleared before any field is set, so the activity no longer
        // holds the finished request.
        outer.currentLoadTask = null;
        outer.pendingTrackItem = null;

        // The animation is stopped here and started again only after all fields are written.
        outer.stopRefreshAnimation();

        // Display track info
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from a previously shown item
        // are not left behind.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on every call, even when trackInfo is not null.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        // The flag is set before startRefreshAnimation and showDialog(2) run.
        outer.showingTrackInfo = true;

        outer.startRefreshAnimation();

        outer.showDialog(2);
    }
}
