package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title and description from the resource arrays, its uri (an asset
 * file name inside the playlist's folder, or a URL), the tags read from it, and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * What a uri points at; the track-type array names these in lower case.
     */
    public enum Type {
        ASSET, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * A remote .m3u or .pls file that expanding replaces by the tracks it lists.
         */
        public boolean isPlaylist() {
            return this == PLAYLIST;
        }

        /**
         * Reads a type named in the track-type array, e.g. "asset" or "live_stream"; an empty
         * name is an asset.
         */
        public static Type fromName(String name) {
            if (name == null || name.length() == 0) {
                return ASSET;
            }
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The shared item that stands for no track; no real track is the same as it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true when the uri is a web address (http or https)
     */
    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A track at a URL can be downloaded into the audio cache, unless it is a live stream.
     */
    public boolean isCacheable() {
        return hasUrl() && !type.isLiveStream();
    }

    /**
     * @return true when the track is a file in the app's assets, under the playlist's folder
     */
    public boolean isAsset() {
        return type == Type.ASSET && !hasUrl();
    }

    /**
     * Same track: same uri, type and title. False for null.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * Null-safe {@link #isSameAs}: two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
