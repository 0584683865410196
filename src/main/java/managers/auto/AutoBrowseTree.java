/*
 * Builds and parses slash-separated media IDs for a browse tree of tabs, songs, albums, artists,
 * playlists and stations, produces the root, radio and recent child lists as Item values, splits a
 * large song list into A–Z buckets, and scores voice queries against song, playlist, album, genre,
 * artist and station lists. Keys are URL-encoded when IDs are built so that parseMediaId can split
 * on "/" and decode them back. Display text comes from one shared Labels instance, replaced
 * through setLabels and read by Item when a title is blank. Many methods catch exceptions, print
 * them and return an empty list, null or -1.
 */
package managers.auto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AutoBrowseTree {

	/**
	 * parseMediaId returns null for both root IDs. The tab IDs below contain a slash, so they
	 * parse as type "tab" with the whole ID as key.
	 */
	public static final String ROOT_ID = "root";
	public static final String RECENT_ROOT_ID = "recent_root";
	public static final String TAB_PLAYLISTS = "tab/playlists";
	public static final String TAB_ALBUMS = "tab/albums";
	public static final String TAB_ARTISTS = "tab/artists";
	public static final String TAB_ALL_SONGS = "tab/all_songs";
	public static final String TAB_RADIO = "tab/radio";
	public static final String TAB_RADIO_FAVORITES = "tab/radio_favorites";
	public static final String TAB_RADIO_RECENTS = "tab/radio_recents";
	public static final String TAB_RADIO_TOP = "tab/radio_top";

	/**
	 * These are the first path segment of each media ID and the type values carried by ParsedId
	 * and VoiceSearchResult.
	 */
	public static final String TYPE_TAB = "tab";
	public static final String TYPE_SONG = "song";
	public static final String TYPE_ALBUM = "album";
	public static final String TYPE_ARTIST = "artist";
	public static final String TYPE_PLAYLIST = "playlist";
	public static final String TYPE_STATION = "station";

	/**
	 * Tab titles and the fallback for blank item titles; any null or whitespace-only argument
	 * falls back to the English default given in the full constructor.
	 */
	public static class Labels {
		public final String playlists;
		public final String albums;
		public final String artists;
		public final String radio;
		public final String favorites;
		public final String recents;
		public final String topStations;
		public final String unknown;
		public final String allSongs;

		public Labels() {
			this("Playlists", "Albums", "Artists", "Radio", "Favorites", "Recents", "Top Stations", "Unknown");
		}

		/**
		 * This eight-argument form leaves allSongs at its default.
		 */
		public Labels(String playlists, String albums, String artists, String radio, String favorites, String recents, String topStations, String unknown) {
			this(playlists, albums, artists, radio, favorites, recents, topStations, unknown, "All Songs");
		}

		public Labels(String playlists, String albums, String artists, String radio, String favorites, String recents, String topStations, String unknown, String allSongs) {
			this.playlists = orDefault(playlists, "Playlists");
			this.albums = orDefault(albums, "Albums");
			this.artists = orDefault(artists, "Artists");
			this.radio = orDefault(radio, "Radio");
			this.favorites = orDefault(favorites, "Favorites");
			this.recents = orDefault(recents, "Recents");
			this.topStations = orDefault(topStations, "Top Stations");
			this.unknown = orDefault(unknown, "Unknown");
			this.allSongs = orDefault(allSongs, "All Songs");
		}

		private static String orDefault(String value, String fallback) {
			return value == null || value.trim().length() == 0 ? fallback : value;
		}
	}

	/**
	 * Volatile so that a setLabels call on one thread is visible to builders on another; builders
	 * copy it to a local so that one list is built from a single Labels.
	 */
	private static volatile Labels labels = new Labels();

	/**
	 * A null argument is ignored and the current labels stay in place.
	 */
	public static void setLabels(Labels newLabels) {
		if (newLabels != null) {
			labels = newLabels;
		}
	}

	public static Labels getLabels() {
		return labels;
	}

	private AutoBrowseTree() {
	}

	/**
	 * One node of the browse tree; browsable() and playable() each set exactly one of the two
	 * flags.
	 */
	public static class Item {
		public final String mediaId;
		public final String title;
		public final String subtitle;
		public final String artUri;
		public final boolean browsable;
		public final boolean playable;

		Item(String mediaId, String title, String subtitle, String artUri, boolean browsable, boolean playable) {
			this.mediaId = mediaId;
			// The unknown label is read when the item is built, so a later setLabels call does not
			// change existing items; a null subtitle becomes "" while artUri may stay null.
			this.title = title == null || title.trim().length() == 0 ? labels.unknown : title;
			this.subtitle = subtitle == null ? "" : subtitle;
			this.artUri = artUri;
			this.browsable = browsable;
			this.playable = playable;
		}
	}

	/**
	 * key is the decoded second segment, except for tabs where it is the whole raw ID; songId is
	 * set only for a plain song ID (equal to key) or a song nested in a container, and is null
	 * otherwise.
	 */
	public static class ParsedId {
		public final String type;
		public final String key;
		public final String songId;

		ParsedId(String type, String key, String songId) {
			this.type = type;
			this.key = key;
			this.songId = songId;
		}
	}

	/**
	 * Encoding turns a "/" inside a key into "%2F", so it cannot add path segments; a null key
	 * encodes as "".
	 */
	public static String songMediaId(String songId) {
		return TYPE_SONG + "/" + encode(songId);
	}

	/**
	 * The numeric album ID has no "/" and needs no encoding.
	 */
	public static String albumMediaId(long albumId) {
		return TYPE_ALBUM + "/" + albumId;
	}

	public static String artistMediaId(String artist) {
		return TYPE_ARTIST + "/" + encode(artist);
	}

	public static String playlistMediaId(String key) {
		return TYPE_PLAYLIST + "/" + encode(key);
	}

	public static String stationMediaId(String stationUuid) {
		return TYPE_STATION + "/" + encode(stationUuid);
	}

	/**
	 * Nested form container/song/songId; for example "album/42/song/7" parses to type album, key
	 * "42", songId "7".
	 */
	public static String songInContainerMediaId(String containerMediaId, String songId) {
		return containerMediaId + "/" + TYPE_SONG + "/" + encode(songId);
	}

	/**
	 * Parses an ID into its type and key; "song/abc" gives key and songId both "abc", and
	 * "playlist/My+List" gives key "My List" with songId null. Fewer than two segments or an
	 * unknown first segment yields null, and so does any exception.
	 */
	public static ParsedId parseMediaId(String mediaId) {
		try {
			if (mediaId == null || mediaId.length() == 0 || ROOT_ID.equals(mediaId) || RECENT_ROOT_ID.equals(mediaId)) {
				return null;
			}
			// split drops trailing empty strings, so "song/" gives a single part and returns null.
			String[] parts = mediaId.split("/");
			if (parts.length < 2) {
				return null;
			}
			String type = parts[0];
			// Tabs return before any decoding, keeping bucket suffixes such as "az/%23" raw in the
			// key.
			if (TYPE_TAB.equals(type)) {
				return new ParsedId(TYPE_TAB, mediaId, null);
			}
			if (!TYPE_SONG.equals(type) && !TYPE_ALBUM.equals(type) && !TYPE_ARTIST.equals(type) && !TYPE_PLAYLIST.equals(type) && !TYPE_STATION.equals(type)) {
				return null;
			}
			String key = decode(parts[1]);
			// Only the third segment is checked as the song marker; segments after the fourth are
			// ignored.
			if (parts.length >= 4 && TYPE_SONG.equals(parts[2])) {
				return new ParsedId(type, key, decode(parts[3]));
			}
			if (TYPE_SONG.equals(type)) {
				return new ParsedId(TYPE_SONG, key, key);
			}
			return new ParsedId(type, key, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The radio flavor gets the three station tabs; otherwise four tabs are built, and
	 * TAB_ALL_SONGS is not among them.
	 */
	public static List<Item> buildRootChildren(boolean radioFlavor) {
		List<Item> items = new ArrayList<>();
		try {
			Labels l = labels;
			if (radioFlavor) {
				items.add(browsable(TAB_RADIO_FAVORITES, l.favorites, "", null));
				items.add(browsable(TAB_RADIO_RECENTS, l.recents, "", null));
				items.add(browsable(TAB_RADIO_TOP, l.topStations, "", null));
			} else {
				items.add(browsable(TAB_PLAYLISTS, l.playlists, "", null));
				items.add(browsable(TAB_ALBUMS, l.albums, "", null));
				items.add(browsable(TAB_ARTISTS, l.artists, "", null));
				items.add(browsable(TAB_RADIO, l.radio, "", null));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Returns the same three station tabs as the radio-flavor root.
	 */
	public static List<Item> buildRadioGroups() {
		List<Item> items = new ArrayList<>();
		try {
			Labels l = labels;
			items.add(browsable(TAB_RADIO_FAVORITES, l.favorites, "", null));
			items.add(browsable(TAB_RADIO_RECENTS, l.recents, "", null));
			items.add(browsable(TAB_RADIO_TOP, l.topStations, "", null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * The recent root holds at most one playable item, and an empty list when no last ID is given.
	 */
	public static List<Item> buildRecentRootChildren(String lastPlayableMediaId, String lastTitle, String lastSubtitle, String lastArtUri) {
		List<Item> items = new ArrayList<>();
		try {
			if (lastPlayableMediaId != null && lastPlayableMediaId.length() > 0) {
				items.add(playable(lastPlayableMediaId, lastTitle, lastSubtitle, lastArtUri));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	public static Item browsable(String mediaId, String title, String subtitle, String artUri) {
		return new Item(mediaId, title, subtitle, artUri, true, false);
	}

	public static Item playable(String mediaId, String title, String subtitle, String artUri) {
		return new Item(mediaId, title, subtitle, artUri, false, true);
	}

	/**
	 * Bucket IDs start with TAB_ALL_SONGS, so parseMediaId reads them as type "tab".
	 */
	public static final String ALL_SONGS_BUCKET_PREFIX = "tab/all_songs/az/";
	/**
	 * Bucketing starts strictly above this count: 400 songs stay flat, 401 are bucketed.
	 */
	public static final int ALL_SONGS_FLAT_LIMIT = 400;

	/**
	 * Only an ASCII letter as the first non-blank character gets its own bucket; "  beatles" gives
	 * "B", while "99 Problems", an accented first letter, blank and null all give "#".
	 */
	public static String bucketKeyForTitle(String title) {
		if (title == null) {
			return "#";
		}
		String trimmed = title.trim();
		if (trimmed.length() == 0) {
			return "#";
		}
		char firstChar = Character.toUpperCase(trimmed.charAt(0));
		if (firstChar >= 'A' && firstChar <= 'Z') {
			return String.valueOf(firstChar);
		}
		return "#";
	}

	/**
	 * "#" encodes to "%23", so its ID is "tab/all_songs/az/%23", which allSongsBucketKey decodes
	 * back to "#".
	 */
	public static String allSongsBucketId(String bucketKey) {
		return ALL_SONGS_BUCKET_PREFIX + encode(bucketKey);
	}

	/**
	 * TAB_ALL_SONGS itself lacks the trailing "az/" and so returns null, like any other ID outside
	 * the bucket prefix.
	 */
	public static String allSongsBucketKey(String mediaId) {
		if (mediaId == null || !mediaId.startsWith(ALL_SONGS_BUCKET_PREFIX)) {
			return null;
		}
		return decode(mediaId.substring(ALL_SONGS_BUCKET_PREFIX.length()));
	}

	public static boolean shouldBucketAllSongs(int totalSongs) {
		return totalSongs > ALL_SONGS_FLAT_LIMIT;
	}

	/**
	 * Returns each bucket that occurs exactly once, letters in A–Z order with "#" last; a null
	 * list gives an empty result.
	 */
	public static List<String> allSongsBucketKeys(List<String> titles) {
		List<String> keys = new ArrayList<>();
		try {
			Set<String> present = new HashSet<>();
			for (String title : nonNull(titles)) {
				present.add(bucketKeyForTitle(title));
			}
			for (char letter = 'A'; letter <= 'Z'; letter++) {
				String key = String.valueOf(letter);
				if (present.contains(key)) {
					keys.add(key);
				}
			}
			if (present.contains("#")) {
				keys.add("#");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keys;
	}

	public static boolean isLocalLibraryTab(String parentId) {
		return TAB_PLAYLISTS.equals(parentId) || TAB_ALBUMS.equals(parentId)
				|| TAB_ARTISTS.equals(parentId) || TAB_ALL_SONGS.equals(parentId);
	}

	/**
	 * The empty-library error surfaces only in the library flavor, with an empty library, no
	 * ongoing selection, and a parent that is one of the four local library tabs.
	 */
	public static boolean shouldSurfaceEmptyLibraryError(boolean radioFlavor, String parentId, boolean libraryEmpty, boolean hasOngoingSelection) {
		if (radioFlavor || !libraryEmpty || hasOngoingSelection) {
			return false;
		}
		return isLocalLibraryTab(parentId);
	}

	/**
	 * Returns -1 when no title scores above zero.
	 */
	public static int findBestMatchIndex(String voiceQuery, List<String> titles, List<String> artists) {
		return bestMatchWithScore(voiceQuery, titles, artists)[0];
	}

	/**
	 * The needle arrives trimmed and lowercased, but the title does not get trimmed. The first
	 * tier that applies wins: exact title 100, title prefix 80, title contains 60, exact artist
	 * 50, artist contains 30, then 20 when the query contains a whole title longer than three
	 * characters; "play hello world" against title "Hello World" scores 20.
	 */
	private static int scoreTitleArtist(String needle, String rawTitle, String rawArtist) {
		String title = rawTitle == null ? "" : rawTitle.toLowerCase(Locale.US);
		String artist = rawArtist == null ? "" : rawArtist.toLowerCase(Locale.US);
		if (title.equals(needle)) {
			return 100;
		}
		if (title.startsWith(needle)) {
			return 80;
		}
		if (title.contains(needle)) {
			return 60;
		}
		if (artist.equals(needle)) {
			return 50;
		}
		if (artist.contains(needle)) {
			return 30;
		}
		if (needle.contains(title) && title.length() > 3) {
			return 20;
		}
		return 0;
	}

	/**
	 * Returns {index, score}. The strict comparison keeps the earliest index on ties. A null or
	 * shorter artist list scores the missing entries without an artist.
	 */
	private static int[] bestMatchWithScore(String voiceQuery, List<String> titles, List<String> artists) {
		try {
			if (voiceQuery == null || titles == null) {
				return new int[]{-1, 0};
			}
			String needle = voiceQuery.trim().toLowerCase(Locale.US);
			if (needle.length() == 0) {
				return new int[]{-1, 0};
			}
			int bestIdx = -1;
			int bestScore = 0;
			for (int i = 0; i < titles.size(); i++) {
				String artist = artists != null && i < artists.size() ? artists.get(i) : null;
				int score = scoreTitleArtist(needle, titles.get(i), artist);
				if (score > bestScore) {
					bestScore = score;
					bestIdx = i;
				}
			}
			return new int[]{bestIdx, bestScore};
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new int[]{-1, 0};
	}

	/**
	 * Only positive scores are kept. Collections.sort is stable, so equal scores keep list order;
	 * scores [60, 100, 60] with max 2 give [1, 0]. Scores stay within 0–100, so the subtraction in
	 * the comparator cannot overflow.
	 */
	public static List<Integer> rankMatches(String voiceQuery, List<String> titles, List<String> artists, int max) {
		List<Integer> ranked = new ArrayList<>();
		try {
			if (voiceQuery == null || titles == null || max <= 0) {
				return ranked;
			}
			String needle = voiceQuery.trim().toLowerCase(Locale.US);
			if (needle.length() == 0) {
				return ranked;
			}
			List<int[]> scored = new ArrayList<>();
			for (int i = 0; i < titles.size(); i++) {
				String artist = artists != null && i < artists.size() ? artists.get(i) : null;
				int score = scoreTitleArtist(needle, titles.get(i), artist);
				if (score > 0) {
					scored.add(new int[]{i, score});
				}
			}
			Collections.sort(scored, new Comparator<int[]>() {
				@Override
				public int compare(int[] a, int[] b) {
					return b[1] - a[1];
				}
			});
			for (int i = 0; i < scored.size() && i < max; i++) {
				ranked.add(scored.get(i)[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ranked;
	}

	public static int findBestFieldMatchIndex(String voiceQuery, List<String> values) {
		return bestFieldMatchWithScore(voiceQuery, values)[0];
	}

	/**
	 * Values are trimmed and blank ones skipped. Reverse containment scores 40 here, against 20
	 * for titles, and there is no artist tier.
	 */
	private static int[] bestFieldMatchWithScore(String voiceQuery, List<String> values) {
		try {
			if (voiceQuery == null || values == null) {
				return new int[]{-1, 0};
			}
			String needle = voiceQuery.trim().toLowerCase(Locale.US);
			if (needle.length() == 0) {
				return new int[]{-1, 0};
			}
			int bestIdx = -1;
			int bestScore = 0;
			for (int i = 0; i < values.size(); i++) {
				String value = values.get(i) == null ? "" : values.get(i).trim().toLowerCase(Locale.US);
				if (value.length() == 0) {
					continue;
				}
				int score = 0;
				if (value.equals(needle)) {
					score = 100;
				} else if (value.startsWith(needle)) {
					score = 80;
				} else if (value.contains(needle)) {
					score = 60;
				} else if (needle.contains(value) && value.length() > 3) {
					score = 40;
				}
				if (score > bestScore) {
					bestScore = score;
					bestIdx = i;
				}
			}
			return new int[]{bestIdx, bestScore};
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new int[]{-1, 0};
	}

	/**
	 * type is a TYPE_* constant and index points into the list that matched.
	 */
	public static class VoiceSearchResult {
		public final String type;
		public final int index;

		VoiceSearchResult(String type, int index) {
			this.type = type;
			this.index = index;
		}
	}

	/**
	 * Hints are tried in a fixed order (title, playlist, album, genre, artist), and the first hint
	 * with any match wins even if a later one would score higher. Album, genre and artist indexes
	 * point into songAlbums, songGenres and songArtists; genre reports TYPE_SONG. Without a
	 * matching hint, the free query goes to songs and stations.
	 */
	public static VoiceSearchResult resolveVoiceSearch(String voiceQuery,
	                                                   String extraTitle,
	                                                   String extraAlbum,
	                                                   String extraArtist,
	                                                   String extraGenre,
	                                                   String extraPlaylist,
	                                                   List<String> songTitles,
	                                                   List<String> songArtists,
	                                                   List<String> songAlbums,
	                                                   List<String> songGenres,
	                                                   List<String> playlistNames,
	                                                   List<String> stationNames) {
		try {
			if (notBlank(extraTitle)) {
				int idx = findBestMatchIndex(extraTitle, songTitles, songArtists);
				if (idx >= 0) {
					return new VoiceSearchResult(TYPE_SONG, idx);
				}
			}
			if (notBlank(extraPlaylist)) {
				int idx = findBestFieldMatchIndex(extraPlaylist, playlistNames);
				if (idx >= 0) {
					return new VoiceSearchResult(TYPE_PLAYLIST, idx);
				}
			}
			if (notBlank(extraAlbum)) {
				int idx = findBestFieldMatchIndex(extraAlbum, songAlbums);
				if (idx >= 0) {
					return new VoiceSearchResult(TYPE_ALBUM, idx);
				}
			}
			if (notBlank(extraGenre)) {
				int idx = findBestFieldMatchIndex(extraGenre, songGenres);
				if (idx >= 0) {
					return new VoiceSearchResult(TYPE_SONG, idx);
				}
			}
			if (notBlank(extraArtist)) {
				int idx = findBestFieldMatchIndex(extraArtist, songArtists);
				if (idx >= 0) {
					return new VoiceSearchResult(TYPE_ARTIST, idx);
				}
			}
			int[] songMatch = bestMatchWithScore(voiceQuery, songTitles, songArtists);
			int[] stationMatch = bestFieldMatchWithScore(voiceQuery, stationNames);
			// A station wins only with a strictly higher score: for "jazz fm", an exact station
			// name (100) beats a song title containing it (60), while a tie goes to the song.
			if (stationMatch[0] >= 0 && stationMatch[1] > songMatch[1]) {
				return new VoiceSearchResult(TYPE_STATION, stationMatch[0]);
			}
			if (songMatch[0] >= 0) {
				return new VoiceSearchResult(TYPE_SONG, songMatch[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static boolean notBlank(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * If the charset throws, the raw value, possibly null, comes back unencoded.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * A malformed percent sequence throws IllegalArgumentException, caught here, and the raw value
	 * comes back undecoded; "+" decodes to a space.
	 */
	private static String decode(String value) {
		try {
			return URLDecoder.decode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * A null list becomes a new empty list so callers can iterate without a check; any other list
	 * is returned as is.
	 */
	public static <T> List<T> nonNull(List<T> list) {
		return list == null ? new LinkedList<T>() : list;
	}
}
