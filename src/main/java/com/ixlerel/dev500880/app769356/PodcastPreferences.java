/*
 * Reads the player type setting from the app's default shared preferences.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    /**
     * The player type kept in the default preferences under "player_type"; STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
