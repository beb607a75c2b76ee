/*
 * Holder that AssetMetadataTask fills on a background thread and hands to its listener; its fields
 * are final, so a value never changes after construction.
 */
package com.dralerio.lagureggaeindonesia;

/**
 * Tags read from an audio file. Missing texts are empty and a missing year is 0.
 */
public final class AudioFileMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final int year;

    AudioFileMetadata(String title, String artist, String album, int year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
