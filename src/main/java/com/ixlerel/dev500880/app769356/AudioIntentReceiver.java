/*
 * Broadcast receiver whose onReceive accepts any intent and takes no action on it.
 */
package com.ixlerel.dev500880.app769356;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	public AudioIntentReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// no commands are handled
	}
}
