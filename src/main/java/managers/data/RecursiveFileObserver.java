/*
 * Keeps one FolderObserver per folder of the tree under rootPath, so new and changed files
 * anywhere below it reach the listener. startWatching builds the tree, and each observer's
 * callback extends it when a folder is created or moved in. The watching flag, checked and changed
 * under the object's lock, is shared by start, stop and watchTree, so a folder that appears after
 * stopWatching is not watched.
 */
package managers.data;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Watches a folder and every folder below it, and reports files that were written or moved in.
 * A folder created while watching is watched too.
 */
public class RecursiveFileObserver {

    public interface EventListener {
        void onEvent(int event, File file);
    }

    /**
     * CREATE is needed to notice new folders; for files, only CLOSE_WRITE and MOVED_TO are passed
     * on.
     */
    private static final int MASK = FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE;

    private final String rootPath;
    private final EventListener listener;
    private final List<FileObserver> observers = new ArrayList<>();
    private boolean watching;

    public RecursiveFileObserver(String rootPath, EventListener listener) {
        this.rootPath = rootPath;
        this.listener = listener;
    }

    public synchronized boolean isWatching() {
        return watching;
    }

    public synchronized void startWatching() {
        if (watching)
            return;
        watching = true;
        watchTree(new File(rootPath));
    }

    public synchronized void stopWatching() {
        watching = false;
        for (FileObserver observer : observers)
            observer.stopWatching();
        observers.clear();
    }

    /**
     * Uses its own stack, so a deep tree does not deepen the call stack.
     */
    private synchronized void watchTree(File root) {
        if (!watching)
            return;
        Stack<File> folders = new Stack<>();
        folders.push(root);
        while (!folders.isEmpty()) {
            File folder = folders.pop();
            FileObserver observer = new FolderObserver(folder.getPath());
            observer.startWatching();
            observers.add(observer);
            File[] children = folder.listFiles();
            // Null for a folder that cannot be read; that folder is still watched, but nothing
            // below it.
            if (children == null)
                continue;
            for (File child : children) {
                if (child.isDirectory())
                    folders.push(child);
            }
        }
    }

    private class FolderObserver extends FileObserver {
        private final String folderPath;

        FolderObserver(String folderPath) {
            super(folderPath, MASK);
            this.folderPath = folderPath;
        }

        @Override
        public void onEvent(int event, String path) {
            if (path == null)
                return;
            File file = new File(folderPath, path);
            // Keeps only the ALL_EVENTS bits, so flag bits above them do not stop the comparisons
            // below from matching.
            event &= FileObserver.ALL_EVENTS;
            if (file.isDirectory()) {
                // A folder moved in with content gets an observer for itself and every folder
                // inside it.
                if (event == FileObserver.CREATE || event == FileObserver.MOVED_TO)
                    watchTree(file);
            } else if (event != FileObserver.CREATE) {
                // A created file is reported once its writer closes it.
                listener.onEvent(event, file);
            }
        }
    }
}
