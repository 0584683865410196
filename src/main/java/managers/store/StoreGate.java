package managers.store;

/**
 * StoreGate — pure functions deciding whether and how the store is shown.
 */
public final class StoreGate {

    /** The ads manifest file name. */
    static final String ADS_MANIFEST_FILE = "android.json";

    /** The radio build's manifest file. */
    static final String RADIO_ADS_MANIFEST_FILE = "android-radio.json";

    /** The store file name prefix. */
    static final String STORE_PREFIX = "store-";

    /** The store catalog file. */
    static final String STORE_MANIFEST_FILE = STORE_PREFIX + ADS_MANIFEST_FILE;

    /** How old a positive confirmation may be before it no longer counts as recent: five minutes. */
    public static final long CONFIRMATION_MAX_AGE_MS = 5L * 60L * 1000L;

    private StoreGate() { }

    /**
     * The store manifest URL, derived from the ads manifest URL.
     * {@code .../android.json} becomes {@code .../store-android.json}; query and fragment are kept.
     * Returns null for anything else.
     */
    public static String manifestUrlFrom(String appRevisionUrl) {
        if (appRevisionUrl == null) return null;
        String url = appRevisionUrl.trim();
        if (url.isEmpty() || !StoreManifest.isHttps(url)) return null;

        // Split off query/fragment, swap only the file name in the path.
        int query = url.indexOf('?');
        // The fragment starts at the first '#' only when it comes before any '?'. In "a.json#x?y",
        // the "?y" belongs to the fragment.
        int fragment = url.indexOf('#');
        int cut = query >= 0 ? query : url.length();
        if (fragment >= 0 && fragment < cut) cut = fragment;
        String path = url.substring(0, cut);
        String tail = url.substring(cut);

        // The whole leaf must follow a '/'. For example, "foo-android.json" does not match.
        String found = path.endsWith("/" + ADS_MANIFEST_FILE) ? ADS_MANIFEST_FILE
                : path.endsWith("/" + RADIO_ADS_MANIFEST_FILE) ? RADIO_ADS_MANIFEST_FILE
                : null;
        if (found == null) return null;

        String derived = path.substring(0, path.length() - found.length())
                + STORE_PREFIX + found + tail;
        // Checked again because the fragment or query in tail is appended to the result.
        return StoreManifest.isHttps(derived) ? derived : null;
    }

    /**
     * The status file URL: {@code .../manifests/store-android.json} (or the radio variant) becomes
     * {@code .../status.json}.
     *
     * Derived from the path only; any query or fragment of the manifest URL is dropped.
     */
    public static String statusUrlFor(String appRevisionUrl) {
        if (appRevisionUrl == null) return null;
        String url = appRevisionUrl.trim();

        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        int cut = query >= 0 ? query : url.length();
        if (fragment >= 0 && fragment < cut) cut = fragment;
        String path = url.substring(0, cut);

        // This only matches a store manifest under a "manifests" directory. A plain ads manifest
        // URL returns null.
        String leaf = path.endsWith("/manifests/" + STORE_MANIFEST_FILE) ? "/manifests/" + STORE_MANIFEST_FILE
                : path.endsWith("/manifests/" + "store-" + RADIO_ADS_MANIFEST_FILE)
                        ? "/manifests/" + "store-" + RADIO_ADS_MANIFEST_FILE : null;
        if (leaf == null) return null;

        String derived = path.substring(0, path.length() - leaf.length()) + "/status.json";
        return StoreManifest.isHttps(derived) ? derived : null;
    }

    /** What the screen should do with the data in hand. */
    public enum Decision {
        /** Render it. */
        SHOW,
        /** The store is switched off or has nothing to show. */
        CLOSED,
        /** The manifest is not the revision the status file declares. */
        STALE,
        /** Nothing to act on. */
        UNAVAILABLE,
    }

    /**
     * The whole show/hide decision. A missing status file falls back to the remembered kill state.
     *
     * @param manifest       null when no manifest is available.
     * @param killRemembered whether the store was last seen switched off.
     */
    public static Decision decide(boolean statusReadable, boolean switchOn,
                                  String declaredRevision, boolean killRemembered,
                                  StoreManifest manifest, StoreCatalog catalog) {
        // When the status file cannot be read, the only reason to close the store is a remembered
        // kill. Otherwise the store is unavailable, not closed.
        if (!statusReadable) {
            return killRemembered ? Decision.CLOSED : Decision.UNAVAILABLE;
        }
        if (!switchOn) return Decision.CLOSED;
        if (manifest == null) return Decision.UNAVAILABLE;

        // The status file speaks for a specific manifest version; a mismatch means the manifest is stale.
        if (declaredRevision == null || !declaredRevision.equals(manifest.version)) {
            return Decision.STALE;
        }

        if (!manifest.enabled) return Decision.CLOSED;

        // An empty catalog is treated the same as a disabled store.
        if (catalog == null || catalog.isEmpty()) return Decision.CLOSED;

        return Decision.SHOW;
    }

    /** The menu entry shows only for SHOW backed by a recent confirmation. */
    public static boolean menuEntryVisible(Decision decision, long lastConfirmedAtMs, long nowMs) {
        return decision == Decision.SHOW && confirmedRecently(lastConfirmedAtMs, nowMs);
    }

    /** What a visible store screen should do with the verdict in hand. */
    public enum ScreenAction {
        /** Show the catalog. */
        RENDER,
        /** Close the store screen. */
        CLOSE,
        /** Hold the last view. */
        KEEP,
        /** Show an error page. */
        ERROR,
    }

    /**
     * SHOW renders and CLOSED closes. Otherwise a screen not yet shown gets an error, and a shown one
     * is kept while its last confirmation is recent.
     */
    public static ScreenAction screenAction(Decision decision, boolean shownThisSession,
                                            long lastConfirmedAtMs, long nowMs) {
        if (decision == Decision.SHOW) return ScreenAction.RENDER;
        if (decision == Decision.CLOSED) return ScreenAction.CLOSE;
        // Without a shown screen to hold, any other verdict (STALE or UNAVAILABLE) becomes an
        // error page.
        if (!shownThisSession) return ScreenAction.ERROR;
        return confirmedRecently(lastConfirmedAtMs, nowMs)
                ? ScreenAction.KEEP : ScreenAction.CLOSE;
    }

    /** Car and TV builds have no store. */
    public static boolean buildHasStore(boolean car, boolean tv) {
        return !car && !tv;
    }

    /**
     * A positive confirmation within {@link #CONFIRMATION_MAX_AGE_MS}. A backwards clock does not
     * extend the window, and a zero confirmation has no window at all.
     */
    public static boolean confirmedRecently(long lastConfirmedAtMs, long nowMs) {
        // For example, with a confirmation at 1000 ms, it still counts at 301000 ms but not at
        // 301001 ms.
        return lastConfirmedAtMs > 0
                && nowMs >= lastConfirmedAtMs
                && nowMs - lastConfirmedAtMs <= CONFIRMATION_MAX_AGE_MS;
    }

    /** Treat the user as premium while the entitlement is not yet known. */
    public static boolean treatAsPro(boolean grantSays, boolean answerKnown) {
        // An unknown entitlement counts as pro, so upsell house items stay hidden until the answer
        // arrives.
        return grantSays || !answerKnown;
    }
}
