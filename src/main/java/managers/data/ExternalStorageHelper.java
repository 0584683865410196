package managers.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Finds the root of a removable SD card, if one is mounted, for the folder views.
 */
public class ExternalStorageHelper {

    public static String TAG = ExternalStorageHelper.class.getName();

    /** The SD card root from the app's own external folders, or null. */
    public static String EXTERNAL_SD_PATH1;
    /** The SD card root the system names in SECONDARY_STORAGE, or null. */
    public static String EXTERNAL_SD_PATH2;

    /**
     * The text before the last mark: "/storage/1A2B-3C4D/Android/data/x" with "/Android/" gives
     * "/storage/1A2B-3C4D". Without the mark the text is returned whole.
     */
    public static String getSubStringBeforeLastMark(String text, String mark) {
        int index = text.lastIndexOf(mark);
        return index >= 0 ? text.substring(0, index) : text;
    }

    public static void prepareStorage(Context context) {
        try {
            // The first entry is the built-in storage; a second one lies on a removable card.
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs.length > 1 && dirs[1] != null && Environment.isExternalStorageRemovable(dirs[1]))
                EXTERNAL_SD_PATH1 = getSubStringBeforeLastMark(dirs[1].getPath(), "/Android/");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null && secondary.length() > 0) {
            File first = new File(secondary.split(":")[0]);
            if (first.isDirectory())
                EXTERNAL_SD_PATH2 = first.getPath();
        }
        Log.d(TAG, "prepareStorage: " + EXTERNAL_SD_PATH1 + " / " + EXTERNAL_SD_PATH2);
    }

    /**
     * Last try: a readable volume under /storage other than the built-in one, or null.
     */
    public static File decideSdCardPath(Context context) {
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                if (!volume.getName().equals("emulated") && !volume.getName().equals("self") && volume.canRead())
                    return volume;
            }
        }
        return null;
    }
}
