package managers.cast;

import android.content.Context;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import managers.UI.MediaBroadcastManager;
import managers.audioFx.AudioEngineConfig;
import managers.audioFx.MediaActionHelper;
import managers.cast.engine.CastEngine;
import managers.cast.engine.CastTitles;
import managers.cast.engine.LocalPlaybackGate;
import managers.cast.engine.MediaInfo432;
import managers.cast.stream.BassPcmTap;
import managers.cast.stream.FlowPcmSource;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.Song;

/**
 * Production {@link LocalPlaybackGate} wired to the app's local playback state
 * ({@link MusicService}, {@link Constants}). Some external reads are isolated in small,
 * package-visible methods so they can be overridden.
 */
public class MusicServiceGate implements LocalPlaybackGate {

    /** Prefs key for Cast Flow Mode. */
    public static final String KEY_CAST_FLOW_MODE = "cast_flow_mode";

    /** Cap on the number of items in a flow queue. */
    static final int MAX_FLOW_TRACKS = 100;

    /** Id of the song that was selected when the gate paused local playback, so resume can detect a
     * track change (see {@link #resumePlayback(long)}). Null = no pending paused state. */
    private volatile String pausedLocalSongId;
    /** The most recent flow item list we handed the engine — its order mirrors the engine's track
     * indices, so {@link #onFlowTrackChanged} maps the engine index back to a song. */
    private volatile List<FlowPcmSource.Item> lastFlowItems;

    private final Context appContext;

    public MusicServiceGate(Context context) {
        this.appContext = context;
    }

    @Override
    public boolean isPlaying() {
        try {
            return MusicService.player != null && MusicService.player.isPlayerPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public long positionMs() {
        try {
            if (MusicService.player != null) {
                return MusicService.player.getPlayedDuration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void pausePlayback() {
        // Remember which track we were playing, so resume can detect a track change while paused.
        try {
            Song s = Constants.selectedSongToPlay;
            // Recorded before the pause command, so a later resume can compare it against whatever
            // song is selected by then.
            pausedLocalSongId = (s == null) ? null : s.getId();
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, MusicServiceGate.class.getName())) {
                MusicEventsManager.pauseRadioEvent(appContext);
            } else {
                MusicEventsManager.pauseEvent(appContext, true, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resumePlayback(long positionHintMs) {
        try {
            // Cleared before any playback command runs, so a stale id can't force a second fresh
            // start if this is called again.
            final String pausedId = pausedLocalSongId;       // snapshot + clear before any command
            pausedLocalSongId = null;
            // Radio is checked before the track-change test because a live stream has no position
            // to restore.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, MusicServiceGate.class.getName())) {
                // Live radio: resume the stream, no seek.
                MusicEventsManager.playRadioEvent(appContext);
                return;
            }
            final Song s = Constants.selectedSongToPlay;
            if (needsFreshLocalStart(pausedId, s == null ? null : s.getId())) {
                // The track changed while paused, so start the current track fresh at the given
                // position instead of resuming the old one.
                if (s != null) freshStartLocal(s.getPath(), positionHintMs);
                return;
            }
            MusicEventsManager.playEvent(appContext, true);
            // A hint of 0 or less skips the seek and keeps the player's own resume position.
            if (MusicService.player != null && positionHintMs > 0)
                MusicService.player.seekTo(positionHintMs, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** True iff the song changed since the last pause, meaning the paused position is stale and the
     * local player must be started fresh rather than resumed. */
    static boolean needsFreshLocalStart(String pausedSongId, String currentSongId) {
        // False when either id is null: with no recorded pause or no current song, a normal resume
        // is used.
        return pausedSongId != null && currentSongId != null && !pausedSongId.equals(currentSongId);
    }

    /** Start the given local path fresh at {@code positionMs}, routed through
     * {@link MediaActionHelper}. Overridable seam. */
    void freshStartLocal(String path, long positionMs) {
        MediaActionHelper.startPlayingAt(appContext, path, positionMs);
    }

    @Override
    public boolean advanceToNextTrack() {
        try {
            CastEngine engine = CastEngine.peekInstance();
            if (engine == null) return false;
            // The switch counter is sampled before the command, so success means the engine really
            // changed media and not just that the command returned.
            long before = engine.getMediaSwitchCount();
            MediaActionHelper.nextCommand(appContext, true, false);
            // Only report success if the engine actually switched media.
            return engine.getMediaSwitchCount() > before;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public MediaInfo432 currentMedia() {
        try {
            Song s = Constants.selectedSongToPlay;
            if (s == null || s.getPath() == null) return null;

            boolean isRadio = MusicPlayingHelper.isLiveRadioPath(s.getPath());

            // Only pass album art that is an http(s) URL.
            String coverUrl = null;
            try {
                String art = s.getAlbumArtLink();
                if (art != null && (art.startsWith("http://") || art.startsWith("https://"))) coverUrl = art;
            } catch (Exception e) { e.printStackTrace(); }

            MediaInfo432 mi = new MediaInfo432(castDisplayTitle(s.getTitle(), s.getId()),
                    s.getArtist(), s.getAlbum(), coverUrl, isRadio, s.getPath());
            if (!isRadio) {
                try {
                    long ms;
                    // While a pause is pending and the song has changed, the live player still
                    // holds the old track, so its duration would be wrong.
                    if (needsFreshLocalStart(pausedLocalSongId, s.getId())) {
                        // The track changed while paused -> read the file length of the new track.
                        String len = AudioPlayer432.getAudioFileLength(appContext, s.getPath(), false);
                        ms = (len != null && len.length() > 0) ? Long.parseLong(len) : -1;
                    } else {
                        // Live player duration.
                        ms = AudioPlayer432.getDuration();
                    }
                    // Falls back to the song's stored duration text when neither the player nor
                    // the file gives a positive length.
                    if (ms <= 0) ms = parseSongDurationMs(s.getDur());
                    if (ms > 0) mi.durationMs = ms;   // else leave unknown
                } catch (Exception e) { e.printStackTrace(); }
            }
            return mi;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public float currentPitchSemitones() {
        try {
            boolean override432 = Constants.selectedSongToPlay != null
                    && Constants.selectedSongToPlay.isOverride432();
            return BassPcmTap.currentPitchSemitones(override432);
        } catch (Exception e) {
            e.printStackTrace();
            return 0f;
        }
    }

    @Override
    public double currentTargetHz() { return resolveCurrentTargetHz(); }

    /** The current target frequency; 0 if it can't be resolved. */
    public static double resolveCurrentTargetHz() {
        try {
            return AudioEngineConfig.resolveTargetFrequency(
                    Constants.useCustomPitch, Constants.customTargetHz, Constants.whichPitch,
                    false, Constants.SWITCH_PITCH.NONE.getValue(), Constants.SWITCH_PITCH.LOVE.getValue());
        } catch (Exception e) { e.printStackTrace(); return 0; }
    }

    /** Title override via the stored base Hz (see {@link CastTitles}). */
    @Override
    public String castDisplayTitle(String rawTitle, String songId) {
        return displayTitleForCurrentPitch(rawTitle, songId);
    }

    /** Title for the current pitch; 432-overridden songs pass through unchanged. */
    public static String displayTitleForCurrentPitch(String rawTitle, String songId) {
        try {
            Song current = null;
            if (songId != null) {
                Song sel = Constants.selectedSongToPlay;
                current = (sel != null && songId.equals(sel.getId())) ? sel : ArrayHelper.getSongFromId(songId);
            }
            if (current != null && current.isOverride432()) return rawTitle;
            // Per-song stored base Hz takes precedence over the global base when building the
            // title.
            return CastTitles.castTitle(rawTitle, resolveCurrentTargetHz(), storedBaseHzForSong(songId));
        } catch (Exception e) { e.printStackTrace(); return rawTitle; }
    }

    /** The base Hz stored for this song, else the global base. */
    public static double storedBaseHzForSong(String songId) {
        try {
            if (songId != null && MusicService.localDataBase != null) {
                String stored = MusicService.localDataBase.getString("base_hz_" + songId);
                // Stored as text; a blank value counts as absent and falls through to the global
                // base.
                if (stored != null && !stored.trim().isEmpty()) return Float.parseFloat(stored.trim());
            }
        } catch (Exception e) { e.printStackTrace(); }
        return Constants.customBaseHz;
    }

    /** Parse the song's "mm:ss"/"hh:mm:ss" duration into ms (a bare number is returned as-is);
     * -1 if unknown. Fallback when the live player duration isn't available. */
    static long parseSongDurationMs(String dur) {
        if (dur == null) return -1;
        try {
            String s = dur.trim();
            if (s.isEmpty()) return -1;
            if (s.indexOf(':') < 0) {                       // bare number
                // A bare number is taken as milliseconds already; zero or negative means unknown.
                long value = Long.parseLong(s);
                return value > 0 ? value : -1;
            }
            String[] p = s.split(":");                      // mm:ss or hh:mm:ss
            if (p.length < 2 || p.length > 3) return -1;
            long secs = 0;
            // Example: "1:02:03" gives 3723 seconds, returned as 3723000 ms; "4:05" gives 245000
            // ms.
            for (String part : p) secs = secs * 60 + Long.parseLong(part.trim());
            return secs > 0 ? secs * 1000L : -1;
        } catch (Exception ignore) { return -1; }
    }

    @Override
    public boolean isFlowModeEnabled() {
        try {
            return MusicService.localDataBase != null
                    && MusicService.localDataBase.getBoolean(KEY_CAST_FLOW_MODE);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public java.util.List<FlowPcmSource.Item> upcomingQueue() {
        try {
            final Song current = Constants.selectedSongToPlay;
            if (current == null || current.getPath() == null
                    || MusicPlayingHelper.isLiveRadioPath(current.getPath())) return null;
            // Repeat-one plays the current song only, so the flow queue holds just that song.
            final List<String> order = (Constants.isRepeat == 1)
                    ? Collections.singletonList(current.getId())
                    // Full upcoming order from the current song (current first); capped in materialize.
                    : buildUpcomingIdOrder(current);
            return materializeFlowItems(order, current);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public java.util.List<FlowPcmSource.Item> upcomingQueueFromStart() {
        try {
            final Song current = Constants.selectedSongToPlay;
            if (current == null || current.getPath() == null
                    || MusicPlayingHelper.isLiveRadioPath(current.getPath())) return null;
            // Repeat-one has no "start of queue": use the one-song queue.
            if (Constants.isRepeat == 1) return upcomingQueue();
            final List<String> order = activeListIdOrder();
            // Without any list, fall back to the current-forward queue rather than returning
            // nothing.
            if (order == null || order.isEmpty()) return upcomingQueue();   // no list -> current-forward
            return materializeFlowItems(order, current);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Materialize up to {@link #MAX_FLOW_TRACKS} items for the given song-id order (the order that
     * {@link #onFlowTrackChanged} maps back). Stops at the first track with unknown duration. */
    private java.util.List<FlowPcmSource.Item> materializeFlowItems(List<String> order, Song current) {
        final java.util.List<FlowPcmSource.Item> items = new ArrayList<>();
        for (String id : order) {
            // The cap counts only added items; skipped songs don't count toward it.
            if (items.size() >= MAX_FLOW_TRACKS) break;
            // Uses the selected Song object for the current id so its live state is used instead
            // of a fresh lookup.
            final Song s = (id != null && current != null && id.equals(current.getId())) ? current : ArrayHelper.getSongFromId(id);
            if (s == null || s.getPath() == null || MusicPlayingHelper.isLiveRadioPath(s.getPath())) continue;
            long dur = resolveDurationMs(s.getPath());
            // Flow needs every item's length up front; an unknown length ends the queue, and if
            // the first usable track has none, no queue is built.
            if (dur <= 0) {                 // unknown duration -> stop here
                if (items.isEmpty()) return null;
                break;
            }
            items.add(new FlowPcmSource.Item(s.getPath(), s.getId(), s.getTitle(), s.getArtist(),
                    pitchSemitonesForSong(s), dur));
        }
        if (items.isEmpty()) return null;
        // Only stored when non-empty, so the index mapping always matches the list the engine last
        // received.
        lastFlowItems = items;              // engine index -> song mapping for onFlowTrackChanged
        return items;
    }

    /** Song-id play order for a forward queue: current, then the queued picks
     * ({@code queueList}), then the active list's remainder after current. */
    private static List<String> buildUpcomingIdOrder(Song current) {
        final List<String> order = new ArrayList<>();
        order.add(current.getId());
        // Queued picks are copied as a snapshot and may repeat ids already in the order;
        // duplicates are kept.
        try { if (MusicService.queueList != null) order.addAll(new ArrayList<>(MusicService.queueList)); }
        catch (Exception e) { e.printStackTrace(); }
        try {
            final List<String> idx = activeListIdOrder();
            if (idx != null) {
                final int at = idx.indexOf(current.getId());
                // If the current song is not in the active list, only the current song and the
                // queued picks are used.
                if (at >= 0)
                    for (int i = at + 1; i < idx.size(); i++) order.add(idx.get(i));
            }
        } catch (Exception e) { e.printStackTrace(); }
        return order;
    }

    /** The active song-id list: shuffle order when shuffling, else the playing list, else the
     * current list, else the whole library. Null = none. */
    private static List<String> activeListIdOrder() {
        try {
            // An empty shuffle list falls through to the unshuffled lists, even when shuffle is
            // on.
            if (Constants.isShuffle && MusicService.songsShuffle != null && !MusicService.songsShuffle.isEmpty())
                return new ArrayList<>(MusicService.songsShuffle);
            if (MusicService.playingSongsList != null && !MusicService.playingSongsList.isEmpty())
                return new ArrayList<>(MusicService.playingSongsList);
            if (MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty())
                return new ArrayList<>(MusicService.currentSongsList);
            if (MusicService.songsList != null) {
                final LinkedList<String> ids = ArrayHelper.getIdsFromSongs(MusicService.songsList);
                return ids == null ? null : new ArrayList<>(ids);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    @Override
    public int repeatMode() {
        return Constants.isRepeat;
    }

    /** Seam: resolve a file's duration in ms, or -1 if unknown, via
     * {@link AudioPlayer432#getAudioFileLength(Context, String, boolean)}. */
    long resolveDurationMs(String path) {
        try {
            String len = AudioPlayer432.getAudioFileLength(appContext, path, false);
            return (len == null || len.isEmpty()) ? -1 : Long.parseLong(len);
        } catch (Exception e) { e.printStackTrace(); return -1; }
    }

    /** Pitch (semitones) for a flow item, using the song's stored base Hz when present. */
    static float pitchSemitonesForSong(Song s) {
        try {
            float base = Constants.customBaseHz;
            boolean stored = false;
            try {
                if (s != null && s.getId() != null && MusicService.localDataBase != null) {
                    String b = MusicService.localDataBase.getString("base_hz_" + s.getId());
                    // A stored base switches the resolver to per-song mode; otherwise the global
                    // base is passed.
                    if (b != null && !b.trim().isEmpty()) { base = Float.parseFloat(b); stored = true; }
                }
            } catch (Exception e) { e.printStackTrace(); }
            return AudioEngineConfig.resolvePitchSemitones(
                    s != null && s.isOverride432(), Constants.useCustomPitch, stored,
                    stored ? base : Constants.customBaseHz, Constants.customTargetHz, Constants.whichPitch,
                    false,
                    Constants.SWITCH_PITCH.NONE.getValue(), Constants.SWITCH_PITCH.PURE.getValue(),
                    Constants.SWITCH_PITCH.LOVE.getValue(), Constants.pitch432Change, Constants.pitch528Change);
        } catch (Exception e) { e.printStackTrace(); return 0f; }
    }

    @Override
    public void onFlowTrackChanged(int trackIndex) {
        try {
            final List<FlowPcmSource.Item> items = lastFlowItems;
            // Indices outside the last handed-over list are ignored, which covers a list that was
            // replaced since.
            if (items == null || trackIndex < 0 || trackIndex >= items.size()) return;
            final Song song = ArrayHelper.getSongFromId(items.get(trackIndex).songId);
            if (song == null) return;
            final Song current = Constants.selectedSongToPlay;
            // Skips the UI refresh when the engine reports the song that is already selected.
            if (current != null && current.getId() != null && current.getId().equals(song.getId())) return;
            // Select the new song and refresh widgets, player UI and media session metadata.
            Constants.selectedSongToPlay = song;
            try {
                MediaBroadcastManager.playWidgets(appContext, true);
                MediaBroadcastManager.continuePlayerUI(appContext);
                MediaActionHelper.initMediaSessionMetadata(appContext, null);
                MediaBroadcastManager.startTrack(appContext);
            } catch (Exception e) { e.printStackTrace(); }
        } catch (Exception e) { e.printStackTrace(); }
    }
}
