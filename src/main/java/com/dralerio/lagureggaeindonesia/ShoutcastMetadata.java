/*
 * Immutable snapshot of a Shoutcast stream's status. parse turns a comma-separated status line
 * into one, returning null for text that does not fit, and empty supplies a shared zero-valued
 * instance for when none is known. The numeric counters are public fields, and the title is read
 * through getSongTitle.
 */
package com.dralerio.lagureggaeindonesia;

/**
 * The status of a Shoutcast stream as its server's /7.html page reports it: the comma-separated
 * fields CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS, MAXLISTENERS, UNIQUELISTENERS, BITRATE and
 * SONGTITLE. The song title comes last and may itself contain commas.
 */
public final class ShoutcastMetadata {
    /**
     * All counters 0, status offline, title empty.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while a source feeds the stream, 0 when it is offline.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbps.
     */
    public final int bitrate;
    private final String songTitle;

    private ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for no metadata; callers compare it by reference.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the stream has no title.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the text of a 7.html body (tags already removed). Null when it is not such a body.
     */
    static ShoutcastMetadata parse(String body) {
        // A limit of 7 leaves later commas inside the last field: 3,1,10,100,5,128,Artist, Song
        // gives the title Artist, Song.
        String[] fields = body.trim().split(",", 7);
        // Six fields are the minimum; with exactly six the title is empty.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Each field is trimmed before parsing, so spaces around commas are allowed; any
                // field that is not an integer rejects the whole body.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields.length > 6 ? fields[6].trim() : "");
    }
}
