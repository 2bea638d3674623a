/*
 * Opens the track-info dialog from the item alone, with no tag or stream data. It closes the
 * progress dialog and stops the progress refresh before it fills the player's fields.
 * showingTrackInfo is set just before showDialog, so the dialog opens with that flag already true.
 */
package com.ixlerel.dev500880.app769356;

final class Audioplayer_1591109982_735004081f_TrackInfoRunnable implements Runnable {
	final Audioplayer_1591109982_735004081f audioPlayer;
	final AudioItem item;
	
	Audioplayer_1591109982_735004081f_TrackInfoRunnable(Audioplayer_1591109982_735004081f activity, AudioItem audioItem) {
		audioPlayer = activity;
		item = audioItem;
	}

	/**
	 * Shows the info dialog with only the item's title and description. Artist, album, year and shoutcast
	 * are blanked.
	 */
	@Override
	public final void run() {
		audioPlayer.removeDialog(Audioplayer_1591109982_735004081f.DIALOG_PROGRESS);
		audioPlayer.stopRefreshProgress();
		// updateModeIcons runs here before showingTrackInfo is set, so it still sees the flag's
		// earlier value.
		audioPlayer.updateModeIcons();
		audioPlayer.trackInfoTitle = item.title;
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoYear = "";
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.description;
		// Scroll is reset so the dialog opens at its top.
		audioPlayer.trackInfoScrollY = 0;
		audioPlayer.showingTrackInfo = true;
		audioPlayer.showDialog(Audioplayer_1591109982_735004081f.DIALOG_TRACK_INFO);
	}
}
