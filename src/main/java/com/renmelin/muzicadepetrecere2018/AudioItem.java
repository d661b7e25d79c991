package com.renmelin.muzicadepetrecere2018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Kind of entry, parsed from the {@code RadioN_track_types} arrays. */
    public enum TrackType {
        /** Asset path, opened as {@code playlist.folder + "/" + uri}. */
        ASSET,
        /** http(s) URL of an audio file (cacheable). */
        FILE,
        /** http(s) URL of a SHOUTCAST-style live stream. */
        LIVE_STREAM,
        /** http(s) URL of a .pls/.m3u list; replaced by its entries when expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** Asset name or URL of the track; also the cache key. */
    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type = TrackType.FILE;

    AudioItem() {
    }

    /** The shared "no current track" item; it matches no item, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe {@code a.isSameAs(b)}. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True when the uri is an http or https URL. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a remote audio file the cache may store. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** Same track: equal non-empty uri, equal title and equal type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && uri != null && uri.length() > 0 && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title))
                && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }
}
