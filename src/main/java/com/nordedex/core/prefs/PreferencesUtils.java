/*
 * Exports, imports and resets the application's preferences held in the Java Preferences API.
 * Export writes the com/nordedex subtree to a file after temporarily clearing the authentication
 * options node, then puts those keys back. Restoring defaults saves each persistent node, without
 * its transient keys, to a temporary file, resets everything, reimports those files through the
 * quiet import and finally notifies listeners.
 */
package com.nordedex.core.prefs;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.PreferencesResetter;
import com.nordedex.utilities.PersistentPreferencesStore;
import com.nordedex.utilities.UserPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Utilities for working with preferences stored in Java 'Prefs'.
 *
 */
public class PreferencesUtils {
    /**
     * Only static helpers; the class is not instantiated.
     */
    private PreferencesUtils() {}
    
    private static final Logger logger = Logger.getLogger(PreferencesUtils.class.getName());
    
    /**
     * Fired after restoreDefaults() succeeds.
     */
    public static SimpleListenerManager listeners = new SimpleListenerManager();
    
    /**
     * Resolved relative to the com/nordedex node, not the user root.
     */
    public static final String AUTH_OPTIONS_NODE="geneious/publicapi/plugin/Options/com/nordedex/plugins/cloud/client/nucleus/AuthOptions";

    /**
     * Writes the 'com/nordedex' preferences to the specified file, leaving out the AuthOptions node.
     * I/O and backing store failures are only printed.
     * 
     * @param filePath the file to write to.
     */
    public static void exportPreferences(String filePath) {
        Preferences root = Preferences.userRoot();
        Preferences pluginsNode = root.node("com/nordedex");
        BufferedOutputStream os = null;

        HashMap<String, String> authOptionsMap = new HashMap<String, String>();
        try{
            // Don't export AuthOptions
            if (pluginsNode.nodeExists(AUTH_OPTIONS_NODE)) {
                // Values are copied into authOptionsMap before clear() so the finally block can
                // restore them.
                Preferences pluginOptionsNode = pluginsNode.node(AUTH_OPTIONS_NODE);
                for (String key : pluginOptionsNode.keys()) {
                    authOptionsMap.put(key, pluginOptionsNode.get(key, null));
                }
                pluginOptionsNode.clear();
            }

            os = new BufferedOutputStream(new FileOutputStream(filePath));
            pluginsNode.exportSubtree(os);
            os.flush();
        }
        catch(BackingStoreException e){
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally {
            // Add AuthOptions again
            if (!authOptionsMap.isEmpty()) {
                for (Map.Entry<String, String> entry : authOptionsMap.entrySet()) {
                    pluginsNode.node(PreferencesUtils.AUTH_OPTIONS_NODE).put(entry.getKey(), entry.getValue());
                }
            }
            // Failures while closing the stream are ignored.
            try{
                if(os!=null)
                    os.close();
            }
            catch(IOException e){}
        }
    }

    public static void importPreferences(File prefsFile) {
        importPreferencesQuiet(prefsFile, false);
    }

    /**
     * Loads preferences from an exported preferences file.
     *
     * @param prefsFile    the exported preferences file
     * @param quietly      if true then no dialogs are shown.
     */
    public static void importPreferencesQuiet(File prefsFile, boolean quietly) {
        // A missing file, an unreadable stream or malformed XML each end in an error dialog unless
        // quiet; the FileNotFoundException handler comes before the IOException one because it is
        // a subclass.
        try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(prefsFile))) {
            try {
                // An AssertionError from the import is passed to
                // FilePreferences.handleImportError, and the success dialog below still shows.
                Preferences.importPreferences(is);
            } catch (java.lang.AssertionError e) {
                // An assertion failure during import is handed over instead of propagating
                FilePreferences.handleImportError(e);
            }
            if (!quietly) {
                JOptionPane.showMessageDialog(null, "Preferences successfully imported.\n" +
                                "It is recommended that you restart " + ApplicationInfo.getApplicationName() + " for all changes to take effect.",
                        "Import Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (FileNotFoundException ex) {
            if (!quietly) {
                JOptionPane.showMessageDialog(null, "Specified file cannot be found",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException | InvalidPreferencesFormatException ex) {
            if (!quietly) {
                JOptionPane.showMessageDialog(null, "Specified file is not a valid preferences file.",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Restores the default user preferences, keeping the persistent user preferences.
     *
     * @return true if the defaults were restored successfully, false otherwise.
     */
    public static boolean restoreDefaults() {
        File usersPrefsFile = UserPreferences.getUserPreferencesFile();

        Logs.info("Restoring defaults");
        try {
            List<File> persistentUserPrefs = new ArrayList<File>();
            // if the persistent preferences can't be kept, the defaults are not restored
            PersistentPreferencesStore prefStore = PreferencesResetter.getPersistentStore();
            Preferences[] persistentUserNodes = prefStore.getNodes();
            for (Preferences node : persistentUserNodes) {
                // Transient keys are removed from the live node before export, so only persistent
                // values are saved and later reimported.
                for (String key : prefStore.getTransientKeys(node)) {
                    node.remove(key);
                }
                File tempFile = FileUtilities.createTempFile("persistent", ".xml", true);
                try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                    node.exportSubtree(outputStream);
                }
                persistentUserPrefs.add(tempFile);
            }
            Preferences root = Preferences.userRoot();
            // The reset is flushed so the backing store holds the cleared state before user
            // preferences are rebuilt.
            new PreferencesResetter(true, true).reset(root);
            root.flush();

            // The user preferences file is rebuilt from defaults, marked modified and reloaded,
            // then file-backed preferences are synced with the reset root.
            UserPreferences.resetFromDefaults(usersPrefsFile);
            UserPreferences.setModified(true);
            UserPreferences.reload();
            FilePreferences.sync(root);

            // Quiet reimport overlays the saved persistent values on the defaults; failures here
            // show no dialog and do not change the return value.
            for (File tempFile : persistentUserPrefs) {
                importPreferencesQuiet(tempFile, true);
            }
            listeners.fire();
            return true;
        } catch (BackingStoreException e) {
            Logs.severe(e.toString());
            e.printStackTrace();
        } catch (InvalidPreferencesFormatException e) {
            Logs.severe(e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Logs.severe(e.toString());
            e.printStackTrace();
        }
        // Reached only after one of the three caught exceptions; if the failure came after the
        // first loop, the reset may already have run.
        return false;
    }

    public static String rowColumnKey(int row, int column)
    {
        // e.g. row 2, column 5 gives "r2c5"; the c separator keeps keys such as r1c12 and r11c2
        // distinct.
        return "r" + row + "c" + column;
    }
}
