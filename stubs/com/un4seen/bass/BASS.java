/*
 * Stand-in for the BASS audio library (com.un4seen.bass.BASS), whose native engine is not to be
 * had here. It plays no sound: it keeps per-handle state so the player runs as it would. A file
 * stream lasts fileSize / 16000 seconds (a 128 kbps file), a URL stream never ends; a playing
 * channel's position moves with wall time, its end sync fires from a timer, and a decode channel
 * hands out a 440 Hz tone shifted by its tempo pitch. Only the members the app calls are here.
 */
package com.un4seen.bass;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class BASS {

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_PAUSED = 3;
    public static final int BASS_ATTRIB_FREQ = 1;
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_CONFIG_FLOATDSP = 9;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_SAMPLE_FLOAT = 0x100;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_FX_DX8_PARAMEQ = 7;
    public static final int BASS_FX_DX8_REVERB = 8;
    public static final int BASS_DATA_FLOAT = 0x40000000;
    public static final int BASS_ERROR_ENDED = 45;

    // Error codes this stand-in reports besides ERROR_ENDED.
    private static final int ERROR_FILEOPEN = 2, ERROR_HANDLE = 5, ERROR_POSITION = 7, ERROR_INIT = 8,
            ERROR_ALREADY = 14, ERROR_ILLPARAM = 20, ERROR_NOPLAY = 24, ERROR_DECODE = 38;

    private static final int FREQ = 44100, CHANS = 2;
    private static final double FILE_BYTES_PER_SECOND = 16000;

    public static class BASS_INFO {
        public int flags, hwsize, hwfree, freesam, free3d, minrate, maxrate, eax, minbuf, dsver, latency,
                initflags, speakers, freq;
    }

    public static class BASS_CHANNELINFO {
        public int freq, chans;
    }

    public static class FloatValue {
        public float value;
    }

    public static class BASS_DX8_PARAMEQ {
        public float fCenter, fBandwidth, fGain;
    }

    public static class BASS_DX8_REVERB {
        public float fReverbMix;
    }

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    static final class Channel {
        final String source;
        final int flags;
        final long length; // bytes; -1 for an endless URL stream
        Channel freedWith;
        int state = BASS_ACTIVE_STOPPED;
        long pos, since;
        boolean endSynced;
        final Map<Integer, Float> attribs = new HashMap<>();
        final Map<Integer, float[]> slides = new HashMap<>(); // from, to, start ms, length ms
        final Map<Integer, Object> tags = new HashMap<>();
        final Map<Integer, Object[]> syncs = new HashMap<>(); // type, proc, user

        Channel(String source, int flags, long length) {
            this.source = source;
            this.flags = flags;
            this.length = length;
        }

        int frame() {
            return BASS.frame(flags);
        }

        long position(long now) {
            // Advances 44100 frames per wall-clock second, whatever BASS_ATTRIB_FREQ or tempo say,
            // unlike BASS: one second of 16-bit stereo moves 176400 bytes.
            long p = state == BASS_ACTIVE_PLAYING ? pos + (now - since) * FREQ / 1000 * frame() : pos;
            return length >= 0 ? Math.min(p, length) : p;
        }

        float attrib(int attrib, long now) {
            float[] s = slides.get(attrib);
            if (s != null) {
                float done = s[3] <= 0 ? 1 : Math.min(1, (now - s[2]) / s[3]);
                if (done >= 1) {
                    slides.remove(attrib);
                    attribs.put(attrib, s[1]);
                }
                return s[0] + (s[1] - s[0]) * done;
            }
            Float v = attribs.get(attrib);
            return v != null ? v : attrib == BASS_ATTRIB_FREQ ? FREQ : attrib == BASS_ATTRIB_VOL ? 1 : 0;
        }
    }

    private static final Map<Integer, Channel> channels = new HashMap<>();
    private static final Map<Integer, Object[]> effects = new HashMap<>(); // channel, parameters
    private static final Map<Integer, Integer> config = new HashMap<>();
    private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> 0);
    private static int nextHandle = 0x10000;
    private static BASS_INFO device;
    private static Timer syncTimer;

    static int frame(int flags) {
        return CHANS * ((flags & BASS_SAMPLE_FLOAT) != 0 ? 4 : 2);
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }

    static boolean ok(boolean result, int errorCode) {
        error.set(result ? 0 : errorCode);
        return result;
    }

    static synchronized Channel channel(int handle) {
        Channel c = channels.get(handle);
        error.set(c == null ? ERROR_HANDLE : 0);
        return c;
    }

    static synchronized int addChannel(Channel c) {
        channels.put(++nextHandle, c);
        return nextHandle;
    }

    /** Test seam: the file or URL a stream handle was made from, or null. */
    public static synchronized String sourceOf(int handle) {
        Channel c = channels.get(handle);
        return c != null ? c.source : null;
    }

    /** Test seam: the tags BASS_ChannelGetTags gives for a handle (the stand-in reads no stream). */
    public static synchronized void setTags(int handle, int tags, Object value) {
        channels.get(handle).tags.put(tags, value);
    }

    /** Test seam: the parameters last set on each effect of a type on a channel (null if none), oldest effect first. */
    public static synchronized List<Object> effectsOf(int handle, int type) {
        List<Object> params = new ArrayList<>();
        for (Object[] e : new TreeMap<>(effects).values()) {
            if (e[0] == channels.get(handle) && (Integer) e[2] == type) {
                params.add(e[1]);
            }
        }
        return params;
    }

    /**
     * device is ignored and any freq is accepted, where BASS fails a bad device; BASS_INFO gets
     * only freq, initflags, speakers, minrate and maxrate.
     */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (BASS.device != null) {
            return ok(false, ERROR_ALREADY);
        }
        BASS.device = new BASS_INFO();
        BASS.device.freq = freq;
        BASS.device.initflags = flags;
        BASS.device.speakers = CHANS;
        BASS.device.minrate = 8000;
        BASS.device.maxrate = 192000;
        return ok(true, 0);
    }

    public static synchronized boolean BASS_Free() {
        boolean wasInit = device != null;
        device = null;
        channels.clear();
        effects.clear();
        return ok(wasInit, ERROR_INIT);
    }

    public static synchronized boolean BASS_SetDevice(int device) {
        return ok(BASS.device != null, ERROR_INIT);
    }

    public static synchronized boolean BASS_GetInfo(BASS_INFO info) {
        if (device == null) {
            return ok(false, ERROR_INIT);
        }
        copyFields(device, info);
        return ok(true, 0);
    }

    /**
     * Stores any option; BASS fails an unknown option with BASS_ERROR_ILLTYPE.
     */
    public static synchronized boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return ok(true, 0);
    }

    public static synchronized int BASS_GetConfig(int option) {
        Integer v = config.get(option);
        ok(true, 0);
        // Unset options read 0, not their BASS defaults; unknown ones give 0 where BASS gives -1.
        return v != null ? v : 0;
    }

    public static int BASS_PluginLoad(String file, int flags) {
        ok(false, ERROR_FILEOPEN); // there are no native plugins to load
        return 0;
    }

    public static int BASS_ErrorGetCode() {
        return error.get();
    }

    public static boolean BASS_SetVolume(float volume) {
        return ok(volume >= 0 && volume <= 1, ERROR_ILLPARAM);
    }

    /**
     * Any non-empty file opens, whatever its content; a 160000-byte file, 16-bit stereo, becomes
     * 10 s, 441000 frames and 1764000 bytes.
     */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        File f = file != null ? new File(file) : null;
        long size = f != null && f.isFile() ? f.length() - offset : 0;
        if (length > 0) {
            size = Math.min(size, length);
        }
        if (size <= 0) {
            ok(false, ERROR_FILEOPEN);
            return 0;
        }
        long frames = (long) (size / FILE_BYTES_PER_SECOND * FREQ);
        int handle = addChannel(new Channel(file, flags, frames * frame(flags)));
        ok(true, 0);
        return handle;
    }

    /**
     * Nothing is downloaded: offset, proc and user are ignored, so DOWNLOADPROC never runs.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        if (url == null || !url.matches("[A-Za-z][A-Za-z0-9+.-]*://.+")) {
            ok(false, ERROR_FILEOPEN);
            return 0;
        }
        int handle = addChannel(new Channel(url, flags, -1));
        ok(true, 0);
        return handle;
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        Channel c = channels.remove(handle);
        if (c == null) {
            return ok(false, ERROR_HANDLE);
        }
        channels.values().removeIf(other -> other.freedWith == c);
        effects.values().removeIf(fx -> fx[0] == c);
        return ok(true, 0);
    }

    /**
     * Frees any stream, where BASS_MusicFree in BASS takes only MOD music handles.
     */
    public static boolean BASS_MusicFree(int handle) {
        return BASS_StreamFree(handle);
    }

    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = channel(handle);
        if (c == null || (c.flags & BASS_STREAM_DECODE) != 0) {
            return ok(false, c == null ? ERROR_HANDLE : ERROR_DECODE);
        }
        long now = now();
        c.pos = restart ? 0 : c.position(now);
        c.since = now;
        c.endSynced = false;
        c.state = BASS_ACTIVE_PLAYING;
        startSyncTimer();
        return true;
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Channel c = channel(handle);
        if (c == null || c.state != BASS_ACTIVE_PLAYING) {
            return ok(false, c == null ? ERROR_HANDLE : ERROR_NOPLAY);
        }
        c.pos = c.position(now());
        c.state = BASS_ACTIVE_PAUSED;
        return true;
    }

    public static synchronized boolean BASS_ChannelStop(int handle) {
        Channel c = channel(handle);
        if (c == null) {
            return false;
        }
        c.pos = c.position(now());
        c.state = BASS_ACTIVE_STOPPED;
        return true;
    }

    public static synchronized int BASS_ChannelIsActive(int handle) {
        Channel c = channel(handle);
        if (c == null) {
            return BASS_ACTIVE_STOPPED;
        }
        if ((c.flags & BASS_STREAM_DECODE) != 0) {
            return c.length >= 0 && c.pos >= c.length ? BASS_ACTIVE_STOPPED : BASS_ACTIVE_PLAYING;
        }
        if (c.state == BASS_ACTIVE_PLAYING && c.length >= 0 && c.position(now()) >= c.length) {
            return BASS_ACTIVE_STOPPED;
        }
        return c.state;
    }

    public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        if (channel(handle) == null) {
            return false;
        }
        // Every channel reports 44100 Hz stereo, not its file's own format as in BASS.
        info.freq = FREQ;
        info.chans = CHANS;
        return true;
    }

    public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Channel c = channel(handle);
        if (c == null) {
            return false;
        }
        c.slides.remove(attrib);
        c.attribs.put(attrib, value);
        return true;
    }

    public static synchronized boolean BASS_ChannelGetAttribute(int handle, int attrib, FloatValue value) {
        Channel c = channel(handle);
        if (c == null) {
            return false;
        }
        value.value = c.attrib(attrib, now());
        return true;
    }

    public static synchronized boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
        Channel c = channel(handle);
        if (c == null) {
            return false;
        }
        long now = now();
        c.slides.put(attrib, new float[]{c.attrib(attrib, now), value, now, time});
        return true;
    }

    public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
        Channel c = channel(handle);
        return c != null ? c.position(now()) : -1;
    }

    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel c = channel(handle);
        if (c == null) {
            return false;
        }
        if (pos < 0 || (c.length >= 0 && pos > c.length)) {
            return ok(false, ERROR_POSITION);
        }
        c.pos = pos - pos % c.frame();
        c.since = now();
        c.endSynced = false;
        return true;
    }

    public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel c = channel(handle);
        // Uses a fixed 44100 Hz: 176400 bytes of 16-bit stereo give 1.0 s; with BASS_SAMPLE_FLOAT
        // one second takes 352800 bytes.
        return c != null ? (double) pos / c.frame() / FREQ : -1;
    }

    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel c = channel(handle);
        return c != null ? (long) (pos * FREQ) * c.frame() : -1;
    }

    public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel c = channel(handle);
        if (c == null) {
            return 0;
        }
        // Flag bits above 24 are dropped, so BASS_SYNC_ONETIME and MIXTIME are not honoured; param
        // is ignored and only BASS_SYNC_END syncs ever fire.
        c.syncs.put(++nextHandle, new Object[]{type & 0xffffff, proc, user});
        return nextHandle;
    }

    /** Fills buffer with a 440 Hz tone shifted by the channel's tempo pitch (semitones). */
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        List<Runnable> ended = new ArrayList<>();
        int bytes;
        synchronized (BASS.class) {
            Channel c = channel(handle);
            if (c == null) {
                return -1;
            }
            boolean floats = (length & BASS_DATA_FLOAT) != 0 || (c.flags & BASS_SAMPLE_FLOAT) != 0;
            int sampleBytes = floats ? 4 : 2;
            long pos = c.position(now());
            long left = c.length >= 0 ? c.length - pos : Long.MAX_VALUE;
            if (left <= 0) {
                ok(false, BASS_ERROR_ENDED);
                return -1;
            }
            // The top four bits of length are dropped, so a BASS_DATA_FFT request gets tone
            // samples, not FFT values; a length of 4096 with BASS_DATA_FLOAT yields 512 frames,
            // which is 4096 bytes.
            int frames = (int) Math.min((length & 0x0fffffff) / (sampleBytes * CHANS), left / c.frame());
            // Effects and file content do not change the tone; a tempo pitch of 12 semitones gives
            // 880 Hz.
            double hz = 440 * Math.pow(2, c.attrib(BASS_FX.BASS_ATTRIB_TEMPO_PITCH, now()) / 12);
            long first = pos / c.frame();
            for (int i = 0; i < frames; i++) {
                float v = (float) (0.25 * Math.sin(2 * Math.PI * hz * (first + i) / FREQ));
                for (int ch = 0; ch < CHANS; ch++) {
                    int at = (i * CHANS + ch) * sampleBytes;
                    if (floats) {
                        buffer.putFloat(at, v);
                    } else {
                        buffer.putShort(at, (short) (v * Short.MAX_VALUE));
                    }
                }
            }
            bytes = frames * CHANS * sampleBytes;
            if ((c.flags & BASS_STREAM_DECODE) != 0) {
                c.pos = pos + (long) frames * c.frame();
                if (c.length >= 0 && c.pos >= c.length) {
                    collectEndSyncs(handle, c, ended);
                }
            }
            ok(true, 0);
        }
        for (Runnable r : ended) {
            r.run();
        }
        return bytes;
    }

    public static synchronized Object BASS_ChannelGetTags(int handle, int tags) {
        Channel c = channel(handle);
        return c != null ? c.tags.get(tags) : null;
    }

    /**
     * Accepts any type, and effects never alter GetData output; BASS fails an invalid type with
     * BASS_ERROR_ILLTYPE.
     */
    public static synchronized int BASS_ChannelSetFX(int handle, int type, int priority) {
        Channel c = channel(handle);
        if (c == null) {
            return 0;
        }
        effects.put(++nextHandle, new Object[]{c, null, type});
        return nextHandle;
    }

    public static synchronized boolean BASS_ChannelRemoveFX(int handle, int fx) {
        Object[] e = effects.get(fx);
        if (e == null || e[0] != channels.get(handle)) {
            return ok(false, ERROR_HANDLE);
        }
        effects.remove(fx);
        return ok(true, 0);
    }

    public static synchronized boolean BASS_FXSetParameters(int fx, Object params) {
        Object[] e = effects.get(fx);
        if (e == null) {
            return ok(false, ERROR_HANDLE);
        }
        try {
            // Copies the public fields of any object without checking type or ranges, where BASS
            // fails bad values with BASS_ERROR_ILLPARAM.
            e[1] = params.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            return ok(false, ERROR_ILLPARAM);
        }
        copyFields(params, e[1]);
        return ok(true, 0);
    }

    public static synchronized boolean BASS_FXGetParameters(int fx, Object params) {
        Object[] e = effects.get(fx);
        if (e == null) {
            return ok(false, ERROR_HANDLE);
        }
        // Before any SetParameters call, params stays untouched yet true is returned; BASS fills
        // in the current values.
        if (e[1] != null && e[1].getClass() == params.getClass()) {
            copyFields(e[1], params);
        }
        return ok(true, 0);
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field f : from.getClass().getFields()) {
                f.set(to, f.get(from));
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void collectEndSyncs(int handle, Channel c, List<Runnable> out) {
        if (c.endSynced) {
            return;
        }
        c.endSynced = true;
        for (Map.Entry<Integer, Object[]> s : c.syncs.entrySet()) {
            if ((Integer) s.getValue()[0] == BASS_SYNC_END) {
                final int sync = s.getKey();
                final Object[] v = s.getValue();
                out.add(() -> ((SYNCPROC) v[1]).SYNCPROC(sync, handle, 0, v[2]));
            }
        }
    }

    /** Every 50 ms, ends playing channels that reached their length and calls their end syncs. */
    private static synchronized void startSyncTimer() {
        if (syncTimer != null) {
            return;
        }
        // Ended channels stop, and their end syncs fire, up to about 50 ms late, from this daemon
        // timer thread.
        syncTimer = new Timer("BASS stand-in sync", true);
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                List<Runnable> ended = new ArrayList<>();
                synchronized (BASS.class) {
                    long now = now();
                    for (Map.Entry<Integer, Channel> e : channels.entrySet()) {
                        Channel c = e.getValue();
                        if (c.state == BASS_ACTIVE_PLAYING && c.length >= 0 && c.position(now) >= c.length) {
                            c.pos = c.length;
                            c.state = BASS_ACTIVE_STOPPED;
                            collectEndSyncs(e.getKey(), c, ended);
                        }
                    }
                }
                for (Runnable r : ended) {
                    try {
                        r.run();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, 50, 50);
    }
}
