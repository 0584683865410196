/*
 * Stand-in for the BASS_FX add-on (com.un4seen.bass.BASS_FX): its tempo stream wraps a decode
 * stream of the BASS stand-in into a channel of its own, whose pitch attribute is kept and read
 * back like any other. Only the members the app calls are here.
 */
package com.un4seen.bass;

public class BASS_FX {

    public static final int BASS_FX_FREESOURCE = 0x10000;
    public static final int BASS_ATTRIB_TEMPO_PITCH = 65537;
    public static final int BASS_ATTRIB_TEMPO_OPTION_USE_QUICKALGO = 65554;

    /** Needs a decode channel; with BASS_FX_FREESOURCE, freeing the tempo stream frees the source. */
    public static int BASS_FX_TempoCreate(int chan, int flags) {
        synchronized (BASS.class) {
            BASS.Channel src = BASS.channel(chan);
            if (src == null || (src.flags & BASS.BASS_STREAM_DECODE) == 0) {
                BASS.ok(false, src == null ? 5 : 38); // BASS_ERROR_HANDLE, BASS_ERROR_DECODE
                return 0;
            }
            BASS.Channel tempo = new BASS.Channel(src.source, (src.flags & BASS.BASS_SAMPLE_FLOAT) | flags, src.length);
            if ((flags & BASS_FX_FREESOURCE) != 0) {
                src.freedWith = tempo;
            }
            BASS.ok(true, 0);
            return BASS.addChannel(tempo);
        }
    }
}
