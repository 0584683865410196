package managers.cast.engine;

import java.util.Locale;

/** Titles shown on the renderer carry the tuning they play at, e.g. "Song (432Hz)". */
public final class CastTitles {

    private CastTitles() {
    }

    /**
     * The raw title with the target-frequency mark; unchanged when there is no target, when the
     * target is the song's own base (nothing retuned) or when the mark is already there.
     */
    public static String castTitle(String raw, double targetHz, double baseHz) {
        if (raw == null) return null;
        if (targetHz <= 0 || Math.abs(targetHz - baseHz) < 0.05) return raw;
        String mark = hzLabel(targetHz);
        if (raw.contains(mark)) return raw;
        return raw + " (" + mark + ")";
    }

    /** Whole values drop the decimal: 432 gives "432Hz", 432.5 gives "432.5Hz". */
    static String hzLabel(double hz) {
        double rounded = Math.round(hz * 10) / 10.0;
        return rounded == Math.rint(rounded)
                ? ((long) rounded) + "Hz"
                : String.format(Locale.US, "%.1fHz", rounded);
    }
}
