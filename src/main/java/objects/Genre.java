/*
 * Holds a genre's display name and song count, and builds comparators that order genres by name,
 * by count, or by several keys in turn.
 */
package objects;

import java.util.Comparator;

/**
 * Genre entity
 */

public class Genre {

    public enum SortParameter {
        TITLE_ASCENDING,
        NUMBER_ASCENDING
    }

    private String name = "";   // The name that is displayed
    private Integer count=0;

    public Genre(String name, Integer count) {
        this.name = name;
        this.count = count;
    }

    public Integer getCount() { return count; }
    public String getName() { return name; }

    public static Comparator<Genre> getComparator(final SortParameter... sortParameters) {
        return new SongComparator(sortParameters);
    }

    private static class SongComparator implements Comparator<Genre> {
        private SortParameter[] parameters;

        private SongComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        /**
         * Applies the keys in the order given and returns the first nonzero result, or 0 if all
         * keys tie or none were given. With (NUMBER_ASCENDING, TITLE_ASCENDING), Rock/5 and Jazz/5
         * tie on count, then "Jazz" sorts first. Names compare case-sensitively, so "Zydeco" comes
         * before "rock".
         */
        @Override
        public int compare(Genre o1, Genre o2) {
            int comparison;
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case TITLE_ASCENDING:
                        comparison = o1.name.compareTo(o2.name);
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case NUMBER_ASCENDING:
                        if(o1.count-o2.count > 0) {
                            return 1;
                        } else if(o1.count-o2.count < 0) {
                            return -1;
                        }
                        break;
                }
            }
            return 0;
        }
    }
}
