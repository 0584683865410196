package managers.UI;

/**
 * Pure transform that resolves the contextual chrome strings for one project
 * version. Carries no Android deps, so it is unit-testable.
 */
public class VersionedStrings
{
    private VersionedStrings() {}

    /** No-op when base is null. radioFlavor swaps playerName to headerRadio;
     *  otherwise the text stays. When the string holds no "528" yet, every "432"
     *  becomes "528" on the alt flavor with the none pitch mode, or with the love
     *  pitch mode; otherwise the text passes through verbatim. */
    public static String apply(String base, boolean radioFlavor, String playerName,
                               String headerRadio, boolean altFlavor, boolean isNoneMode,
                               boolean isLoveMode)
    {
        if (base == null) return null;
        String s;
        if (radioFlavor)
            s = base.replaceAll(playerName, headerRadio);
        else
            s = base;
        // Checked after the radio swap so a "528" brought in by headerRadio also blocks the 432
        // rewrite.
        boolean has528 = s.contains("528");
        // None mode rewrites only on the alt flavor; love mode is considered only when none mode
        // is off.
        if (isNoneMode)
        {
            if (altFlavor && !has528)
                s = s.replaceAll("432", "528");
        }
        else if (isLoveMode && !has528)
        {
            s = s.replaceAll("432", "528");
        }
        return s;
    }
}
