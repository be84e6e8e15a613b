/*
 * Only static lookups; the private constructor stops instances from being made.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * How the player gets its tracks: the setting's PlayerType, STREAM while none is set.
     */
    public static PlayerType getPlayerType(Context context) {
        // The default is passed as a name, so both paths go through valueOf. A stored string that
        // names no PlayerType constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
