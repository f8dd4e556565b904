/*
 * Asks twice before permanently deleting a list of selected items, then deletes them one at a time
 * on a background thread while a progress dialog shows how far it has got. perform opens a frame
 * that lists the items in a table built from the column specs and shows the first warning. Its
 * Delete button opens a modal second confirmation. Answering 'd' starts the worker thread, which
 * calls the subclass's delete for each item; any other answer closes the frame.
 */
package com.beldevia.ui;

import com.beldevia.data.Columns;
import com.beldevia.util.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class DeleteAction<T> extends MultiSelectionAction<T> {
	private final MessageFormat firstMessageFormat;
	private final MessageFormat secondMessageFormat;
	private final Columns.ColumnSpec[] tableColumns;

	public DeleteAction(String label, Selection<T> selection, String kind, Columns.ColumnSpec... columns) {
		super(label, selection);
		// The choice pattern picks singular or plural from the item count: with kind "session", a
		// count of 1 gives "this session" and a count of 3 gives "these 3 sessions".
		firstMessageFormat = new MessageFormat(
			"<html>Are you sure you want to <font color=red><b>PERMANENTLY DELETE</b></font> {0,choice,1#this "
				+ kind + "|1<these {0,number} " + kind + "s}?");
		secondMessageFormat = new MessageFormat(
			"You are about to permanently delete {0,choice,1#this " + kind + "|1<these {0,number} " + kind + "s}."
				+ " You will not be able to recover this data if you delete it.");
		// The column specs are kept for the table in DeleteFrame, which lists the items about to
		// be deleted.
		tableColumns = columns;
	}
	
	@Override
	protected void perform(final List<T> items) {
		new DeleteFrame(items);
	}

	/**
	 * Called on the "delete-items" thread, not the Swing thread, once per item in list order.
	 */
	protected abstract void delete(T item);

	private class DeleteFrame extends TFrame {
		public DeleteFrame(final List<T> items) {
			super("Delete");
			setLayout(new BorderLayout());

			CustomTableModel<T> tableModel = new CustomTableModel<T>(items, tableColumns);
			JTable deleteList = new JTable(tableModel, tableModel.getColumnModel());
			// The table only displays the items; row selection is turned off because nothing here
			// uses it.
			deleteList.setRowSelectionAllowed(false);
			JScrollPane scrollPane = new JScrollPane(deleteList);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

			// The count goes in as the single format argument {0}, which drives the choice between
			// singular and plural.
			String msg = firstMessageFormat.format(new Integer[] { items.size() });
			JLabel label = new JLabel(msg);
			label.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
			add(label, BorderLayout.NORTH);
			add(scrollPane, BorderLayout.CENTER);

			final DisposeAction cancelAction = new DisposeAction(this, "Cancel");
			JPanel buttons = new JPanel(new FlowLayout());
			JButton button;
			buttons.add(button = new JButton(new AbstractAction("Delete") {
				public void actionPerformed(ActionEvent e) {
					String msg = secondMessageFormat.format(new Integer[] { items.size() });
					// The dialog returns the mnemonic char of the chosen button; every answer
					// other than 'd' goes to the else branch and closes the frame.
					final char response = TOptionPane.showOptionDialog(
						DeleteFrame.this, msg,
						"Really Delete?", 
						new TButton[] {
							new TButton("Delete", 'd'),
							new TButton("Cancel",'c')
						}, 'c', 'c', Dialog.ModalityType.DOCUMENT_MODAL);
					if (response == 'd') {
						final ProgressDialog p = new ProgressDialog(asWindow(), "Deleting selected items...");
						JPanel buttons = new JPanel();
						buttons.add(new JButton(new AbstractAction("Cancel") {
							public void actionPerformed(ActionEvent e) {
								p.setVisible(false);
							}
						}));
						p.getContentPane().add(buttons, BorderLayout.SOUTH);
						p.setMinimumSize(new Dimension(300, 100));
						p.pack();
						// The maximum equals the item count, so each step() after a deleted item
						// moves the bar by one item.
						p.setMaximum(items.size());

						new Thread("delete-items") {
							@Override
							public void run() {
								// i is 1-based for the note: the second of five items shows
								// "Deleting item 2 of 5...".
								int i = 0;
								try {
									for (T item : items) {
										i++;
										p.setNote("Deleting item " + i + " of " + items.size() + "...");
										delete(item);
										p.step();
										// Cancellation is checked only after the current item's
										// delete returns, so an item already being deleted is
										// finished before the loop stops.
										if (p.isCanceled()) {
											break;
										}
									}
								} finally {
									// The finally block closes out the progress dialog even when
									// delete throws partway through the list.
									p.done();
								}
							}
						}.start();
						// The worker is started before activate, and the frame is disposed
						// afterwards, so only the progress dialog stays open.
						p.activate();
						dispose();
					} else {
						// DisposeAction ignores its event, so passing null simply disposes this
						// frame.
						cancelAction.actionPerformed(null);
					}
				}
			}));
			button.setMnemonic(KeyEvent.VK_D);
			// second button
			buttons.add(button = new JButton(cancelAction));
			button.setMnemonic(KeyEvent.VK_C);
			// help third
			getRootPane().setDefaultButton(button);
			buttons.add(getHelpButton());

			add(buttons, BorderLayout.SOUTH);

			pack();
			setLocationRelativeTo(null);
			setVisible(true);
		}
	}
}
