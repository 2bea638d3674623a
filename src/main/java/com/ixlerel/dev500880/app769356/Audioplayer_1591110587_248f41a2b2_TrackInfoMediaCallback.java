/*
 * Carries the outcome of a RemoteMetadataTask for one item back to the activity in outer. Results
 * go on to postTrackInfo. An error at most records the failing uri in lastBadUri, and nothing else
 * on the activity changes.
 */
package com.ixlerel.dev500880.app769356;

/**
 * Bound to one AudioItem. The result is passed to outer.postTrackInfo together with that item.
 */
final class Audioplayer_1591110587_248f41a2b2_TrackInfoMediaCallback implements RemoteMetadataTask.MediaCallback 
{
	final Audioplayer_1591110587_248f41a2b2 outer;
	final AudioItem item;
	
	Audioplayer_1591110587_248f41a2b2_TrackInfoMediaCallback(Audioplayer_1591110587_248f41a2b2 activity, AudioItem item)
	{
	    outer = activity;
	    this.item = item;
	}

	@Override
	public final void onResult(MediaResult result)
	{
	    // The item passed on is this callback's own, not one taken from the result.
	    outer.postTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String uri, int code)
	{
		// Only an HTTP error status or a page without a status line stores the uri on outer. All
		// other codes are ignored.
		if ((code == RemoteMetadataTask.ERROR_HTTP_STATUS) || (code == RemoteMetadataTask.ERROR_NOT_A_STATUS_PAGE))
			outer.lastBadUri = uri;
	}
}
