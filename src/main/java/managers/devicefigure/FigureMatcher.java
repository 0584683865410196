/*
 * Turns image-search results into scored product-photo candidates for one device. parseBing pulls
 * title, image URL, page URL and pixel size out of each result card in the page HTML. score first
 * applies reject rules (https, host lists, accessory and non-product wording, missing brand, a
 * different family number, small size), then builds a number from model evidence plus host, shape,
 * format and search-mode adjustments. pick keeps candidates scoring at least ACCEPT, best first.
 * unrelatedSet separately judges whether the whole result list seems to be about some other
 * product.
 */
package managers.devicefigure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Scores image-search candidates against a detected device card — pure
 * string / JSON logic.
 */
public final class FigureMatcher {

    /** Minimum score to accept a candidate. */
    public static final int ACCEPT = 80;

    /**
     * Only static members are used, so instances are never needed.
     */
    private FigureMatcher() {}

    /** One image-search hit. */
    public static final class Candidate {
        public final String title, imageUrl, pageUrl;
        /**
         * Both stay 0 when the result card showed no size; score then skips every size-based
         * check.
         */
        public final int width, height;                 // 0 when unknown

        /**
         * Null strings become empty so the scoring code can call string methods without null
         * checks.
         */
        public Candidate(String title, String imageUrl, String pageUrl,
                         int width, int height) {
            this.title    = title    == null ? "" : title;
            this.imageUrl = imageUrl == null ? "" : imageUrl;
            this.pageUrl  = pageUrl  == null ? "" : pageUrl;
            this.width    = width;
            this.height   = height;
        }
    }

    /** A candidate plus why it scored what it did. */
    public static final class Scored {
        public final Candidate candidate;
        /**
         * Every reject path yields -1. Accepted scores are built up from base values of 75 (model
         * key) or 40 to 65 (token share), so a real score is never confused with a rejection at
         * the ACCEPT bar.
         */
        public final int score;                         // -1 = rejected
        /**
         * For a rejection this holds the rule that fired; otherwise it holds space-joined evidence
         * tags such as "model retailer transparent".
         */
        public final String reason;

        Scored(Candidate c, int s, String r) {
            candidate = c;
            score = s;
            reason = r;
        }
    }

    // ── vocabulary ───────────────────────────────────────────────────────

    private static final String FAMILY_WORDS =
            "(buds|pods|flip|charge|go|clip|xtreme|pulse|boombox|partybox|"
            + "tune|live|elite|life|liberty|space|emberton|stanmore|acton|"
            + "woburn|major|minor|momentum|soundlink|quietcomfort|studio|"
            + "solo|powerbeats|wh|wf|srs|xm|ear|freebuds|motion)";

    /**
     * Subtracted from the model-key base of 75 when a digit follows the key. That gives 63, which
     * still reaches 80 with a maker host (+15) and a side of 800 or more (+5): 63 + 15 + 5 = 83.
     */
    static final int GENERATION_PENALTY = 12;
    /**
     * Subtracted when a variant word follows the key, giving 35. No bonus combination can then
     * reach ACCEPT: 35 + 15 + 5 + 8 + 4 = 67.
     */
    static final int VARIANT_PENALTY    = 40;

    /**
     * Lazy match stops at the first "}" followed by a quote, so the JSON is taken from the first
     * m="…" attribute in a card.
     */
    private static final Pattern ITEM_JSON =
            Pattern.compile("\\bm=\"(\\{.*?\\})\"");
    /**
     * Matches a size such as "1200 × 800", with the × written literally, as the HTML entity or as
     * x. The first such pair in the card is used.
     */
    private static final Pattern ITEM_SIZE =
            Pattern.compile("(\\d{2,5})\\s*(?:&#215;|×|x)\\s*(\\d{2,5})");

    /**
     * Any of these words in the title rejects the candidate as an accessory, counterfeit or spare
     * part rather than the device itself.
     */
    private static final Pattern ACCESSORY = Pattern.compile(
            "\\b(cover|skin|sleeve|pouch|silicone|protector|ear ?tips|eartips|ear ?pads|"
            + "earpads|cushions?|replacement|repair|spare|parts?|cable|adapter|strap|"
            + "stand|holder|mount|hook|stickers?|decal|dummy|fake|replica|knock ?off|"
            + "clone|compatible|fits)\\b",
            Pattern.CASE_INSENSITIVE);

    // "Case" alone is an accessory unless it is "charging case" / "wireless case" / "magsafe case".
    private static final Pattern CASE_ALONE = Pattern.compile(
            "(?<!charging )(?<!wireless )(?<!magsafe )\\bcases?\\b",
            Pattern.CASE_INSENSITIVE);

    /** "for AirPods" / "for Galaxy" style accessory phrasing. */
    private static final Pattern FOR_PRODUCT = Pattern.compile(
            "\\bfor\\s+(?:apple\\s+|sony\\s+|samsung\\s+|bose\\s+|jbl\\s+)?"
            + "(airpods|galaxy|wh|wf|qc|quietcomfort|flip|charge|beats|buds)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Titles naming comparisons, teardowns or artwork are rejected before any model scoring.
     */
    private static final Pattern NOT_PRODUCT = Pattern.compile(
            "\\b(vs\\.?|versus|teardown|unboxing|wallpaper|logo|icon|meme|"
            + "drawing|clipart|vector|cartoon|template)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Not a reject rule: a match costs 25 points, which drops a plain model-key hit (75) below
     * ACCEPT unless bonuses make up the gap.
     */
    private static final Pattern REVIEWY = Pattern.compile(
            "\\b(review|reviews|best|top \\d+|deal|deals|sale|hands-on|tested|comparison|guide)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Captures a family word and the number written after it. In "jbl flip 5", group 1 is "flip"
     * and group 2 is "5"; score uses this to spot a different number for the same family in a
     * title.
     */
    private static final Pattern FAMILY_NUMBER =
            Pattern.compile(FAMILY_WORDS + "\\s*-?\\s*(\\d+)");

    // QC35 → QuietComfort 35; II/III/IV → numerals.
    private static final String[][] ALIASES = {
            {"\\bqc\\s?(\\d+)", "quietcomfort $1"},
            {"\\bii\\b", "2"}, {"\\biii\\b", "3"}, {"\\biv\\b", "4"},
    };

    /**
     * Matched as prefixes of the up to five compact characters following the model key in the
     * title, not as whole words.
     */
    private static final String[] VARIANTS = {
            "pro", "max", "mini", "plus", "lite", "ultra", "se"
    };

    /**
     * Substring-matched against the page and image hosts; a hit adds 15 points and takes priority
     * over the retailer bonus.
     */
    static final String[] MAKER_HOSTS = {
            "sony.", "apple.com", "samsung.com", "bose.", "jbl.com", "soundcore.com",
            "anker.com", "jabra.", "marshall.com", "sennheiser", "beatsbydre.com",
            "store.google.com", "nothing.tech", "mi.com", "huawei.com", "oneplus.com",
            "skullcandy.com", "audio-technica", "bang-olufsen.com", "ultimateears.com",
            "harmanaudio.com", "tribit.com", "edifier.com"
    };

    /**
     * Checked only when no maker host matched; a hit adds 8 points.
     */
    static final String[] RETAIL_HOSTS = {
            "bhphotovideo.com", "bestbuy.", "bbystatic.com", "amazon.", "media-amazon.com",
            "currys.", "crutchfield.com", "walmart.", "target.", "argos.", "johnlewis.",
            "mediamarkt.", "coolblue.", "jbhifi.", "harveynorman.", "verizon.com",
            "att.com", "costco.", "bol.com", "otto.de", "fnac.", "boulanger.",
            "darty.", "elkjop", "komplett", "adorama.com"
    };

    // Hosts whose images are rejected outright.
    static final String[] BAD_HOSTS = {
            "pinterest.", "pinimg.com", "youtube.", "ytimg.com", "reddit.", "redd.it",
            "aliexpress.", "alicdn.com", "temu.", "wish.", "ebay.", "ebayimg.com",
            "etsy.", "facebook.", "fbcdn", "instagram.", "tiktok.", "wallpaper",
            "clipart", "vecteezy", "shutterstock", "dreamstime", "alamy", "istock",
            "gettyimages", "freepik"
    };


    /**
     * Peel the candidate list out of Bing HTML. Each result's metadata JSON
     * sits in a {@code m="…"} attribute of an {@code iusc} anchor.
     */
    public static List<Candidate> parseBing(String html) {
        // Returns an empty list, not null, for null input, so callers can iterate directly.
        List<Candidate> out = new ArrayList<>();
        if (html == null) {
            return out;
        }
        // The piece before the first marker is page header, hence the loop starting at index 1.
        // The loop also stops once 60 candidates are collected.
        String[] parts = html.split("class=\"iusc\"");
        for (int i = 1; i < parts.length && out.size() < 60; i++) {
            String part = parts[i];
            Matcher jm = ITEM_JSON.matcher(part);
            if (!jm.find()) {
                continue;
            }
            try {
                // The attribute value is HTML-escaped, so it is unescaped before JSON parsing; the
                // title is unescaped a second time since it may carry entities of its own.
                JSONObject j = new JSONObject(unescape(jm.group(1)));
                int w = 0, h = 0;
                Matcher sm = ITEM_SIZE.matcher(part);
                if (sm.find()) {
                    w = Integer.parseInt(sm.group(1));
                    h = Integer.parseInt(sm.group(2));
                }
                out.add(new Candidate(unescape(j.optString("t", "")),
                        j.optString("murl", ""), j.optString("purl", ""), w, h));
            } catch (Exception skip) {
                // one malformed card never poisons the page
            }
        }
        return out;
    }

    /**
     * "&amp;" is replaced last so that text such as "&amp;quot;" ends as "&quot;" rather than
     * being decoded twice into a quote mark.
     */
    static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&#215;", "×")
                .replace("&amp;", "&");
    }

    // ── scoring ──────────────────────────────────────────────────────────

    /** Score one candidate against the card. {@code -1} means rejected. */
    public static Scored score(DeviceName device, Candidate candidate,
                               boolean transparentSearch) {
        String title = candidate.title;
        String titleLow = title.toLowerCase(Locale.ROOT);
        // "+" means plus ("Pixel 7+" is the Pixel 7 Plus), not a separator token.
        String titleCompact = compact(title.replace("+", " plus "));
        // Scheme and host are stripped so that domain words cannot count as model evidence; only
        // the path and query remain.
        String pageCompact = compact(candidate.pageUrl.replaceFirst("^https?://[^/]+", ""));
        // Both hosts are joined with a space, so a host-list entry matches if it appears in either
        // URL's host.
        String hosts = host(candidate.pageUrl) + " " + host(candidate.imageUrl);

        // Checks run cheapest and most decisive first, and each returns immediately, so only the
        // first failing rule shows in the reason.
        if (!candidate.imageUrl.startsWith("https://")) {
            return reject(candidate, "not https");
        }
        if (containsAny(hosts, BAD_HOSTS)) {
            return reject(candidate, "not a product-shot host");
        }
        if (NOT_PRODUCT.matcher(title).find()) {
            return reject(candidate, "not a product");
        }
        if (ACCESSORY.matcher(title).find() || CASE_ALONE.matcher(title).find()
                || FOR_PRODUCT.matcher(title).find()) {
            return reject(candidate, "accessory");
        }
        // Brand must appear — except when the brand is folded into the model
        // name ("JBL Go 4"), where the model check alone decides.
        if (device.brand != null && !DeviceName.keepsBrandInModel(device.brand)
                && !compact(title + " " + candidate.pageUrl).contains(compact(device.brand))) {
            return reject(candidate, "maker missing");
        }

        // Aliases let "qc35 ii" be read as "quietcomfort 35 2" before family numbers are compared.
        String nameLow = withAliases(device.name.toLowerCase(Locale.ROOT));
        Matcher wanted = FAMILY_NUMBER.matcher(nameLow);
        while (wanted.find()) {
            // Built per family word found in the name. For name "jbl flip 5" and title "JBL Flip
            // 6", the title yields "6" ≠ "5" and the candidate is rejected as "another model flip
            // 6".
            Matcher other = Pattern.compile(wanted.group(1) + "\\s*-?\\s*(\\d+)")
                    .matcher(titleLow);
            while (other.find()) {
                if (!other.group(1).equals(wanted.group(2))) {
                    return reject(candidate, "another model "
                            + wanted.group(1) + " " + other.group(1));
                }
            }
        }

        // A candidate is rejected only when both dimensions are known, e.g. 640×280 fails because
        // 280 < 300.
        if (candidate.width > 0 && candidate.height > 0
                && Math.min(candidate.width, candidate.height) < 300) {
            return reject(candidate, "too small");
        }

        // Model evidence.
        StringBuilder evidence = new StringBuilder();
        int base;
        String matchedKey = null;
        // Keys are tried in insertion order, plain form before the alias form; the title or the
        // URL path may supply the match.
        for (String key : keys(device)) {
            if (titleCompact.contains(key) || pageCompact.contains(key)) {
                matchedKey = key;
                break;
            }
        }
        if (matchedKey != null) {
            evidence.append("model");
            // The match may come only from the URL path, leaving no title position; then after is
            // empty and the full base of 75 applies.
            int at = titleCompact.indexOf(matchedKey);
            String after = at < 0 ? "" : titleCompact.substring(
                    at + matchedKey.length(),
                    Math.min(titleCompact.length(), at + matchedKey.length() + 5));
            // Example: key "airpods" in title compact "airpodspro2" leaves after = "pro2", which
            // starts with "pro", so base drops to 35.
            if (!after.isEmpty() && startsWithAny(after, VARIANTS)) {
                // The name is followed by a variant word.
                base = 75 - VARIANT_PENALTY;
                evidence.append(" other variant");
            } else if (!after.isEmpty() && Character.isDigit(after.charAt(0))) {
                // The name is followed by a generation number.
                base = 75 - GENERATION_PENALTY;
                evidence.append(" generation");
            } else {
                base = 75;
            }
        } else {
            // Fallback when no whole key appears: each name token is checked separately, and any
            // token containing a digit is mandatory.
            List<String> tokens = modelTokens(device, nameLow);
            int hit = 0;
            for (String t : tokens) {
                if (t.matches(".*\\d.*") && !titleCompact.contains(t)) {
                    return reject(candidate, "model number missing");
                }
                if (titleCompact.contains(t)) {
                    hit++;
                }
            }
            // With 3 tokens and 2 hits: 2*25/3 = 16, minus 10 for the miss, plus 40 gives 46. All
            // 3 hit: 25 + 40 = 65, which reaches 80 with a maker host.
            base = hit * 25 / Math.max(1, tokens.size()) - (hit < tokens.size() ? 10 : 0) + 40;
            evidence.append("tokens ").append(hit).append('/').append(tokens.size());
        }

        if (containsAny(hosts, MAKER_HOSTS)) {
            base += 15;
            evidence.append(" maker");
        } else if (containsAny(hosts, RETAIL_HOSTS)) {
            base += 8;
            evidence.append(" retailer");
        }
        if (REVIEWY.matcher(title).find()) {
            base -= 25;
            evidence.append(" review");
        }
        if (candidate.width > 0 && candidate.height > 0) {
            // Width over height; 1600×900 gives about 1.78, which is above 1.5 and costs 20
            // points.
            double ratio = (double) candidate.width / candidate.height;
            if (ratio < 0.7 || ratio > 1.5) {
                base -= 20;
                evidence.append(" odd shape");
            }
            if (Math.min(candidate.width, candidate.height) >= 800) {
                base += 5;
            }
        }
        // A flag passed in by the caller adds 8 points to every candidate from that search.
        if (transparentSearch) {
            base += 8;
            evidence.append(" transparent");
        }
        // The query string is ignored, so ".../x.PNG?w=800" still earns the 4 points.
        if (candidate.imageUrl.toLowerCase(Locale.ROOT).matches(".*\\.png(\\?.*)?$")) {
            base += 4;
        }
        return new Scored(candidate, base, evidence.toString().trim());
    }

    /** Everything that clears the bar, best first. */
    public static List<Scored> pick(DeviceName device, List<Candidate> candidates,
                                    boolean transparentSearch) {
        // Returns an empty list for a null device, a device whose lookup flag is off, or a null
        // candidate list.
        List<Scored> ok = new ArrayList<>();
        if (device == null || !device.lookup || candidates == null) {
            return ok;
        }
        for (Candidate c : candidates) {
            Scored s = score(device, c, transparentSearch);
            if (s.score >= ACCEPT) {
                ok.add(s);
            }
        }
        // Sorts in descending score order. Subtraction cannot overflow with scores this small, and
        // the stable sort keeps input order among equal scores.
        Collections.sort(ok, (a, b) -> b.score - a.score);
        return ok;
    }

    // ── unrelated-set sanity check ──────────────────────────────────────

    /**
     * True when the result set looks like a different product entirely:
     * too few candidates mention the model key or a distinctive model token.
     */
    public static boolean unrelatedSet(DeviceName device, List<Candidate> candidates) {
        // An empty or null list counts as unrelated.
        if (candidates == null || candidates.isEmpty()) {
            return true;
        }
        Set<String> keys = keys(device);
        // A distinctive model token must survive even when the brand strips
        // out of the key ("tune" from "JBL Tune 730BT", "swift" from
        // "Samsung Galaxy Watch Swift").
        String distinct = null;
        // Keeps the last letter-only token of three or more letters that is not equal to the brand
        // string and does not begin with a variant word. For "JBL Tune 730BT" with brand "jbl"
        // that is "tune", since "bt" is too short.
        for (String tok : device.name.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
            if (tok.length() >= 3 && !tok.equals(device.brand)
                    && !startsWithAny(tok, VARIANTS)) {
                distinct = tok;
            }
        }
        int modelHits = 0;
        for (Candidate c : candidates) {
            // A candidate counts once it has a key anywhere in title plus page URL, or the
            // distinctive token in its title.
            String t = compact(c.title + " " + c.pageUrl);
            boolean hit = distinct != null
                    && c.title.toLowerCase(Locale.ROOT).contains(distinct);
            for (String k : keys) {
                if (t.contains(k)) {
                    hit = true;
                }
            }
            if (hit) {
                modelHits++;
            }
        }
        // The required hit count is a fifth of the list, but at least 2: 30 candidates need 6
        // hits, 5 candidates need 2.
        return modelHits < Math.max(2, candidates.size() / 5);
    }

    // ── helpers ──────────────────────────────────────────────────────────

    /** Lowercased, letter-bounded, compacted forms of the product name. */
    static Set<String> keys(DeviceName device) {
        // Example with brand "sony": "sony wh-1000xm4" loses "sony" and compacts to "wh1000xm4".
        // Only the first brand occurrence bounded by non-letters is removed, and the match is
        // case-sensitive against the lowercased name.
        String nameLow = device.name.toLowerCase(Locale.ROOT);
        if (device.brand != null && !DeviceName.keepsBrandInModel(device.brand)) {
            nameLow = nameLow.replaceFirst(
                    "(^|[^a-z])" + Pattern.quote(device.brand) + "([^a-z]|$)", " ");
        }
        // Insertion order puts the plain form ahead of the alias form; when both compact to the
        // same string, only one key remains.
        Set<String> keys = new LinkedHashSet<>();
        keys.add(compact(nameLow));
        keys.add(compact(withAliases(nameLow)));
        // Keys under three characters are dropped because they would match almost any title.
        keys.removeIf(k -> k.length() < 3);
        return keys;
    }

    private static List<String> modelTokens(DeviceName device, String nameLow) {
        List<String> tokens = new ArrayList<>();
        // Splitting on anything other than letters and digits turns "wh-1000xm4" into "wh" and
        // "1000xm4", each checked against the compact title.
        for (String t : nameLow.split("[^a-z0-9]+")) {
            if (t.isEmpty() || (t.equals(device.brand) && !DeviceName.keepsBrandInModel(t))) {
                continue;
            }
            tokens.add(t);
        }
        return tokens;
    }

    static String withAliases(String nameLow) {
        String s = nameLow;
        for (String[] pair : ALIASES) {
            // Applied in array order: the qc rule rewrites "qc35" to "quietcomfort 35" before
            // roman numerals become digits.
            s = s.replaceAll(pair[0], pair[1]);
        }
        return s;
    }

    static String compact(String s) {
        // "WH-1000XM4" becomes "wh1000xm4"; every comparison in this class uses this form so that
        // spacing and punctuation never matter.
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    static String host(String url) {
        Matcher m = Pattern.compile("^https?://([^/?#]+)")
                .matcher(url == null ? "" : url);
        // Returns "" for null, relative or non-http URLs, so host-list checks simply find nothing
        // there.
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Plain substring test: an entry like "sony." matches any host containing it, subdomains
     * included.
     */
    private static boolean containsAny(String hosts, String[] needles) {
        for (String n : needles) {
            if (hosts.contains(n)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithAny(String token, String[] words) {
        for (String w : words) {
            if (token.startsWith(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the candidate alongside the -1 score so callers can report why it was dropped.
     */
    private static Scored reject(Candidate c, String reason) {
        return new Scored(c, -1, reason);
    }
}
