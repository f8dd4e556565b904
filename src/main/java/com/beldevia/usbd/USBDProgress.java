/*
 * Modal progress dialog driven from a worker thread while device commands run. It shows a note, an
 * optional second note, a bar with an elapsed-time clock, and a Cancel button. Most setters queue
 * their Swing changes with invokeLater so the worker can call them directly. Cancel only raises a
 * flag that the worker polls through isCanceled, which clears it on read. step runs one command on
 * the caller's thread and then adds one to the bar.
 */
package com.beldevia.usbd;

import com.beldevia.ui.TDialog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class USBDProgress extends TDialog {

    private static final Logger logger = Logger.getLogger(USBDProgress.class);

    private final JLabel note = new JLabel();

    private final JProgressBar progress = new JProgressBar();

    /** Extra information under the note; empty shows nothing. */
    private final JLabel secondNote = new JLabel();

    /** Elapsed time since setClockEnabled(true), beside the bar. */
    private final JLabel clock = new JLabel();
    /**
     * Fires once a second on the event thread to refresh the clock text.
     */
    private final Timer clockTimer;
    private long clockStart;

    private final JButton cancel;

    /**
     * volatile because the Cancel action writes it on the event thread while the worker thread
     * reads it.
     */
    private volatile boolean canceled = false;

    public USBDProgress(Window parent) {
        super(parent, "", true);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(note);
        p.add(secondNote);
        p.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        add(p, BorderLayout.NORTH);
        p = new JPanel();
        p.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        p.add(progress);
        p.add(clock);
        add(p, BorderLayout.CENTER);

        // Does not interrupt the running command; the worker must poll isCanceled to stop.
        AbstractAction cancelAction = new AbstractAction("Cancel") {

            @Override
            public void actionPerformed(ActionEvent e) {
                setNote("Canceling...");
                canceled = true;
            }
        };
        cancel = new JButton(cancelAction);
        // Escape anywhere in the window triggers the same cancel action.
        cancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        cancel.getActionMap().put("cancel", cancelAction);
        p = new JPanel();
        p.add(cancel);
        add(p, BorderLayout.SOUTH);

        clockTimer = new Timer(1000, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Example: 125000 ms elapsed gives 125 s, shown as "2:05".
                long seconds = (System.currentTimeMillis() - clockStart) / 1000;
                clock.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
            }
        });
    }

    /** For the time before a maximum is known. */
    public void setIndeterminate(final boolean indeterminate) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                progress.setIndeterminate(indeterminate);
            }
        });
    }

    public void setSecondNote(final String text) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                secondNote.setText(text);
                // Repacks so the dialog grows or shrinks with the second note.
                pack();
            }
        });
    }

    /** Shows the time elapsed from now on, or stops and clears it. */
    public void setClockEnabled(final boolean enabled) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (enabled) {
                    // Restarting resets the clock to zero rather than resuming.
                    clockStart = System.currentTimeMillis();
                    clock.setText("0:00");
                    clockTimer.start();
                } else {
                    clockTimer.stop();
                    clock.setText("");
                }
            }
        });
    }

    /** The Cancel button comes back with the next step. */
    public void hideCancelUntilNextStep() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                cancel.setVisible(false);
            }
        });
    }

    public void done() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                setVisible(false);
            }
        });
    }

    @Override
    public void setVisible(final boolean b) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                USBDProgress.super.setVisible(b);
            }
        });
        // The flag is cleared at once on the calling thread, before the queued hide runs, so a
        // pending cancel never carries over to the next use.
        if (!b) {
            canceled = false;
        }
    }

    public boolean isCanceled() {
        // Read-and-clear: a second call returns false unless Cancel is pressed again.
        boolean ret = canceled;
        canceled = false;
        return ret;
    }

    public void setMaximum(int max) {
        progress.setMaximum(max);
        // Resets the bar to zero so step increments count from the start of the new range.
        setProgress(0);
    }

    public void setNote(final String note) {
        logger.info(note);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Only a longer note repacks and recenters, so a shorter note keeps the current
                // size.
                boolean larger = note.length() > USBDProgress.this.note.getText().length();
                USBDProgress.this.note.setText(note);
                if (larger) {
                    pack();
                    setLocationRelativeTo(null);
                }
                // The first note is what makes the dialog appear.
                if (!isVisible()) {
                    setVisible(true);
                }
            }
        });
    }

    public void setProgress(final int progress) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                USBDProgress.this.progress.setValue(progress);
            }
        });
    }

    /** Runs one command as a single progress step. */
    public void step(String note, USBDCommand command, USBD device) throws USBDException,
            IOException {
        setNote(note);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Brings back a Cancel button hidden by hideCancelUntilNextStep.
                cancel.setVisible(true);
            }
        });
        // Runs on the caller's thread; if it throws, the bar is not advanced.
        command.run(device);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The current value is read on the event thread, so queued increments add up in
                // order; the bar fills once the number of finished steps reaches the maximum.
                USBDProgress.this.progress.setValue(USBDProgress.this.progress.getValue() + 1);
            }
        });
    }
}
