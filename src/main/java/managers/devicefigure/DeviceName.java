package managers.devicefigure;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes sense of a name the system reported for a connected audio device:
 * cleans it, classifies what it is, and plans how to describe it to the art
 * API.
 *
 * <p>Pure Java: no {@code android.*}.
 */
public final class DeviceName {

    /** What kind of thing the device is - decides what to ask the API for. */
    public enum Category { EARBUDS, HEADPHONES, SPEAKER, CAR, GENERIC }

    /** Known brands. Word-boundary matched. */
    private static final String[] BRANDS = {
        "bang & olufsen", "ultimate ears", "audio-technica",
        "sony", "apple", "airpods", "beats", "samsung", "galaxy", "bose", "jbl",
        "soundcore", "anker", "jabra", "marshall", "sennheiser", "google", "pixel",
        "nothing", "xiaomi", "redmi", "huawei", "honor", "oneplus", "skullcandy",
        "beoplay", "harman", "tribit", "edifier", "philips", "panasonic", "technics",
        "realme", "oppo", "shure", "akg", "rizz", "sudio", "urbanears", "plantronics",
        "logitech", "razer", "steelseries", "hyperx", "corsair", "creative", "yamaha",
        "denon", "klipsch", "jlab", "raycon", "cmf"
    };

    /**
     * Model families whose name implies a brand the name itself doesn't carry
     * (a box named "WH-1000XM5 (LE)" is a Sony, "Galaxy Buds2" is a Samsung).
     */
    private static final String[][] FAMILY = {
        {"^(wh|wf|srs|mdr|ult|linkbuds)\\b", "sony"},
        {"^airpods\\b", "airpods"},
        {"^(powerbeats|studio buds)", "beats"},
        {"^galaxy buds", "galaxy"},
        {"^(qc|quietcomfort|soundlink|soundsport)\\b", "bose"},
        {"^(life|liberty|space|motion|sport x|aerofit)\\b", "soundcore"},
        {"^elite\\b", "jabra"},
        {"^(flip|charge|go|clip|xtreme|pulse|boombox|partybox|tune|live|reflect|endurance|wave|vibe|tour)\\b", "jbl"},
        {"^(emberton|stanmore|acton|woburn|major|minor|motif|middleton|willen)\\b", "marshall"},
        {"^(momentum|accentum)\\b", "sennheiser"},
        {"^pixel buds", "pixel"},
        {"^freebuds", "huawei"},
        {"^(megaboom|wonderboom)\\b", "ultimate ears"}
    };

    /** Names of car head units and hands-free systems. */
    private static final Pattern CAR = Pattern.compile(
        "\\b(car|carplay|android auto|sync|uconnect|mazda|toyota|honda|bmw|audi|mercedes|benz|vw|volkswagen|ford|kia|hyundai|nissan|tesla|skoda|seat|peugeot|renault|volvo|lexus|subaru|chevrolet|chevy|jeep|fiat|opel|citroen|mitsubishi)\\b");

    /**
     * Checked before EARBUDS so "airpods max" and Sony "wh" models are headphones even though
     * "pods" would match the earbuds pattern.
     */
    private static final Pattern HEADPHONES_FIRST =
        Pattern.compile("airpods max|\\bwh\\b|headphones?|over-ear|on-ear");
    /**
     * Order in categoryOf matters: "liberty" or "elite 75t" reach here before HEADPHONES, so a
     * name matching both counts as earbuds.
     */
    private static final Pattern EARBUDS = Pattern.compile(
        "buds|pods|\\bwf\\b|earbuds|earphones|\\btws\\b|liberty|elite \\d+t|\\bfree\\b|linkbuds|\\bear\\b|in-ear");
    private static final Pattern HEADPHONES = Pattern.compile(
        "\\bwh\\b|headphones?|\\bqc\\s?\\d|quietcomfort|\\bmax\\b|momentum|studio pro|\\bsolo\\b|life q|space one|major|over-ear|on-ear");
    /**
     * Several entries ("go", "flip", "echo") are loose; a name only reaches this check when no
     * car, earbud or headphone pattern matched.
     */
    private static final Pattern SPEAKER = Pattern.compile(
        "flip|charge|\\bgo\\b|clip|xtreme|pulse|boombox|partybox|soundlink|speaker|emberton|stanmore|acton|woburn|middleton|megaboom|wonderboom|\\bsrs\\b|motion|soundbar|homepod|echo|\\brsb\\b");

    /**
     * Compared against the whole trimmed name, so "car" is generic but "my bmw car" is not.
     */
    private static final String[] GENERIC_NAMES = {
        "bluetooth", "a2dp", "speaker", "headset", "headphones", "audio", "bt",
        "bt audio", "bt-audio", "carkit", "handsfree", "hands free", "stereo",
        "media", "music", "earbuds", "wireless", "my car", "car", "car audio",
        "car multimedia", "null"
    };

    /** Brands that are part of the model name itself, so query() doesn't prefix them. */
    static final String[] KEEP_IN_MODEL = {"airpods", "galaxy", "pixel"};

    /**
     * Output of clean(): never null, at most 80 characters, ASCII-only tokens.
     */
    public final String name;        // cleaned display name
    public final String brand;       // known brand, or null
    public final Category category;
    /** True when the name identifies an actual product worth a figure lookup. */
    public final boolean lookup;

    private DeviceName(String name, String brand, Category category, boolean lookup) {
        this.name = name;
        this.brand = brand;
        this.category = category;
        this.lookup = lookup;
    }

    /**
     * A null raw name gives an empty name, GENERIC category and lookup false.
     */
    public static DeviceName parse(String raw) {
        String cleaned = clean(raw);
        String low = cleaned.toLowerCase(Locale.ROOT);
        Category category = categoryOf(low);
        // Counts only ASCII letters and digits, so "B-T" has 2 and is rejected like a generic
        // name.
        int letters = compactLength(low);
        if (letters < 3 || isGeneric(low)) {
            return new DeviceName(cleaned, null, category, false);
        }
        // Family brand is only a fallback, so an explicit brand word in the name wins over the
        // family it looks like.
        String brand = brandOf(low);
        // A digit anywhere, two or more words, or a known model family.
        boolean wellFormed = low.matches(".*[a-z]*\\d.*") || low.split(" ").length >= 2 || familyBrand(low) != null;
        // Car units never trigger a lookup even when a brand and model number are present.
        return new DeviceName(cleaned, brand, category,
                brand != null && wellFormed && category != Category.CAR);
    }

    /**
     * Strips the noise the system wraps around a device name: control
     * characters, "connected to" and "LE-" prefixes, trailing hex tokens and
     * "(LE)"-style suffixes, an owner's "...'s " prefix, trailing "de/von/of ..."
     * phrases, trailing brackets and any token holding non-ASCII characters.
     * The result is capped at 80 characters.
     */
    static String clean(String raw) {
        // NFKC folds full-width and compatibility characters to ASCII first, so they survive the
        // non-ASCII token strip further down.
        String s = Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFKC);
        s = s.replaceAll("[\\x00-\\x1f]", "");
        // Anchored at the start, so only a leading "connected to " or "LE-" prefix is removed.
        s = s.replaceAll("(?i)^(?:connected to\\s+|le[-_ ]+)", "");
        // Removes a trailing hex tag such as "(3A4F)"; must run before the generic bracket strip
        // so the suffix rules below see the real tail.
        s = s.replaceAll("(?i)\\s*[(\\[][0-9a-f]{2,6}[)\\]]\\s*$", "");
        s = s.replaceAll("(?i)\\s*\\((?:connected|audio|le|stereo)\\)\\s*$", "");
        s = s.replace("\u2026", " ").replace("...", " ");       // ellipsis
        // Lazy and capped at 40 characters, so "Anna's AirPods Pro" becomes "AirPods Pro", while
        // an apostrophe deep in a long name is left alone.
        s = s.replaceAll("^.{1,40}?['\u2019]s\\s+", "");        // owner prefix "...'s "
        // Needs a word after the particle, so "Beats Studio Pro" is kept but "AirPods de Maria"
        // becomes "AirPods".
        s = s.replaceAll("(?i)\\s+(?:de|di|da|du|do|dos|das|del|della|des|von|van|vom|of|for)\\s+\\S.*$", "");
        s = s.replaceAll("\\s*\u05e9\u05dc\\s.*$", "");         // Hebrew "of ..." suffix
        // The closing bracket is optional, so a bracket cut off by truncation is also dropped.
        s = s.replaceAll("\\s*[(\\[][^)\\]]*[)\\]]?\\s*$", ""); // trailing bracket
        // Each affected token is replaced with a space; the collapse below then joins what
        // remains.
        s = s.replaceAll("\\S*[^\\x00-\\x7F\\s]\\S*", " ");     // tokens with non-ASCII characters
        s = s.replaceAll("_+", " ").replaceAll("\\s+", " ").trim();
        // Trimmed again after the cut, because the 80th character may be a space.
        return s.length() > 80 ? s.substring(0, 80).trim() : s;
    }

    static Category categoryOf(String low) {
        // Car wins over everything, so "Toyota Speaker" is CAR.
        if (CAR.matcher(low).find()) return Category.CAR;
        if (HEADPHONES_FIRST.matcher(low).find()) return Category.HEADPHONES;
        if (EARBUDS.matcher(low).find()) return Category.EARBUDS;
        if (HEADPHONES.matcher(low).find()) return Category.HEADPHONES;
        if (SPEAKER.matcher(low).find()) return Category.SPEAKER;
        return Category.GENERIC;
    }

    private static String brandOf(String low) {
        for (String brand : BRANDS) {
            // Letters-only boundaries: "sony" matches "sony-wh" and "sony5" but not "sonya". Brand
            // order matters: multi-word brands are listed first.
            Matcher m = Pattern.compile("(^|[^a-z])" + Pattern.quote(brand) + "([^a-z]|$)").matcher(low);
            if (m.find()) return brand;
        }
        return familyBrand(low);
    }

    /** Brand implied by a known model family, or null. */
    private static String familyBrand(String low) {
        for (String[] rule : FAMILY) {
            // A trailing \b is rewritten so a digit may follow directly: "qc45" and "elite25"
            // match, "qcx" does not.
            String re = rule[0].endsWith("\\b")
                    ? rule[0].substring(0, rule[0].length() - 2) + "(?:\\b|(?=\\d))"   // "elite" also "elite25"
                    : rule[0];
            // All family rules are anchored at the start, so the family has to lead the cleaned
            // name.
            if (Pattern.compile(re).matcher(low).find()) return rule[1];
        }
        return null;
    }

    private static boolean isGeneric(String low) {
        String t = low.trim();
        for (String generic : GENERIC_NAMES) if (t.equals(generic)) return true;
        return false;
    }

    private static int compactLength(String low) {
        return low.replaceAll("[^a-z0-9]", "").length();
    }

    /**
     * These brands already appear in the model name ("AirPods Pro"), so query() must not prefix
     * them again.
     */
    static boolean keepsBrandInModel(String brand) {
        for (String word : KEEP_IN_MODEL) if (word.equals(brand)) return true;
        return false;
    }

    /**
     * The text to send to the API: the brand made non-optional, and
     * a category word when the name lacks one.
     */
    public String query() {
        // Hyphens become spaces, so "WH-1000XM5" is sent as "WH 1000XM5".
        String base = name.replace('-', ' ').replaceAll("\\s+", " ").trim();
        String low = base.toLowerCase(Locale.ROOT);
        // Substring test: brand "sony" is not prefixed to "sony wh 1000xm5", but neither to a name
        // that merely contains those letters.
        if (brand != null && !keepsBrandInModel(brand) && !low.contains(brand)) {
            base = Character.toUpperCase(brand.charAt(0)) + brand.substring(1) + " " + base;
        }
        String hint = category == Category.EARBUDS ? "earbuds"
                : category == Category.HEADPHONES ? "headphones"
                : category == Category.SPEAKER ? "speaker" : null;
        // "Galaxy Buds2" gets no hint added; "Sony WF 1000XM4" becomes "Sony WF 1000XM4 earbuds".
        if (hint != null && !base.toLowerCase(Locale.ROOT).contains(hint)) base = base + " " + hint;
        return base;
    }

    /** Key for matching the same gear across sessions (no model parsing happens here). */
    public String key() {
        // Any run of punctuation becomes a single space, so "WH-1000XM5" and "wh 1000xm5" share
        // one key.
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }
}
