package managers.auto;

// Criterio puro del arte para Android Auto, sin referencias a android.* (testeable sin framework).
// Arte remoto utilizable: acepta http:// (forzado a https://) y https://; lo demás (no-web,
// vacío, token "null") se descarta.
public final class AutoArtRules {
    private AutoArtRules() {}
    /**
     * Returns null for null, empty, whitespace or the literal "null" (any case).
     */
    public static String usableRemoteArt(String icon) {
        if (icon == null) return null;
        String s = icon.trim();
        if (s.length() == 0 || s.equalsIgnoreCase("null")) return null;
        // Only the leading "http:" scheme is changed, not the rest of the string; an https URL is
        // returned unchanged.
        if (s.startsWith("http://")) return "https://" + s.substring("http://".length());
        if (s.startsWith("https://")) return s;
        return null;
    }
}
