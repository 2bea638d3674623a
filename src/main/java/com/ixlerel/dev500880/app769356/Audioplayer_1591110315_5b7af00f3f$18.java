package com.ixlerel.dev500880.app769356;

final class Audioplayer_1591110315_5b7af00f3f$18
  implements Runnable
{
  final Audioplayer_1591110315_5b7af00f3f activity;
  final AudioItem item;

  Audioplayer_1591110315_5b7af00f3f$18(Audioplayer_1591110315_5b7af00f3f activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only title and path from the item and every other field blank. Here the
    // view is prepared before the fields are set.
    activity.removeDialog(3);
    Audioplayer_1591110315_5b7af00f3f.resetTrackInfo(activity);
    Audioplayer_1591110315_5b7af00f3f.prepareTrackInfoView(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackPath = item.path;
    Audioplayer_1591110315_5b7af00f3f.updateTrackInfo(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
