package managers.data;

import com.pelvinix.music_pitcher.MusicService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import objects.Constants;
import objects.Song;

/**
 * Resolves which album sections are duplicates of each other.
 *
 * One real album may show up as several entries that share the exact same album
 * name but live under different album ids. Those entries are treated as one album.
 * To keep apart same-named albums by different artists, entries that share an
 * album name are merged only when they ALSO share an artist; differing artists are
 * left alone.
 *
 * The map this produces is keyed by the ORIGINAL album id and points at the
 * canonical id of the group; ids that need no change are absent from the map.
 * Blank or default album names are never grouped.
 */
public class AlbumGroupHelper {

    private AlbumGroupHelper() {
    }

    /**
     * Pure computation from parallel arrays of (albumId, albumName, artistName).
     * Entries whose album name is null, blank or equal to {@code defaultAlbum} are
     * never grouped. Within a same-named group, ids are linked only when one of
     * their artists also matches another member of the group.
     *
     * @return map originalAlbumId -> canonicalAlbumId (only for ids that must be
     *         remapped; the canonical id is the group's smallest member so it
     *         does not depend on iteration order).
     */
    public static Map<Long, Long> computeCanonicalMap(long[] ids, String[] names, String[] artists, String defaultAlbum, String defaultArtist) {
        // The map stays empty for null input or any exception, so callers get "no remap" rather
        // than a failure.
        Map<Long, Long> result = new HashMap<>();
        if (ids == null || names == null || artists == null)
            return result;

        try {
            String defaultName = normalize(defaultAlbum);
            String defaultArt = normalize(defaultArtist);

            // Collect the distinct, meaningful album names seen for each album id and
            // the distinct artists seen for each album id.
            Map<Long, Set<String>> albumNamesById = new HashMap<>();
            Map<Long, Set<String>> artistsById = new HashMap<>();

            // Arrays are read in parallel by index; names or artists shorter than ids throw inside
            // the try and yield an empty result.
            for (int i = 0; i < ids.length; i++) {
                long id = ids[i];

                String name = normalize(names[i]);
                // Comparison is on normalized text, so "Abbey  Road" and "abbey road" count as the
                // same name, and so do the default markers.
                if (name != null && !name.isEmpty() && !name.equals(defaultName)) {
                    Set<String> set = albumNamesById.get(id);
                    if (set == null) {
                        set = new HashSet<>();
                        albumNamesById.put(id, set);
                    }
                    set.add(name);
                }

                String art = normalize(artists[i]);
                if (art != null && !art.isEmpty() && !art.equals(defaultArt)) {
                    Set<String> set = artistsById.get(id);
                    if (set == null) {
                        set = new HashSet<>();
                        artistsById.put(id, set);
                    }
                    set.add(art);
                }
            }

            // Group candidate ids by album name. An id whose album name is the default
            // is simply not a candidate.
            Map<String, LinkedList<Long>> idsByName = new HashMap<>();
            // An id seen with several distinct names lands in several name groups, so it can
            // bridge groups that share no name.
            for (Map.Entry<Long, Set<String>> entry : albumNamesById.entrySet()) {
                for (String name : entry.getValue()) {
                    LinkedList<Long> list = idsByName.get(name);
                    if (list == null) {
                        list = new LinkedList<>();
                        idsByName.put(name, list);
                    }
                    list.add(entry.getKey());
                }
            }

            // Union-find over album ids to connect members that share a name AND an artist.
            Map<Long, Long> parent = new HashMap<>();
            // Only ids with a meaningful name become nodes; ids with only default names never
            // appear in the result.
            for (Long id : albumNamesById.keySet()) parent.put(id, id);

            for (LinkedList<Long> group : idsByName.values()) {
                // Pairs are compared in full, so cost grows with the square of each name group's
                // size.
                if (group.size() < 2) continue;
                for (int a = 0; a < group.size(); a++) {
                    for (int b = a + 1; b < group.size(); b++) {
                        Set<String> artistsA = artistsById.get(group.get(a));
                        Set<String> artistsB = artistsById.get(group.get(b));
                        // An id with no meaningful artist is never joined, even when its album
                        // name matches exactly.
                        if (artistsA != null && artistsB != null && sharesAny(artistsA, artistsB)) {
                            union(parent, group.get(a), group.get(b));
                        }
                    }
                }
            }

            // Build components and pick the smallest id of each as the canonical one.
            Map<Long, Long> componentMin = new HashMap<>();
            // Taking the minimum id rather than the root keeps the canonical id independent of
            // union order and map iteration. Example: 42 and 17 joined with either root still map
            // 42 to 17.
            for (Long id : parent.keySet()) {
                Long root = find(parent, id);
                Long currentMin = componentMin.get(root);
                if (currentMin == null || id < currentMin)
                    componentMin.put(root, id);
            }

            for (Long id : parent.keySet()) {
                Long root = find(parent, id);
                Long canonical = componentMin.get(root);
                // Canonical ids map to nothing, so the map holds only ids that must change.
                if (canonical != null && !canonical.equals(id))
                    result.put(id, canonical);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the canonical id for an album id, or the original id when it needs no remap.
     */
    public static long canonicalId(Map<Long, Long> map, long albumId) {
        // A null map means no grouping is known, so every id is its own canonical id.
        if (map == null)
            return albumId;

        Long canonical = map.get(albumId);
        return canonical != null ? canonical : albumId;
    }

    // -- cache -------------------------------------------------------------

    private static volatile Map<Long, Long> cachedMap;
    private static volatile long cachedKey;

    /**
     * Returns the canonical album-group map for the given library, recomputing only
     * when its cache key changes. Pass forceRecompute=true to bypass the cache.
     */
    public static Map<Long, Long> getCanonicalMap(LinkedList<Song> songs, boolean forceRecompute) {
        try {
            if (songs == null) return new HashMap<>();

            long key = cacheKey(songs);
            Map<Long, Long> cached = cachedMap;
            // The key is recomputed on every call, costing a walk over up to FINGERPRINT_SAMPLE
            // songs plus one list identity hash.
            if (cached != null && !forceRecompute && cachedKey == key) return cached;

            // The copy fixes the size so the three arrays and the walk agree even if the list
            // grows during the copy's use.
            LinkedList<Song> songsCopy = new LinkedList<>(songs);

            long[] ids = new long[songsCopy.size()];
            String[] names = new String[songsCopy.size()];
            String[] artists = new String[songsCopy.size()];
            int i = 0;
            for (Song song : songsCopy) {
                // A null song gets id -1 with null name and artist, so it never gets grouped.
                ids[i] = song != null ? song.getAlbumId() : -1;
                names[i] = song != null ? song.getAlbum() : null;
                artists[i] = song != null ? song.getArtist() : null;
                i++;
            }

            Map<Long, Long> map = computeCanonicalMap(ids, names, artists, Constants.songAlbumDefaultValue, Constants.songArtistDefaultValue);

            // Map and key are two separate volatile writes; a reader in between can pair a new map
            // with the old key or the reverse.
            cachedMap = map;
            cachedKey = key;
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    public static void invalidateCache() {
        cachedMap = null;
        // Zero for the key, together with the null map, makes the next call recompute no matter
        // what key it computes.
        cachedKey = 0;
    }

    /**
     * Whether two album ids belong to the same (possibly split) album, judged
     * against the global song library. Exact-id equality always matches. For
     * unknown/default names the map has no entry, so such ids only match themselves.
     */
    public static boolean sameAlbumGroup(long albumIdA, long albumIdB) {
        // Equal ids match without building the map, which also covers default-named albums that
        // the map never includes.
        if (albumIdA == albumIdB) return true;
        try {
            // Uses the live global song list, so the answer follows the library's current cached
            // grouping.
            Map<Long, Long> map = getCanonicalMap(MusicService.songsList, false);
            return canonicalId(map, albumIdA) == canonicalId(map, albumIdB);
        } catch (Exception e) {
            return false;
        }
    }

    private static final int FINGERPRINT_SAMPLE = 256;

    // Key from the list identity and size, mixed with a hash of the first songs' album/artist.
    private static long cacheKey(LinkedList<Song> songs) {
        // Identity and size only: replacing the list object or changing its length changes the
        // key; editing songs in place past the sample does not.
        long key = ((long) System.identityHashCode(songs) << 20) ^ songs.size();
        try {
            int sampled = 0;
            int h = 1;
            for (Song song : songs) {
                if (song != null) {
                    String album = song.getAlbum();
                    String artist = song.getArtist();
                    h = 31 * h + (album != null ? album.hashCode() : 0);
                    h = 31 * h + (artist != null ? artist.hashCode() : 0);
                }
                // Only the first 256 songs feed the hash; changes further down are caught only
                // through size or list identity.
                if (++sampled >= FINGERPRINT_SAMPLE) break;
            }
            // Mixes the sample hash into the identity/size part; on any failure during the walk
            // the identity/size key is used alone.
            key = key * 1000003L + h;
        } catch (Exception ignored) {
        }
        return key;
    }

    // -- helpers -----------------------------------------------------------

    private static final Pattern WHITESPACE_RUNS = Pattern.compile("[\\s\\u00A0\\u2007\\u202F]+");

    private static String normalize(String value) {
        if (value == null) return null;
        // Locale.ROOT keeps lowercasing the same whatever the device language.
        return WHITESPACE_RUNS.matcher(value).replaceAll(" ").trim().toLowerCase(Locale.ROOT);
    }

    private static boolean sharesAny(Set<String> a, Set<String> b) {
        // Iterating the smaller set keeps the check to at most min(|a|, |b|) lookups.
        Set<String> small = a.size() <= b.size() ? a : b;
        Set<String> large = small == a ? b : a;
        for (String item : small)
            if (large.contains(item)) return true;
        return false;
    }

    private static Long find(Map<Long, Long> parent, Long id) {
        Long current = id;
        Long next = parent.get(current);
        // Follows parent links until a self-pointing root; no path compression, so chains can grow
        // with unions.
        while (next != null && !next.equals(current)) {
            current = next;
            next = parent.get(current);
        }
        return current;
    }

    private static void union(Map<Long, Long> parent, Long a, Long b) {
        Long ra = find(parent, a);
        Long rb = find(parent, b);
        // Linking roots rather than the given ids keeps earlier unions intact.
        if (ra == null || rb == null || ra.equals(rb)) return;
        parent.put(ra, rb);
    }
}
