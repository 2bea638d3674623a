/*
 * Declares a broadcast receiver whose onReceive ignores the intent and context it is given.
 */
package com.ixlerel.dev500880.app769356;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
}
