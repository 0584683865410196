/*
 * Builds the rows of a TV home screen from three item lists and picks the row that gets focus
 * first. compose runs each list through dedupe using the caller's id function. It always emits a
 * favorites row and a top row, and puts a recents row between them only when recents still has
 * items after deduping, so the result holds two or three rows in that fixed order. initialFocusRow
 * then scans that result for the first row with items. Only the top row carries the caller's
 * loading and error flags.
 */
package managers.tv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class TvHomeRows {

    private TvHomeRows() {}

    public enum Kind { FAVORITES, RECENTS, TOP }

    /**
     * The fields are final, and the constructor is package-private, so rows are created by
     * compose; items is whatever list compose passed in.
     */
    public static final class Row<T> {
        public final Kind kind;
        public final List<T> items;
        public final boolean loading;
        public final boolean error;

        Row(Kind kind, List<T> items, boolean loading, boolean error) {
            this.kind = kind;
            this.items = items;
            this.loading = loading;
            this.error = error;
        }

        public boolean isEmpty() { return items.isEmpty(); }
    }

    public static <T> List<Row<T>> compose(List<T> favorites,
                                           List<T> recents,
                                           List<T> top,
                                           boolean topLoading,
                                           boolean topError,
                                           Function<T, String> idOf) {
        // The capacity of 3 matches the most rows compose can add.
        List<Row<T>> rows = new ArrayList<>(3);
        rows.add(new Row<>(Kind.FAVORITES, dedupe(favorites, idOf), false, false));
        // The recents row is only shown when it has something in it
        List<T> deduped = dedupe(recents, idOf);
        if (!deduped.isEmpty()) {
            rows.add(new Row<>(Kind.RECENTS, deduped, false, false));
        }
        rows.add(new Row<>(Kind.TOP, dedupe(top, idOf), topLoading, topError));
        return rows;
    }

    /**
     * Returns the index of the first row with items, or -1 when every row is empty; for example,
     * an empty favorites row with no recents row and a filled top row gives 1.
     */
    public static <T> int initialFocusRow(List<Row<T>> rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).isEmpty()) return i;
        }
        return -1;
    }

    /**
     * Keeps the first item for each id and preserves order; a null list gives an empty list, and
     * null items are dropped. Example: ids a, b, a, null, null yield a, b and both null-id items.
     */
    public static <T> List<T> dedupe(List<T> items, Function<T, String> idOf) {
        List<T> out = new ArrayList<>();
        if (items == null) return out;
        Set<String> seen = new HashSet<>();
        for (T item : items) {
            if (item == null) continue;
            String id = idOf.apply(item);
            // Items without an id are always kept
            if (id == null) {
                out.add(item);
                continue;
            }
            if (seen.add(id)) out.add(item);
        }
        return out;
    }
}
