/*
 * Checks, under Robolectric, that a CalibrationStore keeps its default "pixels" entry at index 0,
 * ignores removals at index 0 or past the end, and moves selectedIndex when earlier entries go. It
 * also checks that save() followed by a new store on the same preferences restores the user
 * entries and the selection.
 */
package com.melmelor.toolbar;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmelor.toupview.popWindow.Calibration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalibrationStoreTest {
    /**
     * Both stores in the test read this same preferences file, so the second store sees only what
     * save() wrote.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("calibration_items", Context.MODE_PRIVATE);

    private static String names(CalibrationStore store) {
        StringBuilder b = new StringBuilder();
        // Joining the names with spaces and trimming the last one lets a single string compare the
        // whole list in order, e.g. "pixels a b c".
        for (Calibration c : store.items) b.append(c.name).append(' ');
        return b.toString().trim();
    }

    @Test
    public void indicesSkipTheDefaultEntryAndFollowTheSelection() {
        CalibrationStore store = new CalibrationStore(prefs);
        assertEquals("pixels", store.current().name);
        store.add(new Calibration("a", 3, 100f));
        store.add(new Calibration("b", 2, 2f));
        store.add(new Calibration("c", 6, 40f));
        // Index 3 is the last one added, because index 0 holds the default entry.
        assertEquals(3, store.selectedIndex);

        store.remove(0);                 // the default entry stays
        store.remove(4);                 // past the end
        assertEquals("pixels a b c", names(store));
        store.remove(1);                 // before the selection: it stays on "c"
        // Removing "a" at index 1 shifts "c" from 3 to 2, so the selection still names the same
        // entry.
        assertEquals(2, store.selectedIndex);
        assertEquals("c", store.current().name);
        store.remove(2);                 // the selected one: back to the default
        assertEquals(0, store.selectedIndex);
        store.selectedIndex = 1;

        store.save();
        CalibrationStore next = new CalibrationStore(prefs);
        // count is 1 while names lists two entries, so count leaves out the default entry.
        assertEquals(1, next.count);
        assertEquals("pixels b", names(next));
        assertEquals("b", next.current().name);
        assertEquals(2, next.current().unit);
        assertEquals(2f, next.current().scale, 0f);
    }
}
