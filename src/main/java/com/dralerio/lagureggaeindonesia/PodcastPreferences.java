/*
 * Answers which player type the app uses; the context argument is not read.
 */
package com.dralerio.lagureggaeindonesia;

import android.content.Context;

/**
 * Player settings of the app.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * AudioService is the only player, so the type is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
