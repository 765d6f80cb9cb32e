package com.nordedex.geneious.publicapi.components;

import java.awt.Window;

import javax.annotation.Nullable;
import javax.swing.JDialog;

/**
 * The product's modal dialog window, as shown by {@link Dialogs}. It is passed to
 * {@link Dialogs.DialogAction#performed(GDialog)} when one of its buttons is pressed.
 */
public class GDialog extends JDialog {

    /**
     * @param owner the window the dialog belongs to and blocks, or null for none
     * @param title the dialog's title
     */
    public GDialog(@Nullable Window owner, String title) {
        // Application modal: while shown, it blocks input to every other window of the program,
        // not only the owner.
        super(owner, title, ModalityType.APPLICATION_MODAL);
        // Closing from the title bar disposes the dialog, freeing its native resources instead of
        // just hiding it.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
