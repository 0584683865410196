/*
 * Builds a short technical line for a stream: codec, bitrate, sample rate and channels, joined by
 * a middle-dot separator. Values probed from the player win, and catalog fields fill in when a
 * probed value is missing. Every piece goes through append, which skips empty parts, so separators
 * appear only between real values. tags formats a comma-separated tag list the same way.
 */
package managers.tv;

import java.util.Locale;

public final class TvStreamInfo {

    public static final int CATALOG_UNKNOWN_KBPS = 64;

    private TvStreamInfo() {}

    /**
     * Stream type codes that codecName recognizes; any other value gives an empty name.
     */
    static final int CTYPE_STREAM_OGG = 65538;

    static final int CTYPE_STREAM_MP3 = 65541;

    static final int CTYPE_STREAM_FLAC_OGG = 67841;

    static final int CTYPE_STREAM_FLAC = 67840;

    static final int CTYPE_STREAM_AAC = 68352;

    static final int CTYPE_STREAM_MP4 = 68353;

    static final int CTYPE_STREAM_OPUS = 70144;

    /**
     * Both FLAC codes map to one name, and so do both AAC codes.
     */
    public static String codecName(int ctype) {
        switch (ctype) {
            case CTYPE_STREAM_OPUS: return "Opus";
            case CTYPE_STREAM_OGG: return "Vorbis";
            case CTYPE_STREAM_MP3: return "MP3";
            case CTYPE_STREAM_FLAC:
            case CTYPE_STREAM_FLAC_OGG: return "FLAC";
            case CTYPE_STREAM_AAC:
            case CTYPE_STREAM_MP4: return "AAC";
            default: return "";
        }
    }

    /**
     * Matching is case-insensitive after trimming. Any value starting with AAC maps to "AAC", OGG
     * maps to "Vorbis" and OPUS to "Opus". Other values up to 8 characters are shown in upper
     * case, and longer ones are dropped: "aac+" gives "AAC", "wma" gives "WMA".
     */
    public static String codecFromCatalog(String codecField) {
        if (codecField == null) return "";
        String c = codecField.trim().toUpperCase(Locale.US);
        if (c.isEmpty() || c.equals("UNKNOWN")) return "";
        if (c.startsWith("AAC")) return "AAC";
        if (c.equals("OGG")) return "Vorbis";
        if (c.equals("OPUS")) return "Opus";
        if (c.equals("MP3") || c.equals("FLAC") || c.equals("HLS")) return c;
        return c.length() <= 8 ? c : "";
    }

    // The catalog value of 64 kbps stands for an unknown bitrate
    public static int catalogBitrate(int bitrateField) {
        // Negative values also become 0.
        return bitrateField == CATALOG_UNKNOWN_KBPS ? 0 : Math.max(0, bitrateField);
    }

    /**
     * Looks for icy-br or ice-bitrate headers in any letter case, and the first value from 1 to
     * 2000 wins. "icy-br: 128,128" gives 128. A value with no leading digits makes parseInt fail
     * on "", and the scan moves on to the next header.
     */
    public static int bitrateFromHeaders(String[] metaData) {
        if (metaData == null) return 0;
        for (String h : metaData) {
            if (h == null) continue;
            String lc = h.trim().toLowerCase(Locale.US);
            if (!lc.startsWith("icy-br:") && !lc.startsWith("ice-bitrate:")) continue;
            String v = lc.substring(lc.indexOf(':') + 1).trim();
            // Only the leading digits are parsed
            int end = 0;
            while (end < v.length() && Character.isDigit(v.charAt(end))) end++;
            try {
                int kbps = Integer.parseInt(v.substring(0, end));
                if (kbps > 0 && kbps <= 2000) return kbps;
            } catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    /**
     * Whole kHz values drop the decimals, so 48000 gives "48 kHz"; 44100 gives "44.1 kHz" and
     * 22050 gives "22.05 kHz".
     */
    public static String sampleRate(int hz) {
        if (hz <= 0) return "";
        if (hz % 1000 == 0) return (hz / 1000) + " kHz";
        if (hz % 100 == 0) return String.format(Locale.US, "%.1f kHz", hz / 1000f);
        return String.format(Locale.US, "%.2f kHz", hz / 1000f);
    }

    /**
     * Zero, negative and unmatched small counts give ""; 3 gives "3 ch".
     */
    public static String channels(int count) {
        if (count == 1) return "Mono";
        if (count == 2) return "Stereo";
        if (count == 6) return "5.1";
        if (count > 2) return count + " ch";
        return "";
    }

    /**
     * A probed codec wins when non-empty, and a probed bitrate when above 0. With no probed codec
     * or bitrate, catalog "mp3" and 64 kbps, plus 44100 Hz and 2 channels, the line is "MP3 · 44.1
     * kHz · Stereo".
     */
    public static String line(String probedCodec, int probedKbps, int probedHz, int probedChannels,
                              String catalogCodec, int catalogKbps) {
        String codec = (probedCodec == null || probedCodec.isEmpty())
                ? codecFromCatalog(catalogCodec) : probedCodec;
        int kbps = probedKbps > 0 ? probedKbps : catalogBitrate(catalogKbps);
        StringBuilder sb = new StringBuilder();
        append(sb, codec);
        append(sb, kbps > 0 ? kbps + " kbps" : "");
        append(sb, sampleRate(probedHz));
        append(sb, channels(probedChannels));
        return sb.toString();
    }

    /**
     * Shows up to max non-empty tags, and blank parts do not count toward max: " jazz,,blues
     * ,soul" with max 2 gives "jazz · blues".
     */
    public static String tags(String rawTags, int max) {
        if (rawTags == null || max <= 0) return "";
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (String part : rawTags.split(",")) {
            String tag = part.trim();
            if (tag.isEmpty()) continue;
            append(sb, tag);
            if (++shown >= max) break;
        }
        return sb.toString();
    }

    /**
     * Skipping null and empty values keeps the output free of leading or doubled separators.
     */
    private static void append(StringBuilder sb, String value) {
        if (value == null || value.isEmpty()) return;
        if (sb.length() > 0) sb.append(" \u00b7 ");
        sb.append(value);
    }
}
