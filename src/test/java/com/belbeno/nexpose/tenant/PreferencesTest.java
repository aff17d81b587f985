package com.belbeno.nexpose.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * A user's table preferences: the stored column string read back, capped at three columns, and
 * changed as the user sorts or hides columns.
 */
class PreferencesTest {

    @Test
    void storedColumnsReadBackCappedAtThree() {
        Preferences prefs = new Preferences("ip:1,os:-1,bad,risk:1:x,name:1,site:1");
        assertEquals(3, prefs.numberOfColumnPreferences());
        assertEquals("ip:1,os:-1,name:1", prefs.toColumnString());
        assertEquals(prefs.toColumnString(), new Preferences(prefs.toColumnString()).toColumnString());
        assertEquals("", new Preferences("  ").toColumnString());
    }

    @Test
    void latestColumnGoesFirstWhenRememberingAll() {
        Preferences prefs = new Preferences("ip:1,os:-1,name:1");
        prefs.addNewColumnPreference("name", false, true);
        assertEquals("name:-1,ip:1,os:-1", prefs.toColumnString());
        prefs.addNewColumnPreference("risk", true, true);
        assertEquals("risk:1,name:-1,ip:1", prefs.toColumnString());

        // without remembering all, a known column or a full set is left as it is
        prefs.addNewColumnPreference("ip", false, false);
        prefs.addNewColumnPreference("site", true, false);
        assertEquals("risk:1,name:-1,ip:1", prefs.toColumnString());
        Preferences two = new Preferences("ip:1");
        two.addNewColumnPreference("os", false, false);
        assertEquals("ip:1,os:-1", two.toColumnString());
        assertThrows(IllegalArgumentException.class, () -> two.addNewColumnPreference("", true, true));
    }

    @Test
    void loadedColumnsMergeWithHeldOnes() {
        Preferences retained = new Preferences("ip:1,os:1");
        retained.loadColumnsFromString("risk:-1", true);
        assertEquals("risk:-1,ip:1,os:1", retained.toColumnString());

        Preferences kept = new Preferences("ip:1");
        kept.loadColumnsFromString("ip:-1,os:-1,risk:1", false);
        assertEquals("ip:1,os:-1,risk:1", kept.toColumnString());

        Preferences copy = new Preferences("ip:1");
        Preferences user = new Preferences("os:1,name:-1");
        user.setRowsPerPage(25);
        copy.loadFromUserPrefs(user, false);
        assertEquals("ip:1,os:1,name:-1", copy.toColumnString());
        assertEquals(25, copy.getRowsPerPage());
        assertThrows(IllegalArgumentException.class, () -> copy.setRowsPerPage(30));
    }
}
