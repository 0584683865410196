package managers.data;

import objects.Constants;

/**
 * Pure decision and mapping helpers for the folders view: sort keys, root
 * boundary checks and header visibility.
 */
public class FoldersHeaderLogic {

    private static final String SORT_NAME = "name";
    private static final String SORT_DATE = "date";

    private FoldersHeaderLogic() {
    }

    /** Returns the key unchanged when it is a known sort key (case-insensitive), otherwise "name". */
    public static String sanitizeFolderSortKey(String key) {
        if (key == null)
            return SORT_NAME;

        // The original casing is returned, so callers comparing keys must allow for case
        // differences.
        if (key.equalsIgnoreCase(SORT_NAME)
                || key.equalsIgnoreCase(SORT_DATE)
                || key.equalsIgnoreCase(Constants.artistTag)
                || key.equalsIgnoreCase(Constants.albumTag))
            return key;

        return SORT_NAME;
    }

    /** Maps Sort Popup Menu position (0:name 1:date 2:artist 3:album) to string key. */
    public static String folderSortForChoice(int choiceIndex) {
        // Unknown positions, including negative ones, fall back to name.
        switch (choiceIndex) {
            case 1:
                return SORT_DATE;
            case 2:
                return Constants.artistTag;
            case 3:
                return Constants.albumTag;
            default:
                return SORT_NAME;
        }
    }

    /**
     * True when {@code currentPath} is "/", equals {@code rootPath}, or is an
     * ancestor of {@code rootPath}.
     */
    public static boolean isAtOrAboveRoot(String currentPath, String rootPath) {
        if (currentPath == null || rootPath == null)
            return false;

        String subTrim = stripTrailingSlash(currentPath);
        String rootTrim = stripTrailingSlash(rootPath);

        // "/" sits above every root.
        if (subTrim.equals("/"))
            return true;

        // The added "/" keeps "/music" from counting as an ancestor of "/musicbox".
        return rootTrim.equals(subTrim) || rootTrim.startsWith(subTrim + "/");
    }

    private static String stripTrailingSlash(String path) {
        // A lone "/" is kept so the root check can still recognise it.
        if (path.endsWith("/") && path.length() > 1)
            return path.substring(0, path.length() - 1);
        return path;
    }

    /** Header visibility: hidden when there are no songs or at a directories-only level. */
    public static boolean shouldShowFolderHeader(boolean hasSongs, boolean directoriesOnlyLevel) {
        return hasSongs && !directoriesOnlyLevel;
    }
}
