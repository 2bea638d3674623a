package com.ixlerel.dev500880.app769356;

final class Audioplayer_1591110315_5b7af00f3f$17
  implements TrackInfoListener
{
  final Audioplayer_1591110315_5b7af00f3f activity;
  final AudioItem item;

  Audioplayer_1591110315_5b7af00f3f$17(Audioplayer_1591110315_5b7af00f3f activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
    // genre are blanked so an earlier track's values never show. Title and path always come from
    // the item.
    activity.removeDialog(3);
    Audioplayer_1591110315_5b7af00f3f.resetTrackInfo(activity);
    activity.trackTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackGenre = trackInfo.genre;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackPath = item.path;
    Audioplayer_1591110315_5b7af00f3f.updateTrackInfo(activity);
    activity.showingTrackInfo = true;
    Audioplayer_1591110315_5b7af00f3f.prepareTrackInfoView(activity);
    activity.showDialog(2);
  }
}
