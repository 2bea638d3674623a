/*
 * Handles the failure of a track-info request on the activity held in outer. run only removes
 * dialog 3 and then shows a toast. The activity's track-info fields keep their values.
 */
package com.ixlerel.dev500880.app769356;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
final class Audioplayer_1591110587_248f41a2b2_TrackInfoErrorRunnable implements Runnable
{
	Audioplayer_1591110587_248f41a2b2_TrackInfoErrorRunnable(Audioplayer_1591110587_248f41a2b2 activity)
	{
	    super();
	    outer = activity;
	}

	@Override
	public final void run()
	{
	    outer.removeDialog(3);

	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audioplayer_1591110587_248f41a2b2 outer;
}
