/*
 * Checks TuningSegment's pure rules for the tuning tab strip. It covers which tab shows for a
 * bypass flag and target frequency, when the last tab carries a label, and what a tap on each tab
 * tells the caller to do through the returned Tap.
 */
package objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TuningSegmentTest {

    @Test
    public void tabsFollowBypassAndTarget() {
        assertEquals(0, TuningSegment.selected(true, 432f));
        // 432.2 Hz still selects tab 1, the tab that commits 432 when tapped.
        assertEquals(1, TuningSegment.selected(false, 432.2f));
        assertEquals(3, TuningSegment.selected(false, 639f));
        assertEquals("639", TuningSegment.moreLabel(false, 639f));
        assertNull(TuningSegment.moreLabel(false, 528f));
    }

    @Test
    public void tapsCommitPresetsKeep528ForProAndLeaveBypassForTheCustomTarget() {
        TuningSegment.Tap off = TuningSegment.onTap(0, false, 432f, false);
        assertTrue(off.bypass);
        TuningSegment.Tap back = TuningSegment.onTap(1, true, 639f, false);
        assertEquals(432f, back.commitHz, 0f);
        assertTrue(back.unbypass);
        assertTrue(TuningSegment.onTap(2, false, 432f, false).openPicker);
        // Tab 2 opens the picker unless the last argument is true, in which case it commits 528 Hz
        // directly.
        assertEquals(528f, TuningSegment.onTap(2, false, 432f, true).commitHz, 0f);
        TuningSegment.Tap custom = TuningSegment.onTap(3, true, 639f, true);
        assertTrue(custom.unbypass && !custom.openPicker && custom.commitHz == 0f);
        assertTrue(TuningSegment.onTap(3, false, 432f, true).openPicker);
    }
}
