/*
 * Points Java preferences at the program's file-backed factory and a temporary data directory,
 * then checks exporting, importing and restoring defaults. The sign-in options node, AUTH, must be
 * left out of an export but kept in place, even when the export fails, and it must survive a
 * restore. A restore also tells the PreferencesUtils listeners once. Importing a file that is not
 * a preferences export changes nothing. All the tests share one data directory and one preferences
 * tree.
 */
package com.nordedex.core.prefs;

import com.nordedex.utilities.DataLocations;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.UserPreferences;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.virion.jam.util.SimpleListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.*;

/** The preferences, kept in the data directory, exported, imported back and restored to their defaults. */
class PreferencesUtilsTest {
    /**
     * Path of the sign-in options node under the program's root node.
     */
    private static final String AUTH = "com/nordedex/" + PreferencesUtils.AUTH_OPTIONS_NODE;

    @TempDir
    static File dataDirectory;

    @BeforeAll
    static void start() {
        // The factory property must be set before anything first calls Preferences.userRoot, since
        // the factory is chosen on first use; the assertion below checks that this holds.
        System.setProperty("java.util.prefs.PreferencesFactory", FilePreferences.Factory.class.getName());
        DataLocations.setDataDirectory(dataDirectory);
        // else restoring the defaults would wipe the preferences Java keeps for the user
        assertEquals(FilePreferences.class, Preferences.userRoot().getClass().getEnclosingClass(),
                "something asked for preferences before the program's factory was set");
    }

    private static Preferences colours() {
        // A test node holding one value, used to see whether a preference was exported, imported
        // or cleared.
        return Preferences.userRoot().node("com/nordedex/test/colours");
    }

    @Test
    void exportChangeImport() throws Exception {
        colours().put("background", "white");
        Preferences.userRoot().node(AUTH).put("token", "secret");
        File exported = new File(dataDirectory, "exported.xml");

        // Exports to a file in the data directory, which is then read as text to check its
        // contents.
        PreferencesUtils.exportPreferences(exported.getPath());
        String xml = Files.readString(exported.toPath());
        assertTrue(xml.contains("white"), xml);
        assertFalse(xml.contains("secret"), "the sign-in details are left out");
        assertEquals("secret", Preferences.userRoot().node(AUTH).get("token", null), "and put back");
        // The parent directory of this path does not exist, so the export cannot write, and the
        // sign-in node must still be put back afterwards.
        PreferencesUtils.exportPreferences(new File(dataDirectory, "missing/exported.xml").getPath());
        assertEquals("secret", Preferences.userRoot().node(AUTH).get("token", null), "also when the export fails");

        // Changed after the export, so the import below must bring back white.
        colours().put("background", "black");
        PreferencesUtils.importPreferencesQuiet(exported, true);
        assertEquals("white", colours().get("background", null));

        // Flushing writes the tree to the user preferences file, which must sit in the data
        // directory.
        Preferences.userRoot().flush();
        assertTrue(Files.readString(UserPreferences.getUserPreferencesFile().toPath()).contains("white"),
                "the preferences live in the data directory");
    }

    @Test
    void restoreDefaultsKeepsPersistentNodes() throws Exception {
        colours().put("background", "white");
        Preferences.userRoot().node(AUTH).put("token", "secret");
        AtomicInteger told = new AtomicInteger();
        SimpleListener listener = told::incrementAndGet;
        // The listener is removed in finally, so that the shared static list does not keep
        // counting it in other tests.
        PreferencesUtils.listeners.add(listener);
        try {
            assertTrue(PreferencesUtils.restoreDefaults());
        } finally {
            PreferencesUtils.listeners.remove(listener);
        }
        // The restore tells the listeners exactly once.
        assertEquals(1, told.get());
        assertNull(colours().get("background", null));
        assertEquals("secret", Preferences.userRoot().node(AUTH).get("token", null));
        String file = Files.readString(UserPreferences.getUserPreferencesFile().toPath());
        // The cleared value is gone from the file as well, not only from memory.
        assertFalse(file.contains("white"), file);
    }

    @Test
    void importOfAnotherFileChangesNothing() throws Exception {
        colours().put("background", "white");
        File notPreferences = new File(dataDirectory, "notes.xml");
        // XML that is not a preferences export, though it has a similar key and value; importing
        // it must leave white in place.
        Files.writeString(notPreferences.toPath(), "<notes><note key=\"background\" value=\"black\"/></notes>");
        PreferencesUtils.importPreferencesQuiet(notPreferences, true);
        assertEquals("white", colours().get("background", null));
    }
}
