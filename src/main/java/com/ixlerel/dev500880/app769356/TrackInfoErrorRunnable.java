/*
 * A Runnable that removes dialog 3 from the given activity and shows a long toast saying that
 * track info could not be fetched.
 */
package com.ixlerel.dev500880.app769356;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1591110759_30c700b97b outer;

	 TrackInfoErrorRunnable(final Audioplayer_1591110759_30c700b97b activity)
   {
      super();
      outer = activity;
   }

@Override
final  public void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
   }
}
