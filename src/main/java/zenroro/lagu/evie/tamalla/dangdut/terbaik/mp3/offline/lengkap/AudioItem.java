/*
 * A parcelable value holding a track's text fields and its TrackType; the type alone decides how
 * the track is opened, shared or cached, and matches compares tracks by uri and type only.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the track's location and also its cache key: a file name
 * under the playlist's asset folder, a path on the device, or the URL of a remote file or stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The vocabulary of the Audio5208xx_track_types arrays. A FOLDER entry is replaced by the
     * audio files of that folder of the shared storage when the playlist is expanded.
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM, FOLDER;

        public boolean isStream() {
            return this == STREAM;
        }

        /** The type named in a track types array; an unknown name is an asset. */
        static TrackType parse(String name) {
            // Matching ignores case and surrounding spaces: " Remote " gives REMOTE, while null,
            // an empty name or an unknown word such as "video" gives ASSET.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    String title;
    String uri;
    String description;
    String album;
    String artist;
    String year;
    /**
     * Album, artist and year start null; the constructor does not set them.
     */
    TrackType trackType = TrackType.ASSET;

    AudioItem(String title, String uri, String description, TrackType trackType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote file or a live stream: its uri is a link that can be shared. */
    public boolean isRemote() {
        // STREAM counts here but not in isDownloadable.
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
    }

    /** Only a remote file can be downloaded into the offline cache. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /** The same track: the same location of the same type. */
    public boolean matches(AudioItem other) {
        // An item with a null or empty uri matches nothing, not even an equal item, so blank items
        // from empty() are never the same track through this method.
        return other != null && uri != null && uri.length() > 0
                && uri.equals(other.uri) && trackType == other.trackType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity test lets two nulls, or one item with itself, count as the same; a null a
        // with a non-null b is false.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must stay in step with createFromParcel, which reads the same seven
        // strings in this order.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type given here is replaced once the parcelled type name is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.ASSET);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf needs the exact constant name that writeToParcel wrote, unlike parse.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
