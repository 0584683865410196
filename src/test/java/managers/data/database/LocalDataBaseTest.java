/*
 * Runs LocalDataBase under Robolectric with the test application context and checks its typed
 * getters and setters. It covers what unset keys return, that lists survive a write, read and
 * remove, and that writing a double over an int key changes hasIntKey.
 */
package managers.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalDataBaseTest {

    private final LocalDataBase db = new LocalDataBase(RuntimeEnvironment.getApplication());

    @Test
    public void missingKeysReadAsEmptyValues() {
        assertFalse(db.getBoolean("shuffle"));
        assertEquals(0, db.getInt("repeat"));
        assertEquals(0, db.getLong("song_played_duration"));
        // Callers chain on it, e.g. getString("radio_sort_by").equalsIgnoreCase(...)
        assertEquals("", db.getString("radio_sort_by"));
        assertTrue(db.getList("favourite_radio_stations").isEmpty());
    }

    @Test
    public void listsAndRemovedKeysRoundTrip() {
        // The entries hold a comma and a double quote, so the stored list form must keep each one
        // whole instead of splitting or cutting it there.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList("/storage/Music, Live", "/storage/a\"b"));
        db.putList("folders_to_scan", paths);
        assertEquals(paths, db.getList("folders_to_scan"));
        db.remove("folders_to_scan");
        assertTrue(db.getList("folders_to_scan").isEmpty());
    }

    @Test
    public void equalizerResetWithPutDoubleFallsBackToPresetDefaults() {
        // saveBound stores a band as an int; resetEqualizerPreset then writes the preset default
        // with putDouble, after which getSavedBounds must use its own (fractional) default.
        db.putInt("Normal_eq0", 7);
        assertTrue(db.hasIntKey("Normal_eq0"));
        assertEquals(7, db.getInt("Normal_eq0"));
        db.putDouble("Normal_eq0", 5.8);
        // After putDouble the key still holds a value, yet it no longer reads as an int key.
        assertFalse(db.hasIntKey("Normal_eq0"));
    }
}
