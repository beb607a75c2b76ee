/*
 * Maps each of the app's three screen classes to a position and a string title, kept in two
 * parallel arrays whose entries must stay in the same order; getIndex finds a context's position
 * by its class and getTitle turns a position back into text.
 */
package com.dralerio.lagureggaeindonesia;

import android.content.Context;

/**
 * Index and title of each screen of the app.
 */
public final class ActivityNames {
    private static final Class<?>[] CLASSES = {Audio599743.class, Audio599744.class, Audio599765.class};
    private static final int[] TITLES = {
            R.string.Audio599743_activity_title,
            R.string.Audio599744_activity_title,
            R.string.Audio599765_activity_title};

    private ActivityNames() {
    }

    /**
     * The index of the context's screen, or -1 for any other context.
     */
    public static int getIndex(Context context) {
        for (int i = 0; i < CLASSES.length; i++) {
            // The comparison is by exact class, so a subclass of a listed screen gives -1.
            if (CLASSES[i] == context.getClass()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title of the screen at index, or the app name for an unknown index.
     */
    public static String getTitle(Context context, int index) {
        if (index >= 0 && index < TITLES.length) {
            return context.getString(TITLES[index]);
        }
        return context.getString(R.string.app_name);
    }
}
