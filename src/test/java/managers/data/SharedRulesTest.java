/*
 * Checks three pure helper rules with fixed inputs: timer text from a duration, whether a song
 * path lies under the chosen scan folders, and the whole-word matching used before a lyrics
 * lookup.
 */
package managers.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import managers.background.LyricsScraper;

public class SharedRulesTest {

    @Test
    public void timerFormatsMillisecondsAsMinutesOrHours() {
        // The values passed are milliseconds. 3725000 ms is 3725 s, or 1 h 2 min 5 s, shown as
        // 1:02:05, while 59999 ms rounds down to 0:59.
        assertEquals("0:00", TimeUtilities.microSecondsToTimer(0));
        assertEquals("0:59", TimeUtilities.microSecondsToTimer(59999));
        assertEquals("1:05", TimeUtilities.microSecondsToTimer(65000));
        assertEquals("1:02:05", TimeUtilities.microSecondsToTimer(3725000));
    }

    @Test
    public void scanFolderFilterMatchesWholeFoldersAndEmptyMeansAll() {
        assertTrue(FoldersHelper.decideIfSongIsInSelectedFoldersPaths("/sd/Music/a/x.mp3", Collections.<String>emptyList()));
        assertTrue(FoldersHelper.decideIfSongIsInSelectedFoldersPaths("/sd/Music/a/x.mp3", Arrays.asList("/sd/Other", "/sd/Music")));
        // "/sd/Music2" begins with the text "/sd/Music" but is a different folder, so a plain
        // string-prefix test would not pass this case.
        assertFalse(FoldersHelper.decideIfSongIsInSelectedFoldersPaths("/sd/Music2/x.mp3", Arrays.asList("/sd/Music")));
    }

    @Test
    public void enrichmentMatchNeedsWholeWords() {
        String result = LyricsScraper.normalizeForMatch("Beyoncé") + " " + LyricsScraper.normalizeForMatch("Halo (Live)");
        assertTrue(LyricsScraper.containsAsWord(result, LyricsScraper.normalizeForMatch("BEYONCE")));
        // "hal" is only part of a longer word in the result, so it must not count as a match.
        assertFalse(LyricsScraper.containsAsWord(result, LyricsScraper.normalizeForMatch("Hal")));
        assertFalse(LyricsScraper.isLookupViable("  - ", "Song"));
    }
}
