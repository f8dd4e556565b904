/*
 * Shows a small dialog with a label and a progress bar while a database opens, driven through the
 * Progress interface from whatever thread does the work. Each Swing change is queued with
 * invokeLater, so calls return at once and their effects appear on the event thread in call order;
 * activate shows the dialog and done disposes it.
 */
package com.beldevia.ui;

import com.beldevia.util.Progress;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Progress shown in a dialog while the database is opened, associated with the parent.
 *
 */
public class OpenDBProgressDialog implements Progress {

  private final TDialog openDB;
  private final JLabel label;
  private final JProgressBar progress;
  /**
   * Last progress value, kept on the caller's side so step can count on from it.
   */
  private int value;

  public OpenDBProgressDialog (final TFrame parent) {
    openDB = new TDialog(parent,"Opening database");
    openDB.setLayout(new BorderLayout());
    label = new JLabel("Opening database...");
    openDB.add(label,BorderLayout.NORTH);
    progress = new JProgressBar();
    progress.setIndeterminate(true);
    openDB.add(progress,BorderLayout.SOUTH);
    openDB.pack();
    openDB.setLocationRelativeTo(parent);
  }

  @Override
  public boolean isCanceled ()
  {
    // The dialog offers no way to cancel, so the work is never told to stop.
    return(false);
  }

  @Override
  public void activate ()
  {
    SwingUtilities.invokeLater(new Runnable() { public void run() { openDB.setVisible(true); } });
  }
  
  public void setDialogToBlock() {
	  SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
			// Queued like activate, so calling this first makes the dialog modal before it is
			// shown.
			openDB.setModal(true);
			openDB.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}
	});	  
  }

  @Override
  public void setNote (final String note)
  {
    SwingUtilities.invokeLater(new Runnable() { public void run() { label.setText(note); openDB.pack(); } });
  }

  @Override
  public void setMaximum (final int max)
  {
    // The bar stays indeterminate until a maximum is known.
    SwingUtilities.invokeLater(new Runnable() { public void run() { progress.setIndeterminate(false); progress.setMaximum(max); } });
  }

  @Override
  public void setProgress (final int p)
  {
    value = p;
    // The task reads the field when it runs, not p, so after setProgress(3) followed quickly by
    // step() both queued tasks may show 4.
    SwingUtilities.invokeLater(new Runnable() { public void run() { progress.setValue(value); } });
  }

  @Override
  public void step ()
  {
    setProgress(++value);
  }

  @Override
  public void done ()
  {
    SwingUtilities.invokeLater(new Runnable() { public void run() { openDB.dispose(); } });
  }
}
