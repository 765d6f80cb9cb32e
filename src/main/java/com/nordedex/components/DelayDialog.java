package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import jebl.util.ProgressListener;

/**
 * Runs a task and waits for it, showing a modal progress dialog only if the task takes longer than
 * a moment. Called on the event dispatch thread, the task runs on a background thread while the
 * interface keeps painting; called elsewhere, the task runs on the calling thread.
 * When {@link Geneious#isHeadless()} no dialog is shown.
 */
public final class DelayDialog {

    /**
     * A task that finishes within one second never shows the dialog.
     */
    private static final int DELAY_MILLIS = 1000;
    /**
     * The bar's resolution: a fraction of 0.25 shows as 250 of 1000.
     */
    private static final int PROGRESS_STEPS = 1000;

    private DelayDialog() {
    }

    /**
     * Runs a task that can't be cancelled.
     *
     * @param parent  the component whose window the dialog blocks, or null
     * @param message the message the dialog shows
     */
    public static void executeTask(@Nullable Component parent, String message, Runnable task) {
        executeTask(parent, message, progress -> {
            task.run();
            return null;
        }, false);
    }

    /**
     * @param parent     the component whose window the dialog blocks, or null
     * @param message    the message the dialog shows
     * @param cancelable whether the dialog offers a Cancel button; the task sees it through its progress listener
     * @return the task's result
     */
    public static <T> T executeTask(@Nullable Component parent, String message, RunnableWithProgress<T> task, boolean cancelable) {
        if (Geneious.isHeadless()) {
            // Headless, the task runs on the calling thread with a listener that cannot be
            // cancelled.
            return task.run(ProgressListener.EMPTY);
        }
        Progress progress = new Progress(message);
        // The timer fires on the event dispatch thread; showDialog then blocks inside the modal
        // setVisible until closeDialog runs.
        Timer timer = new Timer(DELAY_MILLIS, e -> progress.showDialog(parent, cancelable));
        timer.setRepeats(false);
        timer.start();
        // Off the event dispatch thread, the task runs here; cleanup is posted to the event
        // dispatch thread because the timer and dialog belong to it.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                return task.run(progress);
            } finally {
                SwingUtilities.invokeLater(() -> {
                    timer.stop();
                    progress.closeDialog();
                });
            }
        }

        // On the event dispatch thread, a secondary loop keeps dispatching events, including
        // painting and the timer, while the worker runs.
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Every Throwable is caught so the failure can be rethrown on the calling thread once the
        // loop returns.
        Thread worker = new Thread(() -> {
            try {
                result.set(task.run(progress));
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                // runs inside loop.enter(), so the loop is never exited before it is entered
                SwingUtilities.invokeLater(() -> {
                    timer.stop();
                    progress.closeDialog();
                    loop.exit();
                });
            }
        }, message);
        worker.start();
        // Returns only after loop.exit() has run on the event dispatch thread.
        loop.enter();
        Throwable t = failure.get();
        // Unchecked exceptions and errors are rethrown unchanged; anything else is wrapped in a
        // RuntimeException.
        if (t instanceof RuntimeException) {
            throw (RuntimeException)t;
        }
        if (t instanceof Error) {
            throw (Error)t;
        }
        if (t != null) {
            throw new RuntimeException(t);
        }
        // Null when the task itself returned null.
        return result.get();
    }

    /**
     * The task's progress listener, and the dialog that shows it once the delay has passed.
     */
    private static class Progress extends ProgressListener {
        private final String message;
        /**
         * Written by the task's thread and read on the event dispatch thread, hence volatile.
         */
        private volatile boolean canceled;
        /**
         * A negative fraction means indeterminate progress.
         */
        private volatile double fraction = -1;
        private volatile String progressMessage;

        // touched on the event dispatch thread only
        private JDialog dialog;
        private JProgressBar bar;
        private JLabel label;

        Progress(String message) {
            this.message = message;
        }

        void showDialog(@Nullable Component parent, boolean cancelable) {
            // A null parent stays null, a Window is used as it is, and any other component is
            // replaced by its window.
            Window owner = parent == null || parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent);
            // Application-modal, so the user cannot act on any other window while the task runs.
            dialog = new JDialog(owner, message, JDialog.ModalityType.APPLICATION_MODAL);
            label = new JLabel(message);
            bar = new JProgressBar(0, PROGRESS_STEPS);
            JPanel content = new JPanel(new BorderLayout(0, 8));
            content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            content.add(label, BorderLayout.NORTH);
            content.add(bar, BorderLayout.CENTER);
            if (cancelable) {
                JButton cancel = new JButton("Cancel");
                cancel.addActionListener(e -> cancel());
                JPanel buttons = new JPanel(new BorderLayout());
                buttons.add(cancel, BorderLayout.EAST);
                content.add(buttons, BorderLayout.SOUTH);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        cancel();
                    }
                });
            }
            // The window's close button never disposes the dialog; when cancelable it only
            // requests cancellation, and only closeDialog disposes it.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.setContentPane(content);
            // Applies progress and messages reported before the dialog existed.
            update();
            dialog.pack();
            // At least 350 pixels wide, so a short message doesn't leave a narrow dialog.
            dialog.setSize(Math.max(dialog.getWidth(), 350), dialog.getHeight());
            dialog.setLocationRelativeTo(owner);
            dialog.setVisible(true); // blocks, handling events, until closeDialog()
        }

        void closeDialog() {
            // The dialog is null when the task finished before the timer fired.
            if (dialog != null) {
                dialog.dispose();
            }
        }

        private void cancel() {
            canceled = true;
            // This label stays, because update never replaces the label once cancelled.
            label.setText("Cancelling\u2026");
        }

        private void update() {
            // Before the dialog exists, values stay in the fields and are applied by showDialog.
            if (dialog == null) {
                return;
            }
            bar.setIndeterminate(fraction < 0);
            if (fraction >= 0) {
                bar.setValue((int)Math.round(fraction * PROGRESS_STEPS));
            }
            if (progressMessage != null && !progressMessage.isEmpty() && !canceled) {
                label.setText(progressMessage);
            }
        }

        @Override
        protected void _setProgress(double fractionCompleted) {
            fraction = fractionCompleted;
            // The setters may be called from the task's thread, so Swing components are updated
            // only through the event dispatch thread.
            SwingUtilities.invokeLater(this::update);
        }

        @Override
        protected void _setIndeterminateProgress() {
            fraction = -1;
            SwingUtilities.invokeLater(this::update);
        }

        @Override
        protected void _setMessage(String message) {
            progressMessage = message;
            SwingUtilities.invokeLater(this::update);
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }
    }
}
