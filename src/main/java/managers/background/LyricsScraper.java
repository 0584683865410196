/*
 * Looks up song lyrics by scraping five lyrics websites, and turns timed LRC text into sorted
 * entries ready to draw. searchLyrics runs the lookups on an AsyncTask worker. It calls the source
 * methods one after another until one returns non-null text, then reports once to a LyricsCallback
 * on the main thread. Every source method catches its own failures and returns null, and a null is
 * what moves the search on to the next source. parseLyrics converts LRC text into LyricEntry
 * objects ordered by time. Each entry builds its StaticLayouts only when init is called.
 */
package managers.background;

import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LyricsScraper {
    private static final String TAG = "LyricsScraper";

    /**
     * Blocks the calling thread for one second, so it must not run on the main thread.
     */
    private void addDelay() {
        try {
            Thread.sleep(1000); // 1 second delay
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets code further up the stack still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A loose test that is true as soon as any of the four metadata tags appears anywhere, with no
     * check for timestamps. So "[ar:Someone]" alone passes, while timed lines without tags fail;
     * null or empty gives false.
     */
    public static boolean checkIfLRC(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }

        // Check for common LRC markers
        boolean hasLrcMarkers = text.contains("[ar:") ||
                text.contains("[au:") ||
                text.contains("[ti:") ||
                text.contains("[al:");

        return hasLrcMarkers;
    }

    /**
     * Lower case without accents, every run of other characters than letters and digits turned
     * into one space: "Beyoncé - Halo (Live)" gives "beyonce halo live". Null gives "".
     */
    public static String normalizeForMatch(String text) {
        if (text == null) {
            return "";
        }
        // NFD splits an accented letter into its base letter plus combining marks, and removing
        // \p{M} keeps only the base, so "é" becomes "e".
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Locale.ROOT keeps lowercasing independent of the device language. The final trim drops
        // the spaces left by punctuation at either end, so "(Live)" gives " live " and then
        // "live".
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * True when the normalized words appear in the normalized text as whole words, so "art" is not
     * found in "artist".
     */
    public static boolean containsAsWord(String normalizedText, String normalizedWords) {
        if (normalizedText == null || normalizedWords == null || normalizedWords.isEmpty()) {
            return false;
        }
        // Padding both strings with a space makes the start and end of the text count as word
        // boundaries: "halo" is found in "beyonce halo" because " beyonce halo " contains " halo
        // ". This relies on normalized input, where words are separated by exactly one space.
        return (" " + normalizedText + " ").contains(" " + normalizedWords + " ");
    }

    /**
     * A lookup needs both an artist and a title left after normalizing.
     */
    public static boolean isLookupViable(String artist, String title) {
        // A title made only of punctuation, such as "?!", normalizes to "" and makes the lookup
        // not viable.
        return !normalizeForMatch(artist).isEmpty() && !normalizeForMatch(title).isEmpty();
    }

    /**
     * Stricter than checkIfLRC: it needs a metadata tag and at least one [mm:ss.xx] stamp.
     * String.matches must match the whole text, so the (?s) flag lets "." cross newlines and a
     * stamp on any line of multi-line text passes.
     */
    private boolean isValidLRC(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }

        // Check for content pattern
        boolean hasGoodContent = text.contains("[ar:") ||
                text.contains("[ti:") ||
                text.contains("[length:") ||
                text.contains("[id:");

        // Each stamp needs exactly two digits for minutes, seconds and hundredths: "[01:23.45]"
        // passes, while "[1:23.45]" and "[01:23.456]" do not.
        boolean hasTimestamps = text.matches("(?s).*\\[\\d{2}:\\d{2}\\.\\d{2}\\].*");

        return hasGoodContent && hasTimestamps;
    }

    /**
     * Keeps only lines that carry at least one [mm:ss.xx] stamp and still have text once the
     * stamps are removed. A line with several stamps gives one entry per stamp, all with the same
     * text, so "[00:12.00][01:30.50]Hello" gives entries at 12000 ms and 90500 ms. An empty string
     * gives an empty list.
     */
    public static List<LyricEntry> parseLyrics(String lyricsString) {
        List<LyricEntry> entries = new ArrayList<>();
        Pattern timePattern = Pattern.compile("\\[(\\d{2}:\\d{2}\\.\\d{2})]");

        // Only "\n" splits lines, so text with "\r\n" keeps a trailing "\r" on each line; the trim
        // at the text step removes it before an entry is made.
        String[] lines = lyricsString.split("\n");

        for (String line : lines) {
            try {
                // Skip empty and metadata lines
                if (line.trim().isEmpty() ||
                        line.startsWith("[ti:") ||
                        line.startsWith("[ar:") ||
                        line.startsWith("[al:") ||
                        line.startsWith("[by:") ||
                        line.startsWith("[id:") ||
                        line.startsWith("[length:")) {
                    continue;
                }

                Matcher matcher = timePattern.matcher(line);
                // Removing every stamp leaves the lyric text that all stamps on this line share.
                String text = line.replaceAll("\\[\\d{2}:\\d{2}\\.\\d{2}]", "").trim();

                // The first find only tests whether a stamp exists. reset rewinds the matcher so
                // the loop starts again at the first stamp, which would otherwise be skipped.
                if (matcher.find() && !text.isEmpty()) {
                    matcher.reset();
                    while (matcher.find()) {
                        String timeStr = matcher.group(1);
                        String[] timeParts = timeStr.split(":");
                        long minutes = Long.parseLong(timeParts[0]);
                        double seconds = Double.parseDouble(timeParts[1]);

                        // "[02:05.50]" gives minutes 2 and seconds 5.5, so 120000 + 5500 = 125500
                        // ms; the cast drops any fraction of a millisecond.
                        long timeMs = (long)(minutes * 60000L + seconds * 1000);
                        entries.add(new LyricEntry(timeMs, text));
                    }
                }
            } catch (Exception e) {
                // A failure on one line is logged and skips only that line, so the rest of the
                // text still parses.
                Log.e("LyricsParser", "Error parsing line: " + line, e);
            }
        }

        // Sorting uses LyricEntry.compareTo, so entries end in ascending time. Collections.sort is
        // stable, so entries with equal times keep their order from the text.
        Collections.sort(entries);
        return entries;
    }

    /**
     * Builds the song page address directly instead of searching. Artist and title are lowercased
     * and stripped of everything but a-z and 0-9, so "Halo (Live)" becomes "halolive". Accented
     * letters are removed rather than converted, so "Beyoncé" becomes "beyonc".
     */
    private String searchAZLyrics(String artist, String title) {
        try {
            // Clean and format artist and title for URL
            String formattedArtist = artist.toLowerCase().replaceAll("[^a-z0-9]", "");
            String formattedTitle = title.toLowerCase().replaceAll("[^a-z0-9]", "");

            String url = "https://www.azlyrics.com/lyrics/" + formattedArtist + "/" + formattedTitle + ".html";
            Log.d(TAG, "AZLyrics URL: " + url);

            // Add user agent
            Document doc = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .get();

            // AZLyrics puts lyrics between specific HTML comments
            String rawHtml = doc.html();
            String startMarker = "<!-- Usage of azlyrics.com content by any third-party lyrics provider is prohibited by our licensing agreement. Sorry about that. -->";
            String endMarker = "<!-- MxM banner -->";

            int startIndex = rawHtml.indexOf(startMarker);
            int endIndex = rawHtml.indexOf(endMarker);

            // Missing markers make substring throw, which ends in the catch below
            String lyricsHtml = rawHtml.substring(startIndex, endIndex);
            if (lyricsHtml != null && !lyricsHtml.isEmpty()) {
                // Parsing the fragment again and taking text() collapses its whitespace and line
                // breaks into single spaces. The only line breaks left in the result are the ones
                // put in for bracketed section headers.
                Document lyricsDoc = Jsoup.parse(lyricsHtml);
                String text = lyricsDoc.text();

                // Clean up the text
                text = text.replaceAll("\\[.*?\\]", "\n") // Replace section headers like [Verse], [Chorus]
                        .replaceAll("(?m)^\\s*$[\n\r]{1,}", "\n") // Remove empty lines
                        .trim();

                // An empty result becomes null, so searchLyrics treats it as a miss.
                return text.isEmpty() ? null : text;
            }
        } catch (Exception e) {
            Log.e(TAG, "AZLyrics error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Uses the first search result card's link as the song page. The text of every lyrics
     * container on that page is joined into one string, and an empty string gives null.
     */
    private String searchGenius(String artist, String title) {
        try {
            // URLEncoder turns spaces into "+", and the word "lyrics" is added to the query.
            String searchQuery = URLEncoder.encode(artist + " " + title + " lyrics", StandardCharsets.UTF_8.toString());
            String searchUrl = "https://genius.com/search?q=" + searchQuery;
            Log.d(TAG, "Genius URL: " + searchUrl);

            // First, get the song URL from search results
            Document searchDoc = Jsoup.connect(searchUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .get();

            // The selector matches any anchor whose class attribute contains "mini_card" as a
            // substring. Its href is then fetched as it stands, with no host put in front.
            Element firstResult = searchDoc.select("a[class*=mini_card]").first();
            if (firstResult != null) {
                String songUrl = firstResult.attr("href");
                if (songUrl != null && !songUrl.isEmpty()) {
                    // Now get the actual lyrics from the song page
                    Document lyricsDoc = Jsoup.connect(songUrl)
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                            .timeout(10000)
                            .get();

                    // Text of all matching lyrics containers is joined
                    String lyrics = lyricsDoc.select("div[class*=Lyrics__Container]").text();

                    // Clean up the lyrics
                    lyrics = lyrics.replaceAll("\\[.*?\\]", "\n") // Replace section headers
                            .replaceAll("(?m)^\\s*$[\n\r]{1,}", "\n") // Remove empty lines
                            .trim();

                    return lyrics.isEmpty() ? null : lyrics;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Genius error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Tries a guessed page address first and falls back to the site's search, returning text only
     * when isValidLRC accepts it. The slug lowercases the name, turns each other character into
     * "-", merges runs of "-" and trims them from both ends: "Guns N' Roses" becomes
     * "guns-n--roses" and then "guns-n-roses".
     */
    private String searchLyricsify(String artist, String title) {
        try {
            // First try direct URL format
            String formattedArtist = artist.toLowerCase()
                    .replaceAll("[^a-z0-9]", "-")
                    .replaceAll("-+", "-")
                    .replaceAll("^-|-$", "");

            String formattedTitle = title.toLowerCase()
                    .replaceAll("[^a-z0-9]", "-")
                    .replaceAll("-+", "-")
                    .replaceAll("^-|-$", "");

            String directUrl = "https://www.lyricsify.com/lyrics/" + formattedArtist + "/" + formattedTitle;
            Log.d(TAG, "Trying Lyricsify direct URL: " + directUrl);

            // This inner try keeps a failed direct fetch, such as a missing page for which Jsoup
            // throws, from ending the method; control then goes on to the search below. A page
            // that loads but has no valid LRC block also falls through.
            try {
                Document directDoc = Jsoup.connect(directUrl)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .timeout(10000)
                        .get();

                // Matches a div whose id starts with "lyrics_" and ends with "_details", whatever
                // lies between.
                Elements lyricsDetails = directDoc.select("div[id^=lyrics_][id$=_details]");
                if (!lyricsDetails.isEmpty()) {
                    // wholeText keeps the original line breaks, unlike text(), so each timed line
                    // stays on its own line for isValidLRC and parseLyrics.
                    String lyrics = lyricsDetails.first().wholeText();
                    if (isValidLRC(lyrics)) {
                        Log.d(TAG, "Found valid LRC lyrics via direct URL");
                        return lyrics;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Direct URL failed, trying search: " + e.getMessage());
            }

            // If direct URL fails, try search
            String searchQuery = URLEncoder.encode(artist + " " + title, StandardCharsets.UTF_8.toString());
            String searchUrl = "https://www.lyricsify.com/search?q=" + searchQuery;
            Log.d(TAG, "Trying Lyricsify search URL: " + searchUrl);

            Document searchDoc = Jsoup.connect(searchUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .get();

            // Only the first link whose href contains "/lyrics/" is tried. Its href is treated as
            // a path on the site and gets the host prefixed below.
            Elements links = searchDoc.select("a[href*=/lyrics/]");
            if (!links.isEmpty()) {
                String lyricsPage = links.first().attr("href");
                if (lyricsPage != null && !lyricsPage.isEmpty()) {
                    lyricsPage = "https://www.lyricsify.com" + lyricsPage;
                    Log.d(TAG, "Found lyrics page: " + lyricsPage);

                    Document lyricsDoc = Jsoup.connect(lyricsPage)
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                            .timeout(10000)
                            .get();

                    Elements lyricsDetails = lyricsDoc.select("div[id^=lyrics_][id$=_details]");
                    if (!lyricsDetails.isEmpty()) {
                        String lyrics = lyricsDetails.first().wholeText();
                        if (isValidLRC(lyrics)) {
                            Log.d(TAG, "Found valid LRC lyrics via search");
                            return lyrics;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Lyricsify error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Follows the first search result that links to an "/lrc/" page and returns the text of its
     * lrc_content block. Unlike searchLyricsify it does not run isValidLRC, so any non-empty text
     * from that block is returned as it is.
     */
    private String searchMegalobiz(String artist, String title) {
        try {
            String searchQuery = URLEncoder.encode(artist + " " + title, StandardCharsets.UTF_8.toString());
            String url = "https://www.megalobiz.com/search/all?qry=" + searchQuery;
            Log.d(TAG, "Megalobiz URL: " + url);

            Document doc = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .get();

            // Find first LRC link
            Element firstResult = doc.select("div.entity_full_member_title a[href*=/lrc/]").first();
            if (firstResult != null) {
                String lrcUrl = firstResult.attr("href");
                if (lrcUrl != null && !lrcUrl.isEmpty()) {
                    // Get the full LRC content
                    Document lrcDoc = Jsoup.connect("https://www.megalobiz.com" + lrcUrl)
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                            .timeout(10000)
                            .get();

                    Element lrcBlock = lrcDoc.select("div.lrc_content").first();
                    // A missing block gives "", which falls through to return null; wholeText
                    // keeps the line breaks between timed lines.
                    String lrcContent = lrcBlock != null ? lrcBlock.wholeText() : "";
                    if (!lrcContent.isEmpty()) {
                        return lrcContent;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Megalobiz error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Like the other sources, this returns null rather than an empty string. An empty result
     * therefore lets searchLyrics try the next source.
     */
    private String searchViewLyrics(String artist, String title) {
        try {
            String searchQuery = URLEncoder.encode(artist + " " + title, StandardCharsets.UTF_8.toString());
            String url = "https://viewlrc.com/search?q=" + searchQuery;

            Document doc = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0")
                    .timeout(10000)
                    .get();

            // The href of the first lrc-download link is fetched as it stands, without adding a
            // host.
            Element downloadLink = doc.select("a.lrc-download").first();
            if (downloadLink != null) {
                String lrcUrl = downloadLink.attr("href");
                Document lrcDoc = Jsoup.connect(lrcUrl)
                        .userAgent("Mozilla/5.0")
                        .timeout(10000)
                        .get();

                String lrcText = lrcDoc.select("pre.lrc-content").text();
                return lrcText.isEmpty() ? null : lrcText;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts a new background search on each call and returns at once; the result arrives only
     * through the callback. The three sources read from LRC blocks come first, so any result from
     * them is returned before the untimed Genius and AZLyrics text is looked up.
     */
    public void searchLyrics(String artist, String title, LyricsCallback callback) {
        new AsyncTask<String, Void, SearchResult>() {
            // Holds an exception from doInBackground so that onPostExecute, on the main thread,
            // can report it, since doInBackground cannot pass it on by throwing.
            private Exception exception;

            @Override
            protected SearchResult doInBackground(String... params) {
                try {
                    // Try each source in order
                    String lyrics = searchLyricsify(params[0], params[1]);
                    if (lyrics != null) return new SearchResult(lyrics);

                    lyrics = searchMegalobiz(params[0], params[1]);
                    if (lyrics != null) return new SearchResult(lyrics);

                    lyrics = searchViewLyrics(params[0], params[1]);
                    if (lyrics != null) return new SearchResult(lyrics);

                    lyrics = searchGenius(params[0], params[1]);
                    if (lyrics != null) return new SearchResult(lyrics);

                    lyrics = searchAZLyrics(params[0], params[1]);
                    if (lyrics != null) return new SearchResult(lyrics);

                } catch (Exception e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(SearchResult result) {
                // Each finished search calls exactly one callback method. A null result with no
                // exception means all five sources returned null, and the caller then gets onError
                // with "No lyrics found" rather than a null string.
                if (exception != null) {
                    callback.onError(exception);
                } else if (result != null) {
                    callback.onLyricsFound(result.lyrics);
                } else {
                    callback.onError(new Exception("No lyrics found"));
                }
            }
        }.execute(artist, title);
    }

    // Helper class to store search results
    private static class SearchResult {
         final String lyrics;

        SearchResult(String lyrics) {
            this.lyrics = lyrics;
        }
    }

    /**
     * Each search calls exactly one of these, on the main thread, after the background work ends;
     * onLyricsFound always receives non-null text.
     */
    public interface LyricsCallback {
        void onLyricsFound(String lyrics);
        void onError(Exception e);
    }

    /**
     * One timed lyric line: its time in milliseconds, its text and an optional second text. Both
     * layouts stay null until init is called.
     */
    public static class LyricEntry implements Comparable<LyricEntry> {
        private final long time;
        private final String text;
        @Deprecated
        private float offset = Float.MIN_VALUE;
        private StaticLayout staticLayout;
        private StaticLayout secondStaticLayout;
        private String secondText;

        public LyricEntry(long time, String text) {
            this.time = time;
            this.text = text;
        }

        /**
         * Returns null for null or empty text, which is how an entry without second text ends up
         * with a null second layout. The spacing adds 0 and multiplies by 1, and
         * setIncludePad(false) leaves out extra top and bottom padding, so lines get no added
         * spacing.
         */
        public static StaticLayout createStaticLayout(String text, TextPaint paint, int width, Layout.Alignment alignment) {
            if (text == null || text.isEmpty()) return null;
            return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(alignment)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(false)
                    .build();
        }

        private void setSecondStaticLayout(StaticLayout secondStaticLayout) {
            this.secondStaticLayout = secondStaticLayout;
        }

        private void setStaticLayout(StaticLayout staticLayout) {
            this.staticLayout = staticLayout;
        }

        @Override
        public int compareTo(LyricEntry other) {
            return (int) (this.time - other.time);
        }

        @Deprecated
        public float getOffset() {
            return offset;
        }

        public StaticLayout getSecondStaticLayout() {
            return secondStaticLayout;
        }

        public String getSecondText() {
            return secondText;
        }

        public StaticLayout getStaticLayout() {
            return staticLayout;
        }

        /**
         * Builds both layouts at the given width. setSecondText has to come before init for the
         * second text to be laid out. Calling init again rebuilds both, for example after the
         * width changes.
         */
        public void init(TextPaint mTextPaint, TextPaint mTextPaint2, int maxWidth, Layout.Alignment alignment) {
            setStaticLayout(createStaticLayout(text, mTextPaint, maxWidth, alignment));
            setSecondStaticLayout(createStaticLayout(secondText, mTextPaint2, maxWidth, alignment));
            offset = Float.MIN_VALUE;
        }

        @Deprecated
        public void setOffset(float offset) {
            this.offset = offset;
        }

        /**
         * Setting the text does not rebuild the second layout; only the next init does.
         */
        public void setSecondText(String secondText) {
            this.secondText = secondText;
        }
    }

}
