/*
 * Takes the track info fetched for one audio item and fills the activity's track-info fields, then
 * shows dialog 2. It first removes dialog 3, clears the activity's pending task and item, and
 * stops progress refreshing, then restarts the refresh once the fields are set. The title and
 * description always come from the item. Artist, album and year come from the info, or become
 * empty strings when it is null.
 */
package com.ixlerel.dev500880.app769356;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audioplayer_1591110759_30c700b97b outer;
    final AudioItem item;

	 TrackInfoLoadedListener(
    final Audioplayer_1591110759_30c700b97b activity,
    final AudioItem audioItem)
   {
      super();
      outer = activity;
      item = audioItem;
   }

@Override
final public  void onTrackInfo(final TrackInfo trackInfo)
   {
      outer.removeDialog(3);
      outer.pendingTask = null;
      outer.pendingItem = null;
      outer.stopRefreshProgress();
      outer.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.startRefreshProgress();
      outer.showDialog(2);
   }
}
