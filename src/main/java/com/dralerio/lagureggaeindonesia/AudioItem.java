/*
 * Describes one playable entry and carries it between components as a Parcelable; for playback,
 * identity is isSameAs, not equals. The type answers the isRemote and isAsset queries that
 * AudioService uses to open and describe a track.
 */
package com.dralerio.lagureggaeindonesia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path (relative to the playlist's asset folder) or a
 * URL; type tells which, and whether a URL is a downloadable file, a live stream or a playlist
 * file whose entries become tracks when the playlist is expanded.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the R.array.*_track_types arrays, written there in lower case.
     */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type parse(String name) {
            // Trims and upper-cases with Locale.US, so " live_stream " parses as LIVE_STREAM
            // whatever the device locale; any other name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title;
    public String artist;
    public String album;
    /**
     * Kept as text, unlike the int year of AudioFileMetadata.
     */
    public String year;
    public String description;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that is the same as no real track.
     */
    public static AudioItem empty() {
        // isSameAs matches it only with another ASSET item whose uri and title are also empty.
        return new AudioItem("", "", "", Type.ASSET);
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * Remote items are shared with their uri; local and asset paths are not.
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded; a live stream never ends.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * Same uri, title and type. Two entries of a playlist may share a uri under different titles.
     */
    public boolean isSameAs(AudioItem other) {
        // description, artist, album and year are ignored, so a track keeps its identity when tags
        // are filled in later.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel exactly; type goes by its enum name, so it
        // must not be null when written.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads give uri, title and
            // description in the order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
