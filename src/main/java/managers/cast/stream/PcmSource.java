package managers.cast.stream;

/** 16-bit little-endian interleaved PCM, pulled by the stream server. */
public interface PcmSource {

    /** Fills {@code buffer} from the start: bytes read (&gt; 0), 0 = nothing yet (stall), -1 = end. */
    int read(byte[] buffer);

    void seekMs(long positionMs);

    void setPitchSemitones(float semitones);

    void close();

    int sampleRate();

    int channels();
}
