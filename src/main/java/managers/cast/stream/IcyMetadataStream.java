package managers.cast.stream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Interleaves ICY (Shoutcast) metadata into an audio stream: after every {@code metaInt} audio
 * bytes comes one length byte N and N*16 bytes of {@code StreamTitle='...';} padded with zeros.
 * An unchanged title is sent as a single zero byte. A 0 from the inner stream (no data yet) is
 * passed through.
 */
public class IcyMetadataStream extends InputStream {

    public interface TitleSource {
        String currentTitle();
    }

    private final InputStream in;
    private final int metaInt;
    private final TitleSource titles;
    private int audioLeft;
    private byte[] meta;
    private int metaPos;
    private String lastTitle;

    public IcyMetadataStream(InputStream in, int metaInt, TitleSource titles) {
        this.in = in;
        this.metaInt = metaInt;
        this.titles = titles;
        this.audioLeft = metaInt;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        while (true) {
            int n = read(one, 0, 1);
            if (n == 0) continue;
            return n < 0 ? -1 : (one[0] & 0xff);
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (meta != null) {
            int n = Math.min(len, meta.length - metaPos);
            System.arraycopy(meta, metaPos, buf, off, n);
            metaPos += n;
            if (metaPos == meta.length) {
                meta = null;
                audioLeft = metaInt;
            }
            return n;
        }
        int n = in.read(buf, off, Math.min(len, audioLeft));
        if (n > 0) {
            audioLeft -= n;
            if (audioLeft == 0) {
                meta = metadataBlock();
                metaPos = 0;
            }
        }
        return n;
    }

    private byte[] metadataBlock() {
        String title = null;
        try {
            title = titles != null ? titles.currentTitle() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (title == null || title.equals(lastTitle)) return new byte[1];
        lastTitle = title;
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        // The length byte counts 16-byte blocks, so the text is capped at 255 blocks.
        int blocks = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
        return block;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
