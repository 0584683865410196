/*
 * Keeps a process-wide map from each station's getId() to its StreamingPlaylistItem so stations
 * can be looked up later by ID. The concurrent map allows puts and reads from different threads,
 * and a later item with the same ID replaces the earlier one.
 */
package managers.auto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import objects.StreamingPlaylistItem;

public final class AutoStationCache {

	private static final ConcurrentHashMap<String, StreamingPlaylistItem> STATIONS = new ConcurrentHashMap<>();

	private AutoStationCache() {
	}

	/**
	 * Items that are null or have a null or empty ID are skipped.
	 */
	public static void put(StreamingPlaylistItem item) {
		try {
			if (item != null && item.getId() != null && item.getId().length() > 0) {
				STATIONS.put(item.getId(), item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putAll(List<StreamingPlaylistItem> items) {
		try {
			if (items == null) {
				return;
			}
			for (StreamingPlaylistItem item : items) {
				put(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the values into a new list whose order is not defined.
	 */
	public static List<StreamingPlaylistItem> snapshot() {
		try {
			return new ArrayList<>(STATIONS.values());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	public static StreamingPlaylistItem get(String stationUuid) {
		try {
			return stationUuid == null ? null : STATIONS.get(stationUuid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
