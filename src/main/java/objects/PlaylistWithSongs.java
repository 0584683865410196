/*
 * Wraps a PlayList together with a list of song strings so the pair can travel through an Android
 * Parcel. Only the playlist is written and read, so songs is null after unparceling.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public class PlaylistWithSongs implements Parcelable {
    public PlayList playlist;

    LinkedList<String> songs;

    protected PlaylistWithSongs(Parcel in) {
        playlist = in.readParcelable(PlayList.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the constructor, which reads back this single parcelable using
        // PlayList's class loader.
        dest.writeParcelable(playlist, flags);
    }

    public static final Creator<PlaylistWithSongs> CREATOR = new Creator<PlaylistWithSongs>() {
        @Override
        public PlaylistWithSongs createFromParcel(Parcel in) {
            return new PlaylistWithSongs(in);
        }

        @Override
        public PlaylistWithSongs[] newArray(int size) {
            return new PlaylistWithSongs[size];
        }
    };
}
