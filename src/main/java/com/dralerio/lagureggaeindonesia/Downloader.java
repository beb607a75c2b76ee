package com.dralerio.lagureggaeindonesia;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public final class Downloader {
    public interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        boolean reportProgress(long progressBytes);
    }

    private Downloader() {
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        throw new IOException("not yet");
    }
}
