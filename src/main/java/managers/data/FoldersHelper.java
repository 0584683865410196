package managers.data;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import objects.MediaFolder;

/**
 * Folder rules of the library: which songs the chosen scan folders let in, and how the folder
 * views count songs per folder.
 */
public class FoldersHelper {

    /**
     * True when the song lies in one of the folders or below it. No folders chosen means no
     * filter, so every song is in.
     */
    public static boolean decideIfSongIsInSelectedFoldersPaths(String songPath, List<String> folderPaths) {
        if (folderPaths == null || folderPaths.isEmpty())
            return true;
        for (String folderPath : folderPaths) {
            if (isInside(songPath, folderPath))
                return true;
        }
        return false;
    }

    public static boolean decideIfSongIsInSelectedFolders(String songPath, List<MediaFolder> folders) {
        List<String> folderPaths = new ArrayList<>();
        if (folders != null) {
            for (MediaFolder folder : folders)
                folderPaths.add(folder.toFile().getPath());
        }
        return decideIfSongIsInSelectedFoldersPaths(songPath, folderPaths);
    }

    /**
     * Tree view: counts the file for the sub-folder of folder that leads to it. Files directly in
     * folder or outside it are not counted.
     */
    public static void getParentFoldersOfFiles(Context context, File folder, File file, Map<String, Integer> counts, boolean isInSdCard) {
        File child = file.getParentFile();
        while (child != null && child.getParentFile() != null && !child.getParentFile().getPath().equals(folder.getPath()))
            child = child.getParentFile();
        if (child != null && child.getParentFile() != null)
            count(counts, child.getPath());
    }

    /**
     * Flat view: counts the file for the folder that holds it, for any folder below folder.
     */
    public static void getContainingFoldersOfFiles(Context context, File folder, File file, Map<String, Integer> counts) {
        String parent = file.getParent();
        if (parent != null && isInside(parent, folder.getPath()))
            count(counts, parent);
    }

    private static boolean isInside(String path, String folderPath) {
        return path != null && folderPath != null && path.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }

    private static void count(Map<String, Integer> counts, String key) {
        Integer current = counts.get(key);
        counts.put(key, current == null ? 1 : current + 1);
    }
}
