/*
 * Describes a playlist by name, song number, id and location, and classifies it as regular,
 * special or live radio through getPlaylistType. That method prefers an explicitly set type and
 * otherwise derives one from the location using MusicPlayingHelper. Comparators sort by name,
 * number or derived type in the order the keys are given. The class travels as a Parcelable that
 * carries only name, number, id and location.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import managers.data.MusicPlayingHelper;

/**
 * Playlist entity
 */

public class PlayList implements Parcelable {

    public static enum TYPE_PLAYLIST {
        CREATE("CREATE"), PLAY_NEXT("PLAY_NEXT"), RECENTS("RECENTS"), FAVORITES("FAVORITES"),
        REGULAR("REGULAR"), LIVE("LIVE"), M3U("M3U LIVE"), PLS("PLS LIVE");

        private String mValue;

        private TYPE_PLAYLIST(String value) {
            this.mValue = value;
        }
        public String getValue() {
            return mValue;
        }
    }

    public enum SortParameter {
        TITLE_ASCENDING,
        NUMBER_ASCENDING,
        TYPE
    }

    private String name = "";   // The name that is displayed
    private int number;
    private String id;
    private String type;
    private String location;
    private boolean isOld;

    /**
     * This constructor leaves isOld false, and neither constructor sets type, so getPlaylistType
     * derives the type until setType is called.
     */
    public PlayList(String name, int number, String id, String location) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.location = location;
    }

    public PlayList(String name, int number, String id, String location, boolean isOld) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.location = location;
        this.isOld = isOld;
    }

    private String getType() { return type; }

    public String getId() { return id; }
    /**
     * Both getters return "" instead of null, so the comparator and getPlaylistType can call
     * String methods on them without null checks.
     */
    public String getLocation() { return location == null? "" : location; }
    public String getName() {
        return name == null? "" : name;
    }
    public int getNumber() { return number; }

    /**
     * Returns "REGULAR" when no type is set and the location is not a live radio path, and also
     * when any check throws, after printing the stack trace. For example, with no type set, a
     * location ending in stations.pls that MusicPlayingHelper accepts as live gives "PLS LIVE". A
     * location containing both .pls and .m3u also gives "PLS LIVE", because .pls is checked first.
     */
    public String getPlaylistType() {
        String res = TYPE_PLAYLIST.REGULAR.getValue();
        try {
            if(getType() != null){
                res = type;
            }else if(getLocation() != null && MusicPlayingHelper.isLiveRadioPath(getLocation())){
                if(getLocation().contains(".pls") || getLocation().contains(".m3u")){
                    res = (getLocation().contains(".pls") ? TYPE_PLAYLIST.PLS : TYPE_PLAYLIST.M3U).getValue();
                }else{
                    res = TYPE_PLAYLIST.LIVE.getValue();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return res;
    }

    public void setName(String s) {
        name = s;
    }

    public void setNumber(int i) {
        number = i;
    }

    /**
     * Despite its name, this assigns id; the getter is the no-argument getId().
     */
    public void getId(String id) {
        this.id = id;
    }

    public void setLocation(String location) { this.location = location; }

    public void setType(String type) { this.type = type; }

    protected PlayList(Parcel in) {
        name = in.readString();
        number = in.readInt();
        id = in.readString();
        location = in.readString();
    }

    /**
     * type and isOld are not written, so after a round trip type is null and getPlaylistType
     * derives the kind from location alone.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(number);
        dest.writeString(id);
        dest.writeString(location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static Comparator<PlayList> getComparator(final SortParameter... sortParameters) {
        return new PlayList.SongComparator(sortParameters);
    }

    private static class SongComparator implements Comparator<PlayList> {
        private SortParameter[] parameters;

        private SongComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(PlayList o1, PlayList o2) {
            int comparison;
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case TITLE_ASCENDING:
                        comparison = o1.getName().compareTo(o2.getName());
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case NUMBER_ASCENDING:
                        // A higher number sorts later; equal numbers fall through to the next key.
                        if(o1.getNumber()-o2.getNumber() > 0) {
                            return 1;
                        } else if(o1.getNumber()-o2.getNumber() < 0) {
                            return -1;
                        }
                        break;
                    // Compares the type strings alphabetically, which orders them CREATE,
                    // FAVORITES, LIVE, M3U LIVE, PLAY_NEXT, PLS LIVE, RECENTS, REGULAR. Each
                    // comparison recomputes getPlaylistType for both playlists.
                    case TYPE:
                        comparison = o1.getPlaylistType().compareTo(o2.getPlaylistType());
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                }
            }
            return 0;
        }
    }

    public static final Creator<PlayList> CREATOR = new Creator<PlayList>() {
        @Override
        public PlayList createFromParcel(Parcel in) {
            return new PlayList(in);
        }

        @Override
        public PlayList[] newArray(int size) {
            return new PlayList[size];
        }
    };
}
