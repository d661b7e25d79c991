package com.renmelin.muzicadepetrecere2018;

import android.content.Context;

/**
 * Player preferences. No setting exists, so the player type is always {@link PlayerType#STREAM}.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context ctx) {
        return PlayerType.STREAM;
    }
}
