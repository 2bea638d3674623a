/*
 * Passes a remote metadata lookup for one item back to the activity: a result goes straight to
 * showTrackInfoDialog together with that item, while an error never shows anything and at most
 * updates lastBadUri.
 */
package com.ixlerel.dev500880.app769356;

final class TrackInfoMediaCallback implements RemoteMetadataTask.MediaCallback {

    final Audioplayer_1591110759_30c700b97b outer;
    final AudioItem item;

	 TrackInfoMediaCallback(
    final Audioplayer_1591110759_30c700b97b activity,
    final AudioItem audioItem)
   {
      super();
      outer = activity;
      item = audioItem;
   }


@Override
public final void onResult(final MediaResult result) {
	   outer.showTrackInfoDialog(item, result);
   }

@Override
public final void onError(final String uri, final int error) {
	  // only these error codes keep the uri as the last bad one
	  if (error == RemoteMetadataTask.ERROR_HTTP_STATUS || error == RemoteMetadataTask.ERROR_NOT_A_STATUS_PAGE) {
		  outer.lastBadUri = uri;
	  }
}

}
