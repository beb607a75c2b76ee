/*
 * Builds a metadata retriever for one URI off the main thread and reads its tags through the
 * inherited readTags. It always releases the retriever and passes the result, or null, to the
 * listener on the main thread.
 */
package com.dralerio.lagureggaeindonesia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file by its path, or of a remote file by its http or https URL.
 */
public class FileMetadataTask extends TrackInfoTask<String, AudioFileMetadata> {
    private final TrackInfoTask.Listener listener;

    public FileMetadataTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioFileMetadata doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote sources go through the overload that takes request headers, here an empty
                // map.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioFileMetadata metadata) {
        listener.onMetadataReady(metadata);
    }
}
