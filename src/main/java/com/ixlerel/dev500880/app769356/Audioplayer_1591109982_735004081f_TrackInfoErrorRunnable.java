/*
 * Handles the failure path of a track-info request on the player activity. It closes the progress
 * dialog and shows a long toast, and leaves every track-info field on the player unchanged.
 */
package com.ixlerel.dev500880.app769356;

import android.widget.Toast;

final class Audioplayer_1591109982_735004081f_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1591109982_735004081f audioPlayer;
	
	Audioplayer_1591109982_735004081f_TrackInfoErrorRunnable(Audioplayer_1591109982_735004081f activity) {
		audioPlayer = activity;
	}
	
	/**
	 * On failure, the progress dialog is removed and a long toast is shown instead of track info.
	 */
	@Override
	public final void run() {
		audioPlayer.removeDialog(Audioplayer_1591109982_735004081f.DIALOG_PROGRESS);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
