package managers.pulse;

import android.os.SystemClock;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.background.ThreadPoolManager;

import objects.Song;
import objects.StreamingPlaylistItem;

import view.pages.RadioPage;

public final class PulseTracker {

    private static final String TAG = "PulseTracker";

    static final String KEY_DELTA = "pulse_delta";
    static final String KEY_OPT_OUT = "pulse_opt_out";
    /** A delta being pushed, held until the save lands. See {@link #pushNow}. */
    static final String KEY_INFLIGHT = "pulse_inflight";

    static final int PUSH_AFTER_SECONDS = 180;
    /**
     * Ten minutes: pending data older than this is pushed even if fewer than PUSH_AFTER_SECONDS of
     * listening were credited.
     */
    static final long PUSH_AFTER_MS = 10L * 60L * 1000L;
    /** Minimum gap between two pushes. */
    static final long MIN_PUSH_GAP_MS = 60L * 1000L;
    /** Ticks farther apart than this are not credited as listening time. */
    static final long MAX_TICK_GAP_MS = 2500L;

    private static final Object LOCK = new Object();
    /**
     * Held for the whole network call, separately from LOCK, so only one push or opt-out stamp
     * runs at a time without blocking collection.
     */
    private static final AtomicBoolean pushing = new AtomicBoolean(false);

    private static PulseUsage usage;
    private static boolean loaded;
    private static boolean sessionCounted = false;
    /**
     * True while an opt-out change or an identity link still has to be pushed, even when there is
     * nothing to count.
     */
    private static boolean identityDirty = false;
    private static int secondsSincePush;
    private static long lastPushAt;
    private static long firstPendingAt;
    private static long lastTickAt;
    private static String lastTickKey;

    private PulseTracker() {
    }

    public static void sessionStarted() {
        // Unlocked fast path; the check is repeated under LOCK inside the task so only one session
        // is counted per process.
        if (sessionCounted) return;
        collect(new Runnable() {
            @Override
            public void run() {
                if (sessionCounted) return;
                sessionCounted = true;
                usage().sessionStarted(System.currentTimeMillis());
                persist();
            }
        });
    }

    public static void songStarted(final Song song) {
        if (song == null) return;
        // Path is preferred over id; an empty path falls back to the id.
        final String key = song.getPath() != null && !song.getPath().isEmpty()
                ? song.getPath()
                : song.getId();
        final String title = song.getTitle();
        final String artist = song.getArtist();
        final String album = song.getAlbum();
        final String genre = song.getGenre();
        collect(new Runnable() {
            @Override
            public void run() {
                usage().songPlayed(key, title, artist, album, genre, System.currentTimeMillis());
                persist();
            }
        });
    }

    /**
     * Records a radio play for the station the given Song stands for.
     */
    public static void radioStarted(Song station) {
        if (station == null) return;

        // Prefer the current StreamingPlaylistItem when it matches, falling back to what the Song carries.
        StreamingPlaylistItem item = null;
        try {
            StreamingPlaylistItem current = RadioPage.currentStreamingPlaylistItem;
            if (current != null
                    && current.getItemUrl() != null
                    && current.getItemUrl().equals(station.getPath())
                    && current.getId() != null
                    && !current.getId().trim().isEmpty()) {
                item = current;
            }
        } catch (Throwable t) {
            // Any failure reading the radio page falls back to a synthetic item below.
            item = null;
        }

        if (item == null) {
            item = new StreamingPlaylistItem();
            // No matching playlist item: key the station by its URL.
            item.setId("url:" + station.getPath());
            item.setItemName(station.getTitle());
            item.setItemUrl(station.getPath());
        }

        radioStarted(item);
    }

    public static void radioStarted(StreamingPlaylistItem station) {
        if (station == null) return;
        final String id = station.getId();
        final String name = station.getItemName();
        // The country may be absent.
        String country = null;
        try {
            if (station.getItemJson() != null) {
                country = station.getItemJson().optString("country", null);
            }
        } catch (Exception ignored) {
            country = null;
        }
        final String fCountry = country;
        final List<String> tags = splitTags(station.getItemTags());
        collect(new Runnable() {
            @Override
            public void run() {
                usage().radioPlayed(id, name, fCountry, tags, System.currentTimeMillis());
                persist();
            }
        });
    }

    /**
     * Credits elapsed listening time for the current track.
     *
     * The first observation only records the key and the clock. No duration is accrued until the
     * same key is seen again, so the transition sample can never charge for time that happened
     * before the key existed.
     */
    public static void playbackTick(Song song, final boolean isRadio) {
        try {
            long now = SystemClock.elapsedRealtime();
            String key = null;
            if (song != null) {
                // Radio always keys by path, even when it is null; songs use the path unless it is
                // null.
                key = isRadio || song.getPath() != null ? song.getPath() : song.getId();
            }

            /* No track: forget the clock so the next track's first sample is not counted */
            if (key == null) {
                // The clock is reset without a key, so the next tick of any track is only a
                // baseline.
                lastTickAt = now;
                lastTickKey = null;
                return;
            }

            boolean sameKey = key.equals(lastTickKey);
            // With elapsedRealtime, a tick 1200 ms after the last one on the same key credits 1
            // second; 2600 ms is over the gap limit and credits nothing.
            long delta = now - lastTickAt;
            lastTickAt = now;
            lastTickKey = key;

            /* A skipped interval: nothing to accrue */
            if (!sameKey || delta <= 0 || delta > MAX_TICK_GAP_MS) return;

            // Rounding means ticks under 500 ms apart credit nothing, so very frequent ticks
            // undercount.
            int seconds = (int) Math.round(delta / 1000.0);
            /* Rounds to zero: nothing to credit */
            if (seconds <= 0) return;

            collect(new Runnable() {
                @Override
                public void run() {
                    usage().listened(seconds, isRadio, System.currentTimeMillis());
                    secondsSincePush += seconds;
                    maybePersistAndPush();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pitchCommitted(final double targetHz, final double baseHz, Song current, final boolean radio) {
        // Same key that playbackTick uses for listening time.
        final String trackKey = current == null ? null
                : (radio || current.getPath() != null ? current.getPath() : current.getId());
        final String title = current == null ? null : current.getTitle();
        final String artist = current == null ? null : current.getArtist();
        final String album = current == null ? null : current.getAlbum();
        // No station name is passed here.
        final String station = null;

        collect(new Runnable() {
            @Override
            public void run() {
                usage().pitchCommitted(targetHz, baseHz, trackKey, radio, title, artist, album, station,
                        System.currentTimeMillis());
                persist();
            }
        });
    }

    public static void equalizerPreset(final String preset, final boolean enabled) {
        collect(new Runnable() {
            @Override
            public void run() {
                usage().equalizerPreset(preset, enabled);
                persist();
            }
        });
    }

    /**
     * Remembers the linked email and, unless the user opted out, pushes the identity change.
     */
    public static void emailLinked(final String email) {
        run(new Runnable() {
            @Override
            public void run() {
                PulseIdentity.rememberEmail(email);
                // The email is remembered even when opted out; only the push is skipped.
                if (optedOut()) return;
                identityDirty = true;
                pushNow();
            }
        });
    }

    /** Whether this user has asked not to take part in community charts. */
    public static boolean communityOptOut() {
        return optedOut();
    }

    /**
     * Sets the community opt-out and propagates it to the existing Parse object.
     */
    public static void setCommunityOptOut(final boolean optOut) {
        try {
            if (MusicService.localDataBase != null) {
                MusicService.localDataBase.putBoolean(KEY_OPT_OUT, optOut);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        run(new Runnable() {
            @Override
            public void run() {
                // Opting out drops anything still pending.
                if (optOut && usage != null) {
                    usage.clear();
                    persistQuiet();
                }
                // Set for both directions so opting back in also reaches the server.
                identityDirty = true;
                pushNow();
            }
        });
    }

    /** Persists and pushes any pending delta. */
    public static void flush() {
        run(new Runnable() {
            @Override
            public void run() {
                persist();
                pushNow();
            }
        });
    }

    private static void collect(Runnable r) {
        // Checked at scheduling time only; a task already queued still runs after an opt-out, and
        // pushNow clears it.
        if (optedOut()) return;
        run(r);
    }

    private static void run(final Runnable r) {
        try {
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // All state in this class is changed under LOCK on pool threads; a failing
                        // task is logged and does not stop later ones.
                        synchronized (LOCK) {
                            r.run();
                        }
                    } catch (Throwable t) {
                        Log.d(TAG, "pulse task failed: " + t);
                    }
                }
            });
        } catch (Throwable t) {
            Log.d(TAG, "pulse task not scheduled: " + t);
        }
    }

    private static PulseUsage usage() {
        if (usage == null) {
            usage = new PulseUsage(TimeZone.getDefault());
        }
        // Loaded once per process, and only after the local database exists; until then usage
        // lives in memory.
        if (!loaded && MusicService.localDataBase != null) {
            loaded = true;
            try {
                Map<String, Object> pending = PulseStore.fromJson(MusicService.localDataBase.getString(KEY_DELTA));

                // A delta that was still in flight when the process died is merged back into pending.
                Map<String, Object> inflight = PulseStore.fromJson(MusicService.localDataBase.getString(KEY_INFLIGHT));
                if (!inflight.isEmpty()) {
                    // The merged pending is written before inflight is cleared; a crash between
                    // the two writes could count it twice on a later start.
                    pending = PulseMerge.merge(pending, inflight);
                    MusicService.localDataBase.putString(KEY_DELTA, PulseStore.toJson(pending));
                    MusicService.localDataBase.putString(KEY_INFLIGHT, "");
                }

                if (!pending.isEmpty()) {
                    // Merge what was stored with what is already in RAM.
                    usage.load(PulseMerge.merge(pending, usage.asMap()));
                    firstPendingAt = SystemClock.elapsedRealtime();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Start the age clock for anything pending.
        if (firstPendingAt == 0 && !usage.isEmpty()) {
            firstPendingAt = SystemClock.elapsedRealtime();
        }
        return usage;
    }

    private static boolean optedOut() {
        try {
            return MusicService.localDataBase != null
                    && MusicService.localDataBase.getBoolean(KEY_OPT_OUT);
        } catch (Exception e) {
            return false;
        }
    }

    private static void stampOptOut() {
        // Shares the pushing flag with pushNow, so a stamp and a push never run together; a second
        // stamp request is simply dropped.
        if (!pushing.compareAndSet(false, true)) return;
        try {
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    boolean stampedPreference = false;
                    boolean retryPush = false;
                    try {
                        stampedPreference = PulseSync.stampOptOut();
                    } catch (Throwable t) {
                        Log.d(TAG, "opt-out stamp crashed: " + t);
                    } finally {
                        synchronized (LOCK) {
                            // Under the preference just written, not the one that was current when
                            // this was queued.
                            if (stampedPreference && optedOut()) {
                                identityDirty = false;
                            }
                            retryPush = !optedOut() && identityDirty;
                        }
                        // Released before the retry, otherwise the retried pushNow would fail its
                        // own compareAndSet.
                        pushing.set(false);
                        // Re-offer the push that was held back while this ran.
                        if (retryPush) {
                            synchronized (LOCK) {
                                pushNow();
                            }
                        }
                    }
                }
            });
        } catch (Throwable t) {
            pushing.set(false);
        }
    }

    private static void persist() {
        try {
            if (MusicService.localDataBase == null || usage == null) return;
            MusicService.localDataBase.putString(KEY_DELTA,
                    usage.isEmpty() ? "" : PulseStore.toJson(usage.asMap()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        maybePersistAndPush();
    }

    private static void maybePersistAndPush() {
        if (usage == null || usage.isEmpty()) return;

        long now = SystemClock.elapsedRealtime();
        boolean dueByTime = secondsSincePush >= PUSH_AFTER_SECONDS;
        boolean dueByAge = firstPendingAt > 0 && (now - firstPendingAt) >= PUSH_AFTER_MS;
        if (!dueByTime && !dueByAge) return;
        // A due push is postponed if the last push began less than a minute ago; the next tick or
        // event re-checks.
        if (now - lastPushAt < MIN_PUSH_GAP_MS) return;

        pushNow();
    }

    private static void pushNow() {
        if (usage == null) usage();
        if (optedOut()) {
            // Whatever was collected before the opt-out must not reach the chart.
            usage.clear();
            persistQuiet();

            // identityDirty stays set until the opt-out stamp has succeeded.
            if (identityDirty) stampOptOut();
            return;
        }
        // A dirty identity means a push is owed even when there is nothing to count, so it must
        // not be turned away at this gate.
        if (usage.isEmpty() && !identityDirty) return;
        // A push already in flight turns this one away; its finally block re-pushes if
        // identityDirty was set meanwhile.
        if (!pushing.compareAndSet(false, true)) return;

        // Deep-copied before clear so later collection cannot change what is being sent.
        final Map<String, Object> snapshot = PulseMerge.deepCopy(usage.asMap());
        usage.clear();
        identityDirty = false;
        secondsSincePush = 0;
        firstPendingAt = 0;
        // Set when the push starts, not when it lands, so a failing push still waits the minimum
        // gap.
        lastPushAt = SystemClock.elapsedRealtime();
        persistQuiet();

        // Pending was just cleared, so keep the snapshot on disk until the save resolves; usage()
        // merges it back if the process dies mid-save.
        putQuiet(KEY_INFLIGHT, snapshot.isEmpty() ? "" : PulseStore.toJson(snapshot));

        // Enqueue failures fall back inside the catch below; the delta is merged back into usage.
        try {
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    boolean ok = false;
                    boolean dirty = false;
                    try {
                        ok = PulseSync.push(snapshot);
                    } catch (Throwable t) {
                        Log.d(TAG, "push crashed: " + t);
                    } finally {
                        synchronized (LOCK) {
                            putQuiet(KEY_INFLIGHT, "");
                            dirty = identityDirty;
                            // On failure the snapshot is merged back into whatever was collected
                            // since; after an opt-out it is dropped.
                            if (!ok && !optedOut()) {
                                usage().load(PulseMerge.merge(snapshot, usage().asMap()));
                                firstPendingAt = SystemClock.elapsedRealtime();
                                identityDirty = true;
                                persistQuiet();
                            }
                        }
                        // Released outside LOCK and before the re-push, so the re-push can claim
                        // it.
                        pushing.set(false);

                        // An opt-out change or identity link arrived while this was in flight;
                        // push it separately.
                        if (dirty) synchronized (LOCK) { pushNow(); }
                    }
                }
            });
        } catch (Throwable t) {
            pushing.set(false);
            putQuiet(KEY_INFLIGHT, "");
            // Runs on the caller's thread, which already holds LOCK since pushNow is only called
            // under it.
            usage().load(PulseMerge.merge(snapshot, usage().asMap()));
            // Owed too: the task that would have run it was never accepted.
            identityDirty = true;
            persistQuiet();
        }
    }

    /** Writes one key without persisting the whole delta. */
    private static void putQuiet(String key, String value) {
        try {
            if (MusicService.localDataBase != null) {
                MusicService.localDataBase.putString(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the pending delta to disk on the calling thread, under {@link #LOCK} so it cannot
     * interleave with a {@link #pushNow} snapshot.
     */
    public static void persistForExit() {
        synchronized (LOCK) {
            // Does not push; it only saves, so quitting costs no network call.
            persistQuiet();
        }
    }

    private static void persistQuiet() {
        try {
            if (MusicService.localDataBase != null && usage != null) {
                MusicService.localDataBase.putString(KEY_DELTA,
                        usage.isEmpty() ? "" : PulseStore.toJson(usage.asMap()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static List<String> splitTags(String tags) {
        List<String> out = new ArrayList<>();
        if (tags == null) return out;
        // Empty or blank entries are skipped, so "rock, ,pop," yields [rock, pop].
        for (String raw : tags.split(",")) {
            String t = raw.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }
}
