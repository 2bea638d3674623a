/*
 * Copies the tag data delivered for one audio item into the activity's info fields and then opens
 * dialog 2. The item is fixed at construction. Every info field, including the scroll offset, is
 * assigned before showDialog runs.
 */
package com.ixlerel.dev500880.app769356;

final class Audioplayer_1591110315_5b7af00f3f_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audioplayer_1591110315_5b7af00f3f activity;
  final AudioItem item;

  Audioplayer_1591110315_5b7af00f3f_TrackInfoLoadedListener(Audioplayer_1591110315_5b7af00f3f activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
    // year are blanked so an earlier track's values never show. Title and description always come
    // from the item.
    activity.removeDialog(3);
    // The pending track is released once its info has arrived.
    activity.pendingTrack = null;
    activity.infoTitle = item.title;
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoYear = trackInfo.year;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    // Shoutcast is blank on this path even when tag data exists.
    activity.infoShoutcast = "";
    activity.infoDescription = item.description;
    // Scroll goes back to zero, so dialog 2 opens at its top.
    activity.infoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
