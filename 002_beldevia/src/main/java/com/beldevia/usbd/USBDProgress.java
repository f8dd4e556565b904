package com.beldevia.usbd;

import com.beldevia.ui.TDialog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class USBDProgress extends TDialog {

    private static final Logger logger = Logger.getLogger(USBDProgress.class);

    private final JLabel note = new JLabel();

    private final JProgressBar progress = new JProgressBar();

    /**
     * Set by Cancel or Escape; cleared when read or when the dialog is hidden.
     */
    private boolean canceled = false;

    public USBDProgress(Window parent) {
        super(parent, "", true);

        JPanel p = new JPanel();
        p.add(note);
        p.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        add(p, BorderLayout.NORTH);
        p = new JPanel();
        p.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        p.add(progress);
        add(p, BorderLayout.CENTER);

        AbstractAction cancelAction = new AbstractAction("Cancel") {

            @Override
            public void actionPerformed(ActionEvent e) {
                setNote("Canceling...");
                canceled = true;
            }
        };
        JButton cancel = new JButton(cancelAction);
        cancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        cancel.getActionMap().put("cancel", cancelAction);
        p = new JPanel();
        p.add(cancel);
        add(p, BorderLayout.SOUTH);
    }

    /**
     * Hides the dialog, which also clears the cancel flag.
     */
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
        if (!b) {
            canceled = false;
        }
    }

    public boolean isCanceled() {
        // Read-and-clear: a second call returns false until Cancel is pressed again.
        boolean ret = canceled;
        canceled = false;
        return ret;
    }

    public void setMaximum(int max) {
        progress.setMaximum(max);
        // A new maximum restarts the bar from zero.
        setProgress(0);
    }

    public void setNote(final String note) {
        logger.info(note);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Repacks and recenters only for longer text, so the dialog grows but never
                // shrinks; a note also reopens a hidden dialog.
                boolean larger = note.length() > USBDProgress.this.note.getText().length();
                USBDProgress.this.note.setText(note);
                if (larger) {
                    pack();
                    setLocationRelativeTo(null);
                }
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
        command.run(device);
        // Adds one to the bar's current value, so set the maximum to the number of steps first.
        setProgress(progress.getValue() + 1);
    }
}
