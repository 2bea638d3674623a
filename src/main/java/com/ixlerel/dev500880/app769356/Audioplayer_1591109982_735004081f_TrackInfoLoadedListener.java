/*
 * Moves the tag data loaded for one audio item into the player's track-info fields, then opens the
 * info dialog. The item is fixed when the listener is built, so the title and description always
 * belong to the item that started the request. Every field is written before showDialog runs.
 */
package com.ixlerel.dev500880.app769356;

final class Audioplayer_1591109982_735004081f_TrackInfoLoadedListener implements TrackInfoListener {
	final Audioplayer_1591109982_735004081f audioPlayer;
	final AudioItem item;
	
	Audioplayer_1591109982_735004081f_TrackInfoLoadedListener(Audioplayer_1591109982_735004081f activity, AudioItem audioItem) {
		audioPlayer = activity;
		item = audioItem;
	}

	/**
	 * Title and description always come from the item. Artist, album and year come from the tag
	 * data, or are blanked when none is returned. All fields are set before the info dialog is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioPlayer.removeDialog(Audioplayer_1591109982_735004081f.DIALOG_PROGRESS);
		// Both request references are cleared before any field is set, so the player no longer
		// holds the finished request.
		audioPlayer.trackInfoLoader = null;
		audioPlayer.pendingTrackItem = null;
		audioPlayer.stopRefreshProgress();
		audioPlayer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audioPlayer.trackInfoArtist = trackInfo.artist;
			audioPlayer.trackInfoAlbum = trackInfo.album;
			audioPlayer.trackInfoYear = trackInfo.year;
		} else {
			audioPlayer.trackInfoArtist = "";
			audioPlayer.trackInfoAlbum = "";
			audioPlayer.trackInfoYear = "";
		}
		// Shoutcast is blanked on every call, whether or not tag data arrived.
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.description;
		// Scroll goes back to zero so the dialog opens at its top.
		audioPlayer.trackInfoScrollY = 0;
		audioPlayer.showingTrackInfo = true;
		audioPlayer.updateModeIcons();
		audioPlayer.showDialog(Audioplayer_1591109982_735004081f.DIALOG_TRACK_INFO);
	}
}
