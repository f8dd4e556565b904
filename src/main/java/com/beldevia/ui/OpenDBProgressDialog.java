/*
 * Shows a label and a progress bar while the database opens, implementing Progress so a loading
 * task can report to it. Each method that touches Swing posts its work with invokeLater, so
 * callers may run on any thread. The bar stays indeterminate until setMaximum is called, and
 * done() disposes the dialog.
 */
package com.beldevia.ui;

import com.beldevia.util.Progress;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Progress display for opening the database.
 */
public class OpenDBProgressDialog extends TDialog implements Progress {

	private final JLabel label;
	private final JProgressBar progress;
	private int value;

	public OpenDBProgressDialog(Window parent) {
		super(parent, "Opening database");
		setLayout(new BorderLayout());
		label = new JLabel("Opening database...");
		add(label, BorderLayout.NORTH);
		progress = new JProgressBar();
		progress.setIndeterminate(true);
		add(progress, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
	}

	public void activate() {
		SwingUtilities.invokeLater(new Runnable(){public void run() {
			setVisible(true);
		}});
	}

	/**
	 * Makes the dialog document-modal and ignores the close button, so the user can neither
	 * dismiss it nor use the owner's document until done().
	 */
	public void setDialogToBlock() {
		SwingUtilities.invokeLater(new Runnable(){public void run() {
			setModal(true);
		    setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}});
	}

	public void setNote(final String note) {
		SwingUtilities.invokeLater(new Runnable(){public void run() {
			label.setText(note);
			pack();
		}});
	}

	public void setMaximum(final int max) {
		SwingUtilities.invokeLater(new Runnable(){public void run() {
			progress.setIndeterminate(false);
			progress.setMaximum(max);
		}});
	}

	/**
	 * The queued runnable reads the field when it runs, so several queued updates all show the
	 * latest value.
	 */
	public void setProgress(int newValue) {
		value = newValue;
		SwingUtilities.invokeLater(new Runnable(){public void run() {
			progress.setValue(value);
		}});
	}

	/**
	 * Advances by one from the last value set.
	 */
	public void step() {
		setProgress(++value);
	}

	public void done() {
		SwingUtilities.invokeLater(new Runnable(){public void run() {
			dispose();
		}});
	}

	/**
	 * Opening cannot be cancelled from this dialog.
	 */
	public boolean isCanceled() {
		return false;
	}
}
