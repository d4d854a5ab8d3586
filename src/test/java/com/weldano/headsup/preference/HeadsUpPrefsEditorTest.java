/*
 * Checks that HeadsUpPrefsEditor's list edits return whether they changed stored data, read back
 * through HeadsUpPrefsResolver. Also checks that an out-of-range filtering mode is refused and the
 * stored mode stays as it was.
 */
package com.weldano.headsup.preference;

import com.weldano.headsup.HeadsUpTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HeadsUpPrefsEditorTest extends HeadsUpTestCase {

    @Test
    public void listEditsReportWhetherTheyWrote() {
        assertTrue(HeadsUpPrefsEditor.addToWhitelist("a"));
        // A duplicate add writes nothing and returns false; removing an absent entry returns false
        // likewise.
        assertFalse(HeadsUpPrefsEditor.addToWhitelist("a"));
        assertTrue(HeadsUpPrefsEditor.addToWhitelist("b"));
        assertTrue(HeadsUpPrefsEditor.removeFromWhitelist("a"));
        assertFalse(HeadsUpPrefsEditor.removeFromWhitelist("a"));
        assertFalse(HeadsUpPrefsResolver.isInWhitelist("a"));
        assertTrue(HeadsUpPrefsResolver.isInWhitelist("b"));

        assertFalse(HeadsUpPrefsEditor.removeFromLockscreenBlacklist("a"));
        // Unlike the whitelist, the no-heads-up list returns true both on a duplicate add and on
        // removing an absent entry.
        assertTrue(HeadsUpPrefsEditor.addToNoHeadsUpAppsList("a"));
        assertTrue(HeadsUpPrefsEditor.addToNoHeadsUpAppsList("a"));
        assertTrue(HeadsUpPrefsEditor.removeFromNoHeadsUpAppsList("z"));
        assertTrue(HeadsUpPrefsResolver.isInNoHeadsUpInAppList("a"));
    }

    @Test
    public void filteringModeOutsideTheThreeIsRefused() {
        assertTrue(HeadsUpPrefsEditor.saveAppFilteringMode(1));
        try {
            HeadsUpPrefsEditor.saveAppFilteringMode(3);
            // AssertionError is an Error, not a RuntimeException, so the catch below cannot
            // swallow this failure.
            throw new AssertionError("mode 3 was stored");
        } catch (RuntimeException expected) {
            // The refused mode 3 leaves mode 1 stored.
            assertEquals(1, HeadsUpPrefsResolver.getAppFilteringMode());
        }
    }
}
