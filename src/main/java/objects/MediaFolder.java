/*
 * Wraps a folder File with a song count and a selection flag, sorts by folder name or count
 * through a multi-key comparator, and travels between components as a Parcelable. The Parcel
 * constructor must read fields in the same order writeToParcel writes them: the File as a
 * Serializable first, then the count.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Comparator;

/**
 * Folder entity
 */

public class MediaFolder implements Parcelable {

    public enum SortParameter {
        TITLE_ASCENDING,
        NUMBER_ASCENDING
    }

    private File file;
    private int count = 0;
    private boolean selected;

    /**
     * count stays 0 until setCount is called.
     */
    public MediaFolder(File file) {
        this.file = file;
    }

    public MediaFolder(File file, int count) {
        this.file = file;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public File toFile() {
        return file;
    }

    public static Comparator<MediaFolder> getComparator(final SortParameter... sortParameters) {
        return new SongComparator(sortParameters);
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setCount(int i) {
        count = i;
    }

    private static class SongComparator implements Comparator<MediaFolder> {
        private SortParameter[] parameters;

        private SongComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(MediaFolder o1, MediaFolder o2) {
            int comparison;
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case TITLE_ASCENDING:
                        // getName() is only the last path segment, so two folders with the same
                        // name under different parents tie here and fall through to the next key.
                        comparison = o1.file.getName().compareTo(o2.file.getName());
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case NUMBER_ASCENDING:
                        // Mirrors the count ordering in Genre: a higher count sorts later, and
                        // equal counts move on to the next key or return 0.
                        if (o1.count - o2.count > 0) {
                            return 1;
                        } else if (o1.count - o2.count < 0) {
                            return -1;
                        }
                        break;
                }
            }
            return 0;
        }
    }

    protected MediaFolder(Parcel in) {
        file = (File) in.readSerializable();
        count = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // selected is not written, so a folder rebuilt from a Parcel always comes back unselected.
        dest.writeSerializable(file);
        dest.writeInt(count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaFolder> CREATOR = new Creator<MediaFolder>() {
        @Override
        public MediaFolder createFromParcel(Parcel in) {
            return new MediaFolder(in);
        }

        @Override
        public MediaFolder[] newArray(int size) {
            return new MediaFolder[size];
        }
    };
}
