/*
 * On the failure path of a track-info request, closes dialog 3 and then shows a long toast on the
 * activity. None of the activity's info fields change.
 */
package com.ixlerel.dev500880.app769356;

import android.widget.Toast;

final class Audioplayer_1591110315_5b7af00f3f_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1591110315_5b7af00f3f activity;

  Audioplayer_1591110315_5b7af00f3f_TrackInfoErrorRunnable(Audioplayer_1591110315_5b7af00f3f activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 and shows a long toast.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
