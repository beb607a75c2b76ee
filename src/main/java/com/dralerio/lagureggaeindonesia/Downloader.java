/*
 * Streams an HTTP body in 8 KB reads into a .part file beside the target. It checks the response's
 * MIME type before reading and reports progress through a listener that can also stop the
 * transfer. Only a full body that the listener lets finish is renamed onto the target. The finally
 * block always disconnects and deletes the .part file, whatever the outcome.
 */
package com.dralerio.lagureggaeindonesia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP. The body goes to a temporary file beside the target, which
 * is renamed only when the whole body has arrived, so a failed or stopped download leaves no file
 * at the target.
 */
public final class Downloader {
    public interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        boolean reportProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Sends acceptHeader as Accept, refuses a response whose MIME type is among
     * unacceptableMimeTypes, reports the total (0 when unknown) and then the bytes received after
     * each chunk and at the end, and stops when reportProgress returns true. Either of the two
     * may be null.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // The .part name is the target path plus a suffix, e.g. song.mp3 gives song.mp3.part in
        // the same folder, so renameTo stays within one directory.
        File tempFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String contentType = connection.getContentType();
            // Keeps only the bare lowercase type, e.g. "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header gives "", which is refused only if the set holds "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
            }
            // getContentLength gives -1 when the length is unknown, which is clamped to 0 here.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long progressBytes = 0;
            long reportedBytes = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A report is sent once at least a chunk's worth of bytes has arrived since
                    // the last one. With a 65536-byte chunk and full 8192-byte reads, that is
                    // every 8th read. Short reads push reports past the exact multiples, and a
                    // chunk size of 0 or less reports after every read.
                    if (progressBytes - reportedBytes >= listener.getChunkSize()) {
                        reportedBytes = progressBytes;
                        if (listener.reportProgress(progressBytes)) {
                            // Stopping here skips the rename; the finally block deletes the
                            // partial file and leaves the target untouched.
                            return;
                        }
                    }
                }
            }
            // The final report gives the exact total even when the last bytes were fewer than a
            // chunk. A true here still abandons the file before the rename.
            if (listener.reportProgress(progressBytes)) {
                return;
            }
            if (!tempFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + tempFile + " to " + toFile);
            }
        } finally {
            connection.disconnect();
            // After a successful rename nothing exists at the .part path, so this deletes only
            // leftovers from a failure or a stop.
            tempFile.delete();
        }
    }
}
