/*
 * Shows the track-info dialog for an item without fetched metadata. It removes dialog 3 and
 * restarts progress refreshing, takes the title and description from the item, blanks artist,
 * album, year and trackInfoShoutcast, sets the scroll position to 0 and shows dialog 2.
 */
package com.ixlerel.dev500880.app769356;

final class TrackInfoRunnable implements Runnable {

    final Audioplayer_1591110759_30c700b97b outer;
    final AudioItem item;

	 TrackInfoRunnable(
    final Audioplayer_1591110759_30c700b97b activity,
    final AudioItem audioItem)
   {
      super();
      outer = activity;
      item = audioItem;
   }

@Override
 final public  void run()
   {
      outer.removeDialog(3);
      outer.stopRefreshProgress();
      outer.startRefreshProgress();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
