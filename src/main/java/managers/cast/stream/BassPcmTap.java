/*
 * Decodes a local file or URL with BASS into float samples, runs them through a BASS_FX tempo
 * stream so the pitch can be shifted, and hands them out as 16-bit PCM through the PcmSource
 * interface. The constructor builds the tempo stream and takes ownership of it. read, seekMs,
 * setPitchSemitones and close all act on that one handle under a shared lock, and close zeroes the
 * handle so later reads report the end. A static helper works out the starting pitch from the
 * selected song's stored base frequency and the global pitch settings.
 */
package managers.cast.stream;

import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSALAC;
import com.un4seen.bass.BASS_FX;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import managers.audioFx.AudioEngineConfig;

import objects.Constants;

public class BassPcmTap implements PcmSource
{
    private static final String TAG = BassPcmTap.class.getName();

    /**
     * Guards tempoChannel so a close on one thread cannot free the stream while another thread is
     * decoding from it or seeking it.
     */
    private final Object lock = new Object();

    /**
     * Zero means closed: read returns -1, and seeks and pitch changes do nothing.
     */
    private int tempoChannel;

    private final int sampleRate;
    private final int channels;

    private static final int FLOAT_BUFFER_BYTES = 65536;
    /**
     * Reused on every read without reallocation; its 65536-byte size caps one decode at 16384
     * float samples.
     */
    private final ByteBuffer floatBuffer;
    private final float[] floatScratch;

    /**
     * When the decoder returns no data but the channel is still active, read retries every 50 ms
     * for up to 3 seconds before returning 0.
     */
    private static final long STALL_RETRY_WINDOW_MS = 3000L;
    private static final long STALL_RETRY_SLEEP_MS = 50L;

    public BassPcmTap(String URLOrFilename, float initialPitchSemitones)
    {
        int handle = 0;
        int tempoStream = 0;

        // Any string containing "://" goes to the URL path; null and everything else go to the
        // file path.
        boolean isUrl = (URLOrFilename != null && URLOrFilename.contains("://"));
        if (isUrl)
        {
            handle = BASS.BASS_StreamCreateURL(URLOrFilename, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_FLOAT, null, 0);
        }
        else
        {
            handle = BASS.BASS_StreamCreateFile(URLOrFilename, 0, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_FLOAT);
            if (handle == 0)
            {
                /* fall back to the BASS_ALAC decoder for local files */
                try { handle = BASSALAC.BASS_ALAC_StreamCreateFile(URLOrFilename, 0, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_FLOAT); }
                catch (Throwable alEx) { alEx.printStackTrace(); }
            }
        }
        // If both file decoders fail, handle is still 0 here, and the BASS error code is read
        // before any other BASS call can overwrite it.
        if (handle == 0)
        {
            throw new IllegalStateException("BASS source create failed, error " + BASS.BASS_ErrorGetCode());
        }

        try
        {
            // With BASS_FX_FREESOURCE, freeing the tempo stream also frees the source, so the
            // finally block must free only one of the two handles.
            tempoStream = BASS_FX.BASS_FX_TempoCreate(handle, BASS_FX.BASS_FX_FREESOURCE | BASS.BASS_STREAM_DECODE);
            if (tempoStream == 0)
            {
                throw new IllegalStateException("BASS_FX_TempoCreate failed, error " + BASS.BASS_ErrorGetCode());
            }
            handle = 0; /* the tempo stream now frees the source */

            // Pitch is set before the reader is published, so the first decoded samples already
            // carry it; no lock is needed because no other thread can see tempoStream yet.
            applyPitch(tempoStream, initialPitchSemitones);

            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            // Falls back to 44100 Hz stereo when channel info cannot be read or reports zero; the
            // values then stay fixed for the life of the reader.
            int sr = 44100;
            int ch = 2;
            try
            {
                if (BASS.BASS_ChannelGetInfo(tempoStream, info) && info.freq > 0 && info.chans > 0)
                {
                    sr = info.freq;
                    ch = info.chans;
                }
            }
            catch (Exception en) { en.printStackTrace(); }
            sampleRate = sr;
            channels = ch;

            floatBuffer = ByteBuffer.allocateDirect(FLOAT_BUFFER_BYTES).order(ByteOrder.nativeOrder());
            floatScratch = new float[FLOAT_BUFFER_BYTES / Float.BYTES];

            synchronized (lock)
            {
                tempoChannel = tempoStream;
                tempoStream = 0; /* ownership now held by this reader */
            }
        }
        finally
        {
            /* if anything threw before ownership transfer, free the tempo stream,
             * or the source stream when no tempo stream was created. */
            try
            {
                if (tempoStream != 0)
                {
                    BASS.BASS_StreamFree(tempoStream);
                }
                else if (handle != 0)
                {
                    BASS.BASS_StreamFree(handle);
                }
            }
            catch (Exception enf) { enf.printStackTrace(); }
        }
    }

    /**
     * A non-blank per-song "base_hz_<id>" entry in the local database supplies the base frequency,
     * otherwise Constants.customBaseHz; the other inputs come from global Constants, separate love
     * pitch is always false, and AudioEngineConfig does the calculation.
     */
    public static float currentPitchSemitones(boolean override)
    {
        boolean hasSongBaseHz = hasSelectedSongBaseHz();
        float baseHz = hasSongBaseHz ? resolveSelectedSongBaseHz() : Constants.customBaseHz;
        boolean separateLovePitch = false;
        return AudioEngineConfig.resolvePitchSemitones(
        override,
        Constants.useCustomPitch,
        hasSongBaseHz,
        baseHz,
        Constants.customTargetHz,
        Constants.whichPitch,
        separateLovePitch,
        Constants.SWITCH_PITCH.NONE.getValue(),
        Constants.SWITCH_PITCH.PURE.getValue(),
        Constants.SWITCH_PITCH.LOVE.getValue(),
        Constants.pitch432Change,
        Constants.pitch528Change);
    }

    @Override
    public void setPitchSemitones(float semitones)
    {
        synchronized (lock)
        {
            if (tempoChannel != 0)
            {
                applyPitch(tempoChannel, semitones);
            }
        }
    }

    /**
     * Sets the shift in semitones and turns on the quick algorithm only when the stored
     * "supported_device" flag is true; failures are logged and ignored.
     */
    private static void applyPitch(int tempoChannel, float semitones)
    {
        try
        {
            BASS.BASS_ChannelSetAttribute(tempoChannel, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, semitones);
            boolean isSupported = false;
            try { isSupported = MusicService.localDataBase != null && MusicService.localDataBase.getBoolean("supported_device"); }catch (Exception ex){ex.printStackTrace();}
            BASS.BASS_ChannelSetAttribute(tempoChannel, BASS_FX.BASS_ATTRIB_TEMPO_OPTION_USE_QUICKALGO, isSupported ? 1f : 0f);
        }
        catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Keeps customBaseHz when no song is selected, the database is missing, nothing is stored, or
     * the stored text does not parse as a float.
     */
    private static float resolveSelectedSongBaseHz()
    {
        float baseHz = Constants.customBaseHz;
        try
        {
            if (Constants.selectedSongToPlay != null && MusicService.localDataBase != null)
            {
                String storedHz = MusicService.localDataBase.getString("base_hz_" + Constants.selectedSongToPlay.getId());
                if (storedHz != null && !storedHz.isEmpty())
                {
                    baseHz = Float.parseFloat(storedHz);
                }
            }
        } catch (Exception ex){ ex.printStackTrace(); }
        return baseHz;
    }

    /**
     * Trims before the emptiness test, so an all-whitespace entry counts as absent and is never
     * handed to the parser.
     */
    private static boolean hasSelectedSongBaseHz()
    {
        try
        {
            if (Constants.selectedSongToPlay != null && MusicService.localDataBase != null)
            {
                String storedHz = MusicService.localDataBase.getString("base_hz_" + Constants.selectedSongToPlay.getId());
                return storedHz != null && !storedHz.trim().isEmpty();
            }
        } catch (Exception ex){ ex.printStackTrace(); }
        return false;
    }

    @Override
    public int read(byte[] buffer)
    {
        long stallDeadline = 0L;
        try
        {
            // Each 2-byte output sample needs one 4-byte float, so the float request is twice the
            // output size: a 4096-byte buffer asks for 8192 float bytes. After the cap, one call
            // yields at most 32768 output bytes.
            int want = buffer.length / 2 * 4;
            int byteLen = Math.min(FLOAT_BUFFER_BYTES, want);
            // With room for less than one whole 16-bit sample, 0 is returned without touching the
            // channel.
            if (byteLen < 4)
            {
                return 0;
            }

            while (true)
            {
                synchronized (lock)
                {
                    if (tempoChannel == 0)
                    {
                        return -1;
                    }
                    ((Buffer) floatBuffer).clear();
                    int got = BASS.BASS_ChannelGetData(tempoChannel, floatBuffer, byteLen | BASS.BASS_DATA_FLOAT);
                    // A negative count is either an error or the end of the stream; only errors
                    // are logged, and both return -1.
                    if (got < 0)
                    {
                        int error = BASS.BASS_ErrorGetCode();
                        if (error != BASS.BASS_ERROR_ENDED)
                        {
                            Log.d(TAG, "tap GetData error " + error);
                        }
                        return -1;
                    }
                    if (got > 0)
                    {
                        // The byte count becomes a float count, the buffer is rewound and copied
                        // into the scratch array, and the conversion result is passed straight
                        // back.
                        int samples = got / Float.BYTES;
                        ((Buffer) floatBuffer).position(0);
                        floatBuffer.asFloatBuffer().get(floatScratch, 0, samples);
                        return WavStreamer.floatTo16BitLe(floatScratch, samples, buffer, 0);
                    }
                    // No data from an inactive channel means decoding has stopped, so the source
                    // ends instead of retrying.
                    if (BASS.BASS_ChannelIsActive(tempoChannel) == 0)
                    {
                        return -1;
                    }
                }

                // The deadline starts at the first empty read, so empty reads from t=0 retry until
                // t reaches 3000 ms. The sleep runs outside the lock so seeks, pitch changes and
                // close are not blocked.
                long now = System.currentTimeMillis();
                if (stallDeadline == 0L)
                    stallDeadline = now + STALL_RETRY_WINDOW_MS;
                else if (now >= stallDeadline)
                    return 0;

                Thread.sleep(STALL_RETRY_SLEEP_MS);
            }
        } catch (Exception ex){ ex.printStackTrace(); }
        // Reached only through an exception, including an interrupt during the sleep.
        return -1;
    }

    @Override
    public void seekMs(long positionMs)
    {
        try
        {
            synchronized (lock)
            {
                if (tempoChannel == 0)
                {
                    return;
                }
                // Milliseconds become seconds, then bytes; a negative result means the conversion
                // failed, and the position is left unchanged.
                long bytePos = BASS.BASS_ChannelSeconds2Bytes(tempoChannel, positionMs / 1000.0);
                if (bytePos >= 0)
                {
                    BASS.BASS_ChannelSetPosition(tempoChannel, bytePos, BASS.BASS_POS_BYTE);
                }
            }
        } catch (Exception ex){ ex.printStackTrace(); }
    }

    @Override
    public void close()
    {
        try
        {
            synchronized (lock)
            {
                // The field is zeroed before freeing, so no other method can use a freed handle,
                // and a second close finds 0 and does nothing.
                int handle = tempoChannel;
                tempoChannel = 0;
                if (handle != 0)
                {
                    BASS.BASS_StreamFree(handle);
                }
            }
        } catch (Exception ex){ ex.printStackTrace(); }
    }

    @Override
    public int sampleRate()
    {
        return sampleRate;
    }

    @Override
    public int channels()
    {
        return channels;
    }
}
