/*
 * Reads an asset's tags into AudioFileMetadata on a background thread and hands the result, or
 * null on failure, to the listener on the main thread. The descriptor passed to execute belongs to
 * the task from then on: it is closed in every case, so the caller must not use it afterwards.
 */
package com.dralerio.lagureggaeindonesia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset from its file descriptor, which the task closes.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, AudioFileMetadata> {
    private final TrackInfoTask.Listener listener;

    public AssetMetadataTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioFileMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's slice of the package file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioFileMetadata metadata) {
        listener.onMetadataReady(metadata);
    }
}
