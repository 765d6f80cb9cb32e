package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import jebl.util.ProgressListener;

/**
 * A window showing the progress of a task, with a button to cancel it. It is the task's
 * {@link ProgressListener}: it opens when created and closes when the progress reaches 1,
 * on {@link #setComplete()} or on {@link #cancel()}. It may be used from any thread.
 * When {@link Geneious#isHeadless()} it shows nothing but still tracks progress and cancellation.
 */
public class ProgressFrame extends ProgressListener {

    /**
     * Resolution of the bar: a fraction of 0.4567 is shown as 457 of 1000 steps.
     */
    private static final int PROGRESS_STEPS = 1000;

    /**
     * Fixed at construction. When false, no window is ever made and every change to it is dropped,
     * but cancellation is still tracked.
     */
    private final boolean showing;
    private volatile boolean canceled;
    /**
     * Set by close on any thread and read on the event thread by createWindow, so a frame closed
     * before its window is built never opens one.
     */
    private volatile boolean closed;

    // touched on the event dispatch thread only
    private JDialog window;
    private JLabel messageLabel;
    private JProgressBar progressBar;
    private JButton cancelButton;

    public ProgressFrame(String title, String message) {
        this(title, message, null);
    }

    /**
     * @param title   the window's title
     * @param message the message shown above the progress bar
     * @param owner   the window this one belongs to, or null
     */
    public ProgressFrame(String title, String message, @Nullable Window owner) {
        showing = !Geneious.isHeadless();
        if (showing) {
            // The window is built later on the event dispatch thread, so the constructor can be
            // called from any thread and returns at once.
            SwingUtilities.invokeLater(() -> createWindow(title, message, owner));
        }
    }

    private void createWindow(String title, String message, @Nullable Window owner) {
        // The frame was completed or canceled before this ran, so nothing is built and window
        // stays null.
        if (closed) {
            return;
        }
        window = new JDialog(owner, title);
        // The title bar's close button acts as Cancel, so the task is told to stop rather than
        // left running behind a hidden window.
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        messageLabel = new JLabel(message);
        progressBar = new JProgressBar(0, PROGRESS_STEPS);
        // Stays indeterminate until the first fraction below 1 is reported.
        progressBar.setIndeterminate(true);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancel());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.add(cancelButton);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(messageLabel, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        window.setContentPane(content);
        window.pack();
        // At least 400 pixels wide, so a short message doesn't leave a narrow bar.
        window.setSize(Math.max(window.getWidth(), 400), window.getHeight());
        window.setLocationRelativeTo(owner);
        window.setVisible(true);
    }

    @Override
    protected void _setProgress(double fractionCompleted) {
        // A fraction of 1 or more closes the window rather than showing a full bar.
        if (fractionCompleted >= 1.0) {
            setComplete();
            return;
        }
        onEventThread(() -> {
            progressBar.setIndeterminate(false);
            // For example, 0.25 sets the bar to 250 of 1000.
            progressBar.setValue((int)Math.round(fractionCompleted * PROGRESS_STEPS));
        });
    }

    @Override
    protected void _setIndeterminateProgress() {
        onEventThread(() -> progressBar.setIndeterminate(true));
    }

    @Override
    protected void _setMessage(String message) {
        onEventThread(() -> messageLabel.setText(message));
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Cancels the task and closes the window.
     */
    public void cancel() {
        // Set before closing, so isCanceled already returns true by the time the window goes.
        canceled = true;
        close();
    }

    /**
     * Marks the task finished and closes the window.
     */
    public void setComplete() {
        close();
    }

    public void setCancelButtonLabel(String label) {
        onEventThread(() -> cancelButton.setText(label));
    }

    private void close() {
        closed = true;
        onEventThread(() -> window.dispose());
    }

    /**
     * Runs a change to the window on the event dispatch thread, after the window is made and while it is open.
     */
    private void onEventThread(Runnable change) {
        if (showing) {
            SwingUtilities.invokeLater(() -> {
                // Changes are dropped while window is null, because the frame closed before it was
                // built, and after dispose, when the window is no longer displayable.
                if (window != null && window.isDisplayable()) {
                    change.run();
                }
            });
        }
    }
}
