/*
 * Shows a Swing dialog with a note label and a progress bar that background work can drive. Every
 * update method queues its change on the event thread with invokeLater, so a worker thread can
 * call them directly. The bar stays indeterminate until setMaximum runs. Cancellation is a
 * volatile flag that tracks visibility, so the worker can poll isCanceled between steps.
 */
package com.beldevia.util;

import com.beldevia.ui.TDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressDialog extends TDialog implements Progress{

	private final JLabel label = new JLabel();
	private final JProgressBar progress = new JProgressBar();

	private volatile boolean canceled = false;

	public ProgressDialog(Window parent, String title){
		this(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
	}

	public ProgressDialog(Window parent, String title, Dialog.ModalityType type){
		super(parent,title,type);
		setHelpKey(title);
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		getContentPane().add(label, BorderLayout.NORTH);
		progress.setIndeterminate(true);
		progress.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		getContentPane().add(progress);
		pack();
		setLocationRelativeTo(parent);
	}

	@Override
	public void activate() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				setVisible(true);
			}
		});
	}

	@Override
	public void done() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				dispose();
			}
		});
	}
	@Override
	public void setVisible(boolean visible) {
		// Hiding the dialog, including by closing it, marks it canceled, and showing it again
		// clears the flag. Before activate's queued setVisible(true) runs, the flag keeps its
		// initial false.
		canceled = !visible;
		super.setVisible(visible);
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setMaximum(final int max) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				progress.setIndeterminate(false);
				progress.setMaximum(max);
			}});
	}

	@Override
	public void setNote(final String note) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				label.setText(note);
				// Repacking resizes the dialog so a longer note is not clipped.
				pack();
			}
		});
	}

	@Override
	public void setProgress(final int p) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				progress.setValue(p);
			}
		});
	}

	@Override
	public void step() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				// The value is read on the event thread, so queued steps add up in call order even
				// after setProgress calls.
				progress.setValue(progress.getValue()+1);
			}
		});
	}

}
