/*
 * Runs TuneStreamServer against an in-memory PcmSource and reads its output over real HTTP on the
 * loopback address. start takes a source and MIME type, regenerateFor builds the URL for a given
 * local address, and each test parses the response byte by byte. It expects a 44-byte WAV header
 * followed by the PCM unchanged, and, when the client asks for ICY metadata, title blocks spliced
 * in at fixed intervals. tearDown stops the server after every test so the next test starts fresh.
 */
package managers.cast.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The app's stream server over real HTTP on 127.0.0.1: WAV header, PCM bytes, ICY titles. */
public class TuneStreamServerTest {

    /** PCM from a byte array, in a given format. */
    static final class BytesSource implements PcmSource {
        /**
         * Served in order from pos; rate and channels are only reported and never change the
         * bytes.
         */
        private final byte[] pcm;
        private final int rate;
        private final int channels;
        private int pos;

        BytesSource(byte[] pcm, int rate, int channels) {
            this.pcm = pcm;
            this.rate = rate;
            this.channels = channels;
        }

        /**
         * Copies at most one buffer's worth per call and returns -1 once every byte has gone out,
         * which is what ends the HTTP body.
         */
        @Override public int read(byte[] buffer) {
            if (pos >= pcm.length) return -1;
            int n = Math.min(buffer.length, pcm.length - pos);
            System.arraycopy(pcm, pos, buffer, 0, n);
            pos += n;
            return n;
        }

        /**
         * Seeking, pitch and close do nothing, so the stream is exactly the array as given.
         */
        @Override public void seekMs(long positionMs) { }

        @Override public void setPitchSemitones(float semitones) { }

        @Override public void close() { }

        @Override public int sampleRate() { return rate; }

        @Override public int channels() { return channels; }
    }

    private final TuneStreamServer server = new TuneStreamServer();

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Deterministic, varied content, so the served body can be compared byte for byte with the
     * source.
     */
    private static byte[] pattern(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + i / 251);
        return b;
    }

    /**
     * Reads until the stream reports its end, which for a chunked response comes after the final
     * empty chunk.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void streamUrlServesWavHeaderThenThePcmChunked() throws Exception {
        byte[] pcm = pattern(100_000);
        String path = server.start(new BytesSource(pcm, 48000, 2), "audio/wav");
        String url = server.regenerateFor(InetAddress.getByName("127.0.0.1"));
        assertEquals("http://127.0.0.1:" + server.getPort() + path, url);

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("audio/wav", c.getContentType());
        assertEquals("chunked", c.getHeaderField("Transfer-Encoding"));
        assertEquals("Streaming", c.getHeaderField("transferMode.dlna.org"));
        byte[] body = readAll(c.getInputStream());

        // 100000 PCM bytes plus the header gives 100044; a missing or extra byte anywhere fails
        // here before the field checks.
        assertEquals(44 + pcm.length, body.length);
        ByteBuffer h = ByteBuffer.wrap(body, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(body, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVE", new String(body, 8, 4, StandardCharsets.US_ASCII));
        assertEquals("data", new String(body, 36, 4, StandardCharsets.US_ASCII));
        // Standard little-endian WAV offsets: channels at 22, sample rate at 24, byte rate at 28,
        // bits per sample at 34. The byte rate is 48000 × 2 channels × 2 bytes = 192000.
        assertEquals(2, h.getShort(22));
        assertEquals(48000, h.getInt(24));
        assertEquals(48000 * 2 * 2, h.getInt(28));
        assertEquals(16, h.getShort(34));
        assertArrayEquals(pcm, Arrays.copyOfRange(body, 44, body.length));

        // A path the server never issued must answer 404 rather than serve the current stream.
        HttpURLConnection missing = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getPort() + "/stream/0000.wav").openConnection();
        assertEquals(404, missing.getResponseCode());
    }

    @Test
    public void icyReaderGetsTheTitleAfterEveryMetaIntBytes() throws Exception {
        byte[] pcm = pattern(80_000);
        server.start(new BytesSource(pcm, 44100, 2), "audio/wav");
        server.setIcyTitle("Song (432Hz)");
        HttpURLConnection c = (HttpURLConnection) new URL(
                server.regenerateFor(InetAddress.getByName("127.0.0.1"))).openConnection();
        c.setRequestProperty("Icy-MetaData", "1");
        assertEquals("32768", c.getHeaderField("icy-metaint"));
        byte[] body = readAll(c.getInputStream());

        String text = "StreamTitle='Song (432Hz)';";
        // The text is 27 characters, so (27 + 15) / 16 = 2 blocks of 16 bytes, and the length byte
        // at offset 32768 must read 2.
        int blocks = (text.length() + 15) / 16;
        assertEquals(blocks, body[32768]);
        assertEquals(text, new String(body, 32769, text.length(), StandardCharsets.UTF_8));
        // The same title again is an empty block: one zero byte.
        int second = 32768 + 1 + blocks * 16 + 32768;
        assertEquals(0, body[second]);
        // Audio around the blocks is the WAV stream unchanged.
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // Cutting out the three metadata parts must leave 44 + 80000 = 80044 bytes. There are only
        // two metadata points, because 80044 lies between 65536 and 98304.
        audio.write(body, 0, 32768);
        audio.write(body, 32769 + blocks * 16, 32768);
        audio.write(body, second + 1, body.length - second - 1);
        byte[] a = audio.toByteArray();
        assertEquals(44 + pcm.length, a.length);
        assertTrue(new String(a, 0, 4, StandardCharsets.US_ASCII).equals("RIFF"));
        assertArrayEquals(pcm, Arrays.copyOfRange(a, 44, a.length));
    }
}
