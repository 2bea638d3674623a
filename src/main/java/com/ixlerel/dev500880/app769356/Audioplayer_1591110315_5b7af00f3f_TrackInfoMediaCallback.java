/*
 * Forwards the outcome of a RemoteMetadataTask for one item to the activity. Results go to
 * showTrackInfo together with the item given at construction. Errors change nothing on the
 * activity except, for some codes, lastBadUri.
 */
package com.ixlerel.dev500880.app769356;

final class Audioplayer_1591110315_5b7af00f3f_TrackInfoMediaCallback
  implements RemoteMetadataTask.MediaCallback
{
  final Audioplayer_1591110315_5b7af00f3f activity;
  final AudioItem item;

  Audioplayer_1591110315_5b7af00f3f_TrackInfoMediaCallback(Audioplayer_1591110315_5b7af00f3f activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep the uri in lastBadUri; other error codes are dropped.
    if ((code == RemoteMetadataTask.ERROR_HTTP_STATUS) || (code == RemoteMetadataTask.ERROR_NOT_A_STATUS_PAGE))
      activity.lastBadUri = uri;
  }

  @Override
  public final void onResult(MediaResult result)
  {
    // The result is paired with this callback's own item.
    activity.showTrackInfo(item, result);
  }
}
