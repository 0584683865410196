package objects;

/**
 * The radio page's sections: 0 discover, 1 search, 2 library.
 */
public final class RadioSections {

    public static final int DISCOVER = 0;
    public static final int LIBRARY = 2;

    private RadioSections() {
    }

    /** An unknown section falls back to discover. */
    public static int sanitize(int section) {
        return section >= DISCOVER && section <= LIBRARY ? section : DISCOVER;
    }
}
