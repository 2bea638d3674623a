/*
 * Opens dialog 2 for an item when only the item's own text is available. It closes dialog 3, stops
 * and restarts the refresh animation, and then writes the title and description with every other
 * info field blank.
 */
package com.ixlerel.dev500880.app769356;

/**
 * Shows the item's title and description with artist, album and year blank. Unlike the
 * TrackInfoListener path, startRefreshAnimation runs before the fields are set.
 */
final class Audioplayer_1591110587_248f41a2b2_TrackInfoRunnable implements Runnable
{
	Audioplayer_1591110587_248f41a2b2_TrackInfoRunnable(Audioplayer_1591110587_248f41a2b2 activity, AudioItem item)
	{
	    outer = activity;
	    this.item = item;
	}

	@Override
	public final void run()
	{
	    outer.removeDialog(3);

	    outer.stopRefreshAnimation();
	    outer.startRefreshAnimation();

	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    // Shoutcast is blanked as well, not only artist, album and year.
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;

	    // Scroll returns to zero so dialog 2 opens at its top.
	    outer.trackInfoScrollY = 0;

	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}
	
	final Audioplayer_1591110587_248f41a2b2 outer;
	final AudioItem item;
}
