/*
 * Holds the uncredited test files found during an import and lets the user reject them, which logs
 * an error per file with the import manager, or credit and import them using credits on an
 * attached device. A CardLayout swaps between an empty-state message and a table of the queued
 * files, and updateForCount keeps the manager's tab count and the shown card in step with the
 * list. Crediting checks the device's credits on a background thread, optionally asks for
 * confirmation, then credits and imports each selected file on a second thread behind a progress
 * dialog. The processingSelected flag and the selectedRows snapshot link these steps and make
 * overlapping requests return early.
 */
package com.beldevia.ui;

import com.jgoodies.binding.list.ArrayListModel;
import com.beldevia.data.TestInfo;
import com.beldevia.db.UninterpretedTableModel;
import com.beldevia.file.InvalidTovaFileException;
import com.beldevia.file.Tova7File;
import com.beldevia.file.TovaFileImport;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.util.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UncreditedFilesTab extends ImportTab {
	/**
	 * Handed to the table model, so row indexes from the table are used directly as indexes into
	 * this list.
	 */
	private final ArrayListModel<Tova7File> uninterpretedTests = new ArrayListModel<Tova7File>();

	private final JTable table;

	private final ImportManager importManager;

	private final JButton rejectButton;

	private final JButton creditButton;

	private final TovaFileImport tfi;

	/** Ignore nested requests while processing */
	private boolean processingSelected = false;

	/** The currently selected rows. Valid only while processingSelected = true */
	private int[] selectedRows;

	/** True if user should be asked to confirm interpretation */
	private boolean doConfirm = true;

	/**
	 * Card names for the CardLayout: NONE shows the empty-state message and SOME shows the table.
	 */
	private static String NONE = "Empty", SOME = "Some";

	private final CardLayout cl;

	/**
	 * Create a new UncreditedFilesTab to handle tests that were found in the import
	 * directory as uninterpreted (ie not credited).
	 * 
	 * @param importManager
	 *            the import manager that owns this tab.
	 */
	public UncreditedFilesTab(ImportManager importManager, TovaFileImport tovaFileImport) {
		this.importManager = importManager;
		this.tfi = tovaFileImport;

		setLayout(cl = new CardLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel p = new JPanel();
		p.add(new JLabel("<html><i>There are currently no uncredited files to resolve.</i>"));

		JPanel nonePanel = new JPanel(new BorderLayout());
		nonePanel.add(p, BorderLayout.CENTER);
		add(nonePanel, NONE);

		JPanel tabPanel = new JPanel(new BorderLayout());
		tabPanel
				.add(
						new JLabel(
								"These files were not interpreted in the T.O.V.A. 7. If you want to import these files, you must credit them first."),
						BorderLayout.NORTH);
		tabPanel.setVisible(true);
		add(tabPanel, SOME);

		table = new JTable();
		table.setModel(new UninterpretedTableModel(uninterpretedTests));

		// handle table selection changes
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				updateButtons(table.getSelectedRowCount());
			}
		});

		JScrollPane scrollPane;
		tabPanel.add(scrollPane = new JScrollPane(table), BorderLayout.CENTER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		Box buttonPanel = Box.createHorizontalBox();

		creditButton = new JButton(new AbstractAction("Credit and Import") {
			public void actionPerformed(ActionEvent event) {
				if (processingSelected) {
					return;
				}
				processingSelected = true;
				// The selection is captured here on the event thread, and every later step uses
				// this snapshot rather than the live selection.
				selectedRows = table.getSelectedRows();

				new Thread(new Runnable() {
					public void run() {
						int credits;
						try {
							// The result of the credit command is compared with the number of
							// selected files; any failure, such as no device, shows an error and
							// clears the flag.
							credits = USBD.run(USBDCommands.credit);
						} catch (Exception ex) {
							new ErrorDialog(ex,
									"To use credits, a T.O.V.A. device must be attached.");
							processingSelected = false;
							return;
						}

						// With 3 rows selected and 2 credits, the user is offered to order more
						// and nothing is interpreted; the flag is cleared on the event thread
						// after the prompt.
						if (credits < selectedRows.length) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									int ret = JOptionPane
											.showConfirmDialog(
													null,
													NarrowOptionMessage
															.get("The attached device does not have enough test credits to interpret these tests. Would you like to order more now?"),
													"Credits", JOptionPane.YES_NO_OPTION,
													JOptionPane.INFORMATION_MESSAGE);
									if (ret == JOptionPane.YES_OPTION) {
										SubjectsFrame.getMainWindow().orderCredits();
									}
									processingSelected = false;
								}
							});
							return;
						}

						// Back on the event thread, the user is either asked first or the files
						// are interpreted at once, and the import manager moves on when no files
						// remain.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (doConfirm) {
									confirmInterp();
								} else {
									interpretTests();
								}
								if (uninterpretedTests.isEmpty()) {
									importManager.nextTab();
								}
							}
						});
					}
				}).start();
			}
		});
		creditButton.setMnemonic(KeyEvent.VK_I);
		buttonPanel.add(creditButton);

		rejectButton = new JButton(new AbstractAction("Reject") {
			public void actionPerformed(ActionEvent event) {
				if (processingSelected) {
					return;
				}
				processingSelected = true;
				selectedRows = table.getSelectedRows();

				// Removes from the highest index down, because getSelectedRows is ascending and
				// removing a lower row first would shift the later ones: rows {1, 3} remove 3,
				// then 1.
				for (int i = selectedRows.length - 1; i >= 0; i--) {
					Tova7File t = uninterpretedTests.remove(selectedRows[i]);
					String source = t.getSource();
					importManager.addError(source, "Uninterpreted file was rejected by the user.");
				}
				// Updates the tab count and moves to the next tab when the list is now empty.
				updateForCount();
				processingSelected = false;
			}
		});
		rejectButton.setMnemonic(KeyEvent.VK_R);
		buttonPanel.add(rejectButton);
		p = new JPanel();
		p.add(buttonPanel);
		tabPanel.add(p, BorderLayout.SOUTH);

		updateButtons(0);
	}

	/**
	 * Interpret the currently selected data files.
	 */
	private void interpretTests() {
		final ProgressDialog p = new ProgressDialog(importManager, "Import");
		// One progress step per selected file, taken only after a file is imported, so failed
		// files leave the bar short of its maximum.
		p.setMaximum(selectedRows.length);
		p.setNote("Crediting tests...");
		new Thread("matching-subject-imported") {
			public void run() {
				// Works from the last selected row down, so each removal leaves the lower row
				// indexes still valid.
				for (int i = selectedRows.length - 1; i >= 0; i--) {
					Tova7File t = uninterpretedTests.get(selectedRows[i]);
					String source = t.getSource();
					t
							.addProblem("Uninterpreted data file was interpreted during import (original data file was left uninterpreted).");
					try {
						t.creditTest();
						TestInfo test = t.getTestInfo();
						tfi.handleTest(source, test, true, false);
						removeOnEventThread(selectedRows[i]);
					} catch (IOException e) {
						new ErrorDialog(e, "T.O.V.A. device failed");
						break;
					} catch (USBDDeviceMissingException e) {
						new ErrorDialog(e, "To use credits, a T.O.V.A. device must be attached");
						break;
					} catch (USBDException e) {
						new ErrorDialog(e, "T.O.V.A. device failed");
						break;
					} catch (InvalidTovaFileException e) {
						new ErrorDialog(e, "Failed to import '" + source + "'");
						continue;
					}
					p.step();
				}
				// The flag is cleared on this worker thread once the loop ends, and updateForCount
				// then updates the tab count and the shown card.
				processingSelected = false;
				updateForCount();
				// Refresh the credits
				try {
					// Both the result and any failure are ignored, since the imports have already
					// finished.
					USBD.run(USBDCommands.credit);
				} catch (Exception ignored) {
				}
				p.done();
			}
		}.start();
		// Activated after the worker thread starts; the worker closes it through done.
		p.activate();
	}

	/**
	 * Ask the user whether to proceed with interpreting the currently
	 * selected test
	 */
	private void confirmInterp() {
		// confirm
		final TDialog confirmDialog = new TDialog(importManager, "Interpret?", true);
		confirmDialog.setLayout(new BorderLayout());
		// One credit per selected file: 1 gives "this file ... 1 credit." and 3 gives "these files
		// ... 3 credits."
		int credits = selectedRows.length;
		confirmDialog.add(new JLabel("Are you sure you want to interpret "
				+ (credits > 1 ? "these files" : "this file") + "? This will consume " + credits
				+ " credit" + (credits > 1 ? "s." : ".")), BorderLayout.NORTH);
		final JCheckBox checkBox;
		confirmDialog.add(checkBox = new JCheckBox("Don't ask me again"), BorderLayout.CENTER);
		checkBox.setSelected(false);
		JPanel buttonPanel = new JPanel();
		JButton b;
		buttonPanel.add(b = new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent event) {
				if (checkBox.isSelected()) {
					// From then on, later credit requests in this tab skip this dialog and
					// interpret at once.
					doConfirm = false;
				}
				confirmDialog.setVisible(false);
				interpretTests();
			}
		}));
		b.setMnemonic(KeyEvent.VK_O);
		buttonPanel.add(b = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent event) {
				// Cancel and closing the window only clear the flag; OK is the only path to
				// interpretTests.
				processingSelected = false;
				confirmDialog.setVisible(false);
			}
		}));
		b.setMnemonic(KeyEvent.VK_C);
		confirmDialog.add(buttonPanel, BorderLayout.SOUTH);
		confirmDialog.pack();
		confirmDialog.setLocationRelativeTo(null);
		confirmDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				processingSelected = false;
			}
		});
		confirmDialog.setVisible(true);
	}

	/**
	 * Called from both the event thread and the interpreting thread; the count is read once, and
	 * only the card switch is posted to the event thread.
	 */
	public void updateForCount() {
		final int count = uninterpretedTests.size();
		importManager.setCountForTab(this);
		if (count == 0) {
			importManager.nextTab();
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				cl.show(UncreditedFilesTab.this, count > 0 ? SOME : NONE);
			}
		});
	}

	/**
	 * Update the enabled states of the buttons accorning the the current
	 * selections.
	 */
	private void updateButtons(int count) {
		creditButton.setEnabled(count > 0);
		rejectButton.setEnabled(count > 0);
	}

	/**
	 * Blocks the worker until the row is removed on the event thread, so the next loop pass sees
	 * the shorter list; an interrupt stops the wait and restores the interrupt flag, and an
	 * exception from the removal is rethrown with its cause.
	 */
	private void removeOnEventThread(final int row) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					uninterpretedTests.remove(row);
				}
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * Add a file that was not interpreted in the T.O.V.A. 7. That is,
	 * the file lacks valid credit indicators. If the user accepts the file, it will
	 * be credited at the point and imported.
	 * 
	 * @param test
	 *            the file to add.
	 */
	public void addUninterpreted(final Tova7File test) {
		// The work runs on the event thread; a file whose source matches one already queued is not
		// added again and is reported as an error instead.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String source = test.getSource();
				for (Tova7File otherFile : uninterpretedTests) {
					if (otherFile.getSource().equals(source)) {
						importManager.addError(source, "Already queued as uninterpreted file.");
						return;
					}
				}
				uninterpretedTests.add(test);
				updateForCount();
			}
		});
	}

	public String getTabCaption() {
		// The caption carries the number of queued files, for example "Resolve Uncredited Files
		// (2)".
		return "Resolve Uncredited Files (" + uninterpretedTests.size() + ")";
	}

	public int getIssueCount() {
		return uninterpretedTests.size();
	}

	public boolean isEmpty() {
		return uninterpretedTests.isEmpty();
	}

	public void postPack() {
		// Shows the empty card; updateForCount switches to the table once files are queued.
		cl.show(this, NONE);
	}

}
