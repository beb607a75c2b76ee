/*
 * Fixed answers to three policy questions: each method returns true unconditionally, so any
 * caller's branch for a false answer is never taken.
 */
package com.dralerio.lagureggaeindonesia;

/**
 * App-wide policy for the audio cache. The app has no settings screen for it, so caching and
 * downloading are always allowed, and the network counts as available; a download that cannot
 * connect fails with its own error.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean isCachingAllowed() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
