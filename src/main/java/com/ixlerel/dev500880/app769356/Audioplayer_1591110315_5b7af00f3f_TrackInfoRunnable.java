/*
 * Opens dialog 2 using only the item's title and description, after it closes dialog 3 and clears
 * the pending track. It writes the same activity fields as the loaded listener, so whichever of
 * the two runs last leaves its values there.
 */
package com.ixlerel.dev500880.app769356;

final class Audioplayer_1591110315_5b7af00f3f_TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1591110315_5b7af00f3f activity;
  final AudioItem item;

  Audioplayer_1591110315_5b7af00f3f_TrackInfoRunnable(Audioplayer_1591110315_5b7af00f3f activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only title and description from the item and every other field blank.
    activity.removeDialog(3);
    activity.pendingTrack = null;
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoShoutcast = "";
    activity.infoDescription = item.description;
    // Scroll returns to zero so the dialog opens at its top.
    activity.infoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
