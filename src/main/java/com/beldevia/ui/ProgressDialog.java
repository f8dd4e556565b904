package com.beldevia.ui;

import com.beldevia.db.Progress;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * A progress dialog shown while opening the database. It shows a
 * label describing the current phase or record and a progress bar
 * counting the records of the current phase.
 */
public class ProgressDialog implements Progress {
    private final JDialog openDB;
    private final JLabel label;
    private final JProgressBar progress;
    private int value;

    /**
     * Create the progress dialog; it is shown by {@link #activate}.
     * @param parent owner frame for the dialog.
     */
    public ProgressDialog(Frame parent) {
        // Not modal, so activate returns immediately while the caller keeps working.
        this.openDB = new JDialog(parent, "Opening database");
        openDB.setLayout(new BorderLayout());
        this.label = new JLabel("Opening database...");
        openDB.add(label, BorderLayout.NORTH);
        this.progress = new JProgressBar();
        // Indeterminate until the first startPhase supplies a record count.
        progress.setIndeterminate(true);
        openDB.add(progress, BorderLayout.SOUTH);
        openDB.pack();
        openDB.setLocationRelativeTo(parent);
    }

    public void activate() {
        openDB.setVisible(true);
    }

    public void startPhase(String phase, int max) {
        label.setText(phase);
        progress.setIndeterminate(false);
        progress.setMaximum(max);
        // The count restarts at zero for each phase. Example: with max 10, ten setNote calls fill
        // the bar.
        progress.setValue(value = 0);
    }

    public void setNote(String note) {
        label.setText(note);
        // Each note advances the bar by one record. Values past the maximum are clamped by the
        // progress bar model.
        progress.setValue(++value);
    }

    public void done() {
        // Disposes the dialog, so it is not meant to be shown again afterwards.
        openDB.dispose();
    }
}
