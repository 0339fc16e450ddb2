package com.velrorio.raja_blmlih;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an asset (relative to the playlist's folder), a file path or a URL,
 * with its type and the texts shown and shared for it.
 */
public class AudioItem implements Parcelable {

    /** Kinds of entry; the playlists' _track_types arrays hold these names. */
    public enum TrackType {
        /** A track to play: an asset, a file or a URL. */
        TRACK,
        /** A live stream: no seeking, no download, stream status instead of tags. */
        LIVE_STREAM,
        /** A remote M3U playlist that the playlist manager expands into tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String name) {
            return name == null || name.trim().isEmpty() ? TRACK : valueOf(name.trim());
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", null, null, TrackType.TRACK);

    public String uri;
    public TrackType type;
    public String title;
    public String artist;
    public String album;
    public String description;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Shared sentinel that no row matches. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The uri is relative to the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.contains("://") && !uri.startsWith("/")
                && type != TrackType.LIVE_STREAM;
    }

    /** Only files are downloaded, not playlists or live streams. */
    public boolean isDownloadable() {
        return type == TrackType.TRACK && isRemote();
    }

    /** The same track: same uri, type and title. */
    public boolean matches(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && equal(uri, other.uri)
                && type == other.type && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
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
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.parse(in.readString()));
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
