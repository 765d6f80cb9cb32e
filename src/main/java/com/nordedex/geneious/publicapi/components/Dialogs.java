package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The product's modal dialogs. Each method may be called from any thread; the dialog is shown on the
 * event dispatch thread and the calling thread waits for the answer. When {@link Geneious#isHeadless()}
 * no dialog is shown and each method answers with its default choice, the first button.
 * A dialog closed without pressing a button answers with its last button (Cancel, No, Skip...).
 */
public class Dialogs {

    private static final DialogAction OK = new DialogAction("OK");
    private static final DialogAction NO = new DialogAction("No");
    private static final DialogAction CONTINUE = new DialogAction("Continue");

    public static final DialogAction YES = new DialogAction("Yes");
    public static final DialogAction CANCEL = new DialogAction("Cancel");

    public static final DialogAction[] OK_ONLY = {OK};
    public static final DialogAction[] YES_NO = {YES, NO};

    private static final String MESSAGE_TITLE = "Message";
    /**
     * Remembered and "don't show again" answers live under this user node and outlast the run.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(Dialogs.class).node("dialogs");

    private Dialogs() {
    }

    /**
     * The icon a dialog shows beside its message.
     */
    public enum DialogIcon {
        INFORMATION(JOptionPane.INFORMATION_MESSAGE),
        WARNING(JOptionPane.WARNING_MESSAGE),
        ERROR(JOptionPane.ERROR_MESSAGE);

        private final int messageType;

        DialogIcon(int messageType) {
            this.messageType = messageType;
        }
    }

    /**
     * A dialog button. When pressed, {@link #performed(GDialog)} decides whether the dialog closes
     * with this action as its answer.
     */
    public static class DialogAction {
        private final String name;

        public DialogAction(String name) {
            this.name = name;
        }

        /**
         * Called on the event dispatch thread when the button is pressed.
         *
         * @param source the dialog showing the button
         * @return true to close the dialog with this action as its answer, false to keep it open
         */
        public boolean performed(GDialog source) {
            // By default every button closes the dialog; override to check the dialog's state and
            // return false to keep it open.
            return true;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The buttons, title, owner and icon of a dialog. A button is a {@link DialogAction} or any object,
     * which is labelled by its {@code toString()}. The first button is the default choice.
     */
    public static class DialogOptions {
        private final Object[] buttons;
        private final String title;
        private final Component owner;
        private final DialogIcon icon;

        public DialogOptions(Object[] buttons, String title) {
            this(buttons, title, null, null);
        }

        /**
         * @param owner the component whose window the dialog blocks, or null for the active window
         * @param icon  the icon, or null for none
         */
        public DialogOptions(Object[] buttons, String title, @Nullable Component owner, @Nullable DialogIcon icon) {
            // Cloned so that later changes to the caller's array don't change the dialog's
            // buttons.
            this.buttons = buttons.clone();
            this.title = title;
            this.owner = owner;
            this.icon = icon;
        }
    }

    /**
     * The answer to {@link #showApplyToAllDialog(DialogOptions, Object)}.
     */
    public static class Result {
        public final Object button;
        /** Whether the user asked for the same answer to all the questions that follow. */
        public final boolean applyToAll;

        private Result(Object button, boolean applyToAll) {
            this.button = button;
            this.applyToAll = applyToAll;
        }
    }

    public static void showMessageDialog(String message) {
        showMessageDialog(message, MESSAGE_TITLE);
    }

    public static void showMessageDialog(String message, String title) {
        showMessageDialog(message, title, null, DialogIcon.INFORMATION);
    }

    public static void showMessageDialog(String message, String title, @Nullable Component owner, @Nullable DialogIcon icon) {
        showDialog(new DialogOptions(OK_ONLY, title, owner, icon), message, null);
    }

    /**
     * @return true if the user chose to continue
     */
    public static boolean showContinueCancelDialog(String message, String title, @Nullable Component owner, @Nullable DialogIcon icon) {
        // Compared by identity with CONTINUE; closing the dialog answers CANCEL, the last button,
        // so false.
        return showDialog(new DialogOptions(new Object[]{CONTINUE, CANCEL}, title, owner, icon), message, null) == CONTINUE;
    }

    /**
     * Shows a message with a "Don't show this again" check box, unless the user ticked it before.
     *
     * @param key identifies the message among those that can be hidden
     */
    public static void showOkDialogWithDontShowAgain(@Nullable Component owner, String key, String message, String title) {
        // Once ticked, the message is skipped for good for this user. In headless mode the box is
        // never ticked, so nothing is stored.
        String preferenceKey = "dontShowAgain." + key;
        if (preferences.getBoolean(preferenceKey, false)) {
            return;
        }
        JCheckBox dontShowAgain = new GCheckBox("Don't show this again");
        showDialog(new DialogOptions(OK_ONLY, title, owner, DialogIcon.INFORMATION), message, dontShowAgain);
        if (dontShowAgain.isSelected()) {
            preferences.putBoolean(preferenceKey, true);
        }
    }

    /**
     * @return the button chosen
     */
    public static Object showDialog(DialogOptions options, Object message) {
        return showDialog(options, message, null);
    }

    /**
     * Shows a dialog with an "Apply to all" check box, for a question asked once per item.
     */
    public static Result showApplyToAllDialog(DialogOptions options, Object message) {
        JCheckBox applyToAll = new GCheckBox("Apply to all");
        Object button = showDialog(options, message, applyToAll);
        return new Result(button, applyToAll.isSelected());
    }

    /**
     * Shows a dialog with a check box to remember the answer. Once remembered, the answer is given
     * again without showing the dialog.
     *
     * @param preferenceKey    identifies the question among those whose answers are remembered
     * @param rememberLabel    the check box's label
     * @return the button chosen, now or before
     */
    public static Object showDialogWithRememberMyPreference(DialogOptions options, Object message, String preferenceKey, String rememberLabel) {
        String key = "remembered." + preferenceKey;
        String remembered = preferences.get(key, null);
        // Matched by label: renaming a button forgets its remembered answer, and a stored label
        // matching no button shows the dialog again.
        for (Object button : options.buttons) {
            if (button.toString().equals(remembered)) {
                return button;
            }
        }
        JCheckBox remember = new GCheckBox(rememberLabel);
        Object button = showDialog(options, message, remember);
        if (remember.isSelected()) {
            // Whatever answer was given is stored, including the last button chosen by closing the
            // dialog.
            preferences.put(key, button.toString());
        }
        return button;
    }

    /**
     * Shows the options' panel with OK and Cancel buttons.
     *
     * @param restoreSavedValues whether to start from the values the user last chose, kept in the preferences
     * @return true if the user pressed OK
     */
    public static boolean showOptionsDialog(Options options, String title, boolean restoreSavedValues) {
        if (restoreSavedValues) {
            // Restored before getPanel so the panel shows the restored values.
            options.restorePreferences();
        }
        return showDialog(new DialogOptions(new Object[]{OK, CANCEL}, title), options.getPanel(), null) == OK;
    }

    /**
     * @param extraComponent shown below the message (a check box, for instance), or null
     * @return the button chosen
     */
    public static Object showDialog(DialogOptions options, Object message, @Nullable JComponent extraComponent) {
        // No dialog is shown and no check box is ticked: showContinueCancelDialog and
        // showOptionsDialog answer true, showApplyToAllDialog gives applyToAll false. Options need
        // at least one button, as buttons[0] is read.
        if (Geneious.isHeadless()) {
            return options.buttons[0];
        }
        return ThreadUtilities.invokeNowOrWait(() -> {
            // With no owner given, the active window owns the dialog; the active window may be
            // null.
            Window owner = options.owner == null ? KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()
                    : options.owner instanceof Window ? (Window)options.owner : SwingUtilities.getWindowAncestor(options.owner);
            GDialog dialog = new GDialog(owner, options.title);
            // A one-element array because the listeners below can change only the contents of
            // effectively final locals.
            Object[] answer = new Object[1];
            JButton[] buttons = new JButton[options.buttons.length];
            for (int i = 0; i < buttons.length; i++) {
                Object button = options.buttons[i];
                buttons[i] = new JButton(button.toString());
                buttons[i].addActionListener(e -> {
                    // A button that isn't a DialogAction always closes the dialog; a DialogAction
                    // closes it only when performed returns true.
                    if (!(button instanceof DialogAction) || ((DialogAction)button).performed(dialog)) {
                        answer[0] = button;
                        dialog.dispose();
                    }
                });
            }
            // An array makes JOptionPane stack the message above the extra component.
            Object content = extraComponent == null ? message : new Object[]{message, extraComponent};
            int messageType = options.icon == null ? JOptionPane.PLAIN_MESSAGE : options.icon.messageType;
            // The buttons are JButtons made here, so the answer comes from their listeners, not
            // from JOptionPane's value.
            JOptionPane pane = new JOptionPane(content, messageType, JOptionPane.DEFAULT_OPTION, null, buttons, buttons[0]);
            dialog.setContentPane(pane);
            // Enter presses the first button, the default choice.
            dialog.getRootPane().setDefaultButton(buttons[0]);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
            dialog.setVisible(true);
            // Closing the window without a button leaves answer[0] null, which gives the last
            // button: Cancel, No and so on.
            return answer[0] != null ? answer[0] : options.buttons[options.buttons.length - 1];
        });
    }
}
