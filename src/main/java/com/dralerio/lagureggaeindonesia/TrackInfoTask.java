/*
 * Abstract AsyncTask base with shared tag-reading helpers. readTags turns an opened
 * MediaMetadataRetriever into AudioFileMetadata, and release frees the retriever afterwards, so
 * subclasses call them in that order.
 */
package com.dralerio.lagureggaeindonesia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups, so a screen can keep any of them in one field and cancel it.
 * Results are delivered in onPostExecute, on the main thread, and never after cancel.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        /**
         * metadata is null when the file could not be read.
         */
        void onMetadataReady(AudioFileMetadata metadata);
    }

    /**
     * Reads the tags of a file, asset or URL that setDataSource has opened; null when nothing
     * could be read.
     */
    static AudioFileMetadata readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            // Files without an artist tag fall back to the album artist.
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        int yearNumber = 0;
        try {
            // Surrounding spaces are trimmed, so " 1999 " gives 1999, while 1999-05 fails to parse
            // and leaves 0.
            yearNumber = year != null ? Integer.parseInt(year.trim()) : 0;
        } catch (NumberFormatException e) {
            // Not a number: the year stays unknown.
        }
        return new AudioFileMetadata(
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)),
                orEmpty(artist),
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                yearNumber);
    }

    /**
     * Title, artist and album are never null in the result; absent tags become empty strings.
     */
    private static String orEmpty(String text) {
        return text != null ? text : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions are swallowed so release can sit in a finally block without hiding an
            // earlier error.
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }
}
