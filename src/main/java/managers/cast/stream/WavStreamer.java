package managers.cast.stream;

// Host-side streaming-WAV framing for the chunked PCM bridge served by
// TuneStreamServer. The number of audio bytes isn't known ahead of time, so
// the WAV RIFF/data chunk length fields are written as 0xFFFFFFFF — the
// renderer treats the data chunk as open-ended and plays until the HTTP
// stream ends.
public final class WavStreamer {

    // 44-byte canonical WAV header: RIFF chunk + fmt chunk + data chunk marker,
    // with both length fields sentinelled to 0xFFFFFFFF (open-ended).
    public static final int HEADER_SIZE = 44;

    private WavStreamer() {
    }

    // Build the streaming WAV header for {@code sampleRate} Hz, {@code channels},
    // {@code bitsPerSample}. Returns exactly {@link #HEADER_SIZE} bytes.
    public static byte[] streamingWavHeader(int sampleRate, int channels, int bitsPerSample) {
        // Integer division means non-multiples of 8 round down; for example, 24 bits gives 3
        // bytes.
        int bytesPerSample = bitsPerSample / 8;
        // For example, 44100 Hz × 2 channels × 2 bytes = 176400 bytes per second. The int
        // multiplication can overflow only for implausibly large rates.
        int byteRate = sampleRate * channels * bytesPerSample;
        // blockAlign is the frame size; for 16-bit stereo it is 4 bytes.
        int blockAlign = bytesPerSample * channels;
        byte[] buf = new byte[HEADER_SIZE];
        writeAscii(buf, 0, "RIFF");
        writeIntLe(buf, 4, 0xFFFFFFFF); // ChunkSize (open-ended)
        writeAscii(buf, 8, "WAVE");
        writeAscii(buf, 12, "fmt ");
        writeIntLe(buf, 16, 16); // Subchunk1Size for PCM
        writeShortLe(buf, 20, 1); // AudioFormat = PCM
        writeShortLe(buf, 22, channels);
        writeIntLe(buf, 24, sampleRate);
        writeIntLe(buf, 28, byteRate);
        writeShortLe(buf, 32, blockAlign);
        writeShortLe(buf, 34, bitsPerSample);
        writeAscii(buf, 36, "data");
        writeIntLe(buf, 40, 0xFFFFFFFF); // Subchunk2Size (open-ended data)
        return buf;
    }

    // Convenience default: 44.1 kHz, stereo, 16-bit.
    public static byte[] streamingWavHeader() {
        return streamingWavHeader(44100, 2, 16);
    }

    // Convert a block of float samples (interleaved, -1..1 range) to 16-bit
    // little-endian signed PCM. Values are clipped symmetrically to
    // -32767..32767 (not -32768).
    //
    // {@code sampleCount} is the number of SAMPLES, not pairs/frames — caller
    // is responsible for buffer alignment. {@code out} must be at least
    // {@code 2*sampleCount} bytes; {@code out[outOffset..outOffset+2*sampleCount)}
    // is written. Returns the number of bytes written.
    public static int floatTo16BitLe(float[] input, int sampleCount, byte[] out, int outOffset) {
        for (int i = 0; i < sampleCount; i++) {
            // -1.0 maps to -32767, and 0.5 maps to round(16383.5) = 16384. Out-of-range input is
            // clamped just below.
            int q = Math.round(input[i] * 32767.0f);
            if (q > 32767) {
                q = 32767;
            }
            if (q < -32767) {
                q = -32767;
            }
            int off = outOffset + i * 2;
            out[off] = (byte) (q & 0xFF);
            // The arithmetic shift keeps the sign, so -1 is written as FF FF.
            out[off + 1] = (byte) ((q >> 8) & 0xFF);
        }
        return sampleCount * 2;
    }

    // Convenience overload returning a freshly-allocated byte[] of exactly
    // {@code 2*sampleCount} bytes.
    public static byte[] floatTo16BitLe(float[] input, int sampleCount) {
        byte[] out = new byte[sampleCount * 2];
        floatTo16BitLe(input, sampleCount, out, 0);
        return out;
    }

    private static void writeAscii(byte[] buf, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            // Each char is truncated to its low byte, so only ASCII tags such as "RIFF" or "fmt "
            // are written correctly.
            buf[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void writeIntLe(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value & 0xFF);
        buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buf[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buf[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    private static void writeShortLe(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value & 0xFF);
        buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }
}
