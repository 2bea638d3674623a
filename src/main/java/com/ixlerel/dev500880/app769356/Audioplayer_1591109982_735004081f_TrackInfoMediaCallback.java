/*
 * Links a RemoteMetadataTask request for one item to the player. A result goes straight to
 * showTrackInfo together with the item captured at construction. An error can, at most, record the
 * failing uri.
 */
package com.ixlerel.dev500880.app769356;

/**
 * Passes the stream status read for one item back to the player.
 */
final class Audioplayer_1591109982_735004081f_TrackInfoMediaCallback implements RemoteMetadataTask.MediaCallback {
	final Audioplayer_1591109982_735004081f audioPlayer;
	final AudioItem item;
	
	Audioplayer_1591109982_735004081f_TrackInfoMediaCallback(Audioplayer_1591109982_735004081f activity, AudioItem audioItem) {
		audioPlayer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(MediaResult result) {
		// The item comes from this callback, not from the result.
		audioPlayer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only these two codes keep the uri in lastBadUri. Other errors are dropped.
		if (code == RemoteMetadataTask.ERROR_HTTP_STATUS || code == RemoteMetadataTask.ERROR_NOT_A_STATUS_PAGE)
			audioPlayer.lastBadUri = uri;
	}
}
