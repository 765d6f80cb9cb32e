package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Choosing files with the file chooser.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * A kind of file offered in the file chooser.
     */
    public abstract static class FileExtensionFilter implements FilenameFilter {
        /**
         * @return the extension, such as ".geneious", given to a new file whose name the user typed without one
         */
        public abstract String getDefaultExtension();

        /**
         * @return the name of the kind of file, shown in the file chooser
         */
        public abstract String getDescription();
    }

    /**
     * What the user chose in the file chooser.
     */
    public static final class FileChooserResult {
        private final File[] selectedFiles;

        FileChooserResult(File[] selectedFiles) {
            this.selectedFiles = selectedFiles;
        }

        /**
         * @return the files chosen; at least one
         */
        public File[] getSelectedFiles() {
            return selectedFiles;
        }
    }

    /**
     * @return the title of the file chooser in which the user picks files to import
     */
    public static String getImportFileChooserTitle() {
        return "Import Files";
    }

    /**
     * Shows the file chooser and waits for the user's choice. Call it on the Swing event thread.
     *
     * @param filters          the kinds of files offered; the first is chosen at first
     * @param defaultTitle     the title of the chooser if no title is given
     * @param title            the title of the chooser, or null
     * @param startDirectory   the directory shown at first, or null for the user's home directory
     * @param defaultFileLabel the file name filled in at first, or null
     * @param chooserOption    the text of the button that accepts the choice, such as "Import" or "Export"
     * @return what the user chose, or null if they cancelled (or if the program runs headless)
     */
    public static FileChooserResult showFileChooser(List<FileExtensionFilter> filters, String defaultTitle, String title,
                                                    String startDirectory, String defaultFileLabel, String chooserOption) {
        // Without a display no chooser can be shown, and callers get the same null as for a
        // cancel.
        if (Geneious.isHeadless()) {
            return null;
        }
        JFileChooser chooser = new JFileChooser(startDirectory);
        chooser.setDialogTitle(title != null ? title : defaultTitle);
        Map<FileFilter, FileExtensionFilter> extensionFilters = new HashMap<>();
        for (FileExtensionFilter filter : filters) {
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Directories are always shown so the user can move through them. The filter
                    // gets the parent and the name, as a FilenameFilter expects.
                    return file.isDirectory() || filter.accept(file.getParentFile(), file.getName());
                }

                @Override
                public String getDescription() {
                    return filter.getDescription();
                }
            };
            // Maps each chooser filter back to its FileExtensionFilter, to find the default
            // extension of the filter the user leaves selected.
            extensionFilters.put(fileFilter, filter);
            chooser.addChoosableFileFilter(fileFilter);
            // Only the first filter in the list is selected at first.
            if (extensionFilters.size() == 1) {
                chooser.setFileFilter(fileFilter);
            }
        }
        if (defaultFileLabel != null) {
            // Placed in the chooser's current directory, which is startDirectory or the home
            // directory.
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), defaultFileLabel));
        }
        // Any answer other than approve, such as closing the dialog, counts as a cancel.
        if (chooser.showDialog(GuiUtilities.getMainFrame(), chooserOption) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return null;
        }
        File selected = chooser.getSelectedFile();
        // Null when the user picked a filter the chooser adds itself, such as All Files, so no
        // extension is added.
        FileExtensionFilter chosenFilter = extensionFilters.get(chooser.getFileFilter());
        // Only a new name that the chosen filter rejects gets the extension, so "seqs" with a
        // ".geneious" filter becomes "seqs.geneious". Existing files keep their names.
        if (chosenFilter != null && !selected.exists() && !chosenFilter.accept(selected.getParentFile(), selected.getName())) {
            selected = new File(selected.getPath() + chosenFilter.getDefaultExtension());
        }
        return new FileChooserResult(new File[]{selected});
    }
}
