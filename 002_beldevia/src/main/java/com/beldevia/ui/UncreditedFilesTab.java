/*
 * A card-layout tab keeps a queue of files that could not be interpreted, shown in a table, with a
 * placeholder card when the queue is empty. Files arrive through addUninterpreted on the event
 * thread, and one whose source is already queued is reported as an error instead. Credit and
 * Import reads the device's credit count on a background thread, then on the event thread either
 * asks for confirmation or goes straight to interpretTests, which credits each selected file on
 * another thread, passes it to the TovaFileImport and removes its row. Reject drops the selected
 * rows and reports each to the ImportManager, and the processingSelected flag with the
 * selectedRows snapshot keeps one action running at a time.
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

/**
 * Lists TOVA files which could not be interpreted.  Allows the user to credit these files to 
 * the TOVA device and then recheck them or reject them.
 */
@SuppressWarnings("serial")
public class UncreditedFilesTab extends ImportTab  {
	/**
	 * Backs the table model, so a table row index is also the index into this list; the removal
	 * loops rely on that.
	 */
	private final ArrayListModel<Tova7File> uninterpretedTests = new ArrayListModel<Tova7File>();
	private final JTable table;
	private final ImportManager importManager;
	private final JButton rejectButton, creditButton;
	private final TovaFileImport tfi;
	/**
	 * Set when an action starts and cleared on that action's exit paths: device error, too few
	 * credits, Cancel, closing the confirm dialog, or the end of interpretTests.
	 */
	private boolean processingSelected = false;
	/**
	 * Snapshot of the selection taken when a button is pressed; later steps read it rather than
	 * the live selection, and JTable returns it in ascending order.
	 */
	private int[] selectedRows;
	/**
	 * Becomes false once the user ticks "Don't ask me again" and presses OK, and stays false for
	 * this tab instance.
	 */
	private boolean doConfirm = true;
	private static String NONE = "Empty", SOME = "Some";
	private final CardLayout cl;
	public UncreditedFilesTab(ImportManager importManager, TovaFileImport tovaFileImport) {
		this.importManager = importManager;
		this.tfi = tovaFileImport;
		// The NONE card shows the placeholder and the SOME card shows the table and buttons;
		// updateForCount picks between them.
		setLayout(cl = new CardLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JPanel p = new JPanel();
		p.add(new JLabel("<html><i>There are currently no uncredited files to resolve.</i>"));
		JPanel nonePanel = new JPanel(new BorderLayout());
		nonePanel.add(p);
		add(nonePanel, NONE);
		
		JPanel tabPanel = new JPanel(new BorderLayout());
		tabPanel.add(new JLabel("These files were not interpreted in the T.O.V.A. 7. " +
				"If you want to import these files, you must credit them first."), BorderLayout.NORTH);
		tabPanel.setVisible(true);
		add(tabPanel, SOME);
		
		table = new JTable();
		table.setModel(new UninterpretedTableModel(uninterpretedTests));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Both buttons are enabled only while at least one row is selected.
				updateButtons(table.getSelectedRowCount());
			}
		});
		
		JScrollPane scrollPane;
		tabPanel.add(scrollPane = new JScrollPane(table), BorderLayout.CENTER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		Box buttonPanel = Box.createHorizontalBox();
		buttonPanel.add(creditButton = new JButton(new AbstractAction("Credit and Import") {
					public void actionPerformed(ActionEvent e) {
						if (processingSelected) return; // ignore additional clicks
						processingSelected = true; // we'll set it to false if there's a problem
						selectedRows = table.getSelectedRows();
						// The credit query runs off the event thread because USBD.run talks to the
						// device; anything that touches Swing is posted back with invokeLater.
						new Thread(new Runnable() {
							public void run() {
								// first we need to see if we have enough credit
								int credits;
								try {
									credits = USBD.run(USBDCommands.credit);
								} catch (Exception ex) {
									new ErrorDialog(ex, "To use credits, a T.O.V.A. device must be attached.");
									processingSelected = false;
									return;
								}
								
								// For example, 3 selected rows and 2 credits offer to order
								// credits and interpret nothing.
								if (credits < selectedRows.length) {
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											int ret = JOptionPane.showConfirmDialog(null,
													NarrowOptionMessage.get("The attached device does not have enough test credits to interpret these tests. Would you like to order more now?"),
													"Credits", JOptionPane.YES_NO_OPTION,
													JOptionPane.QUESTION_MESSAGE);
											
											if (ret == JOptionPane.YES_OPTION)
												SubjectsFrame.getMainWindow().orderCredits();
											processingSelected = false;
										}
									});
									return;
								}
								
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										if (doConfirm)
											confirmInterp();
										else
											interpretTests();
										if (uninterpretedTests.isEmpty())
											importManager.nextTab();
									}
								});
							}
						}).start();
						
					}
				}));
		creditButton.setMnemonic(KeyEvent.VK_I);
		
		buttonPanel.add(rejectButton = new JButton(new AbstractAction("Reject") {
			public void actionPerformed(ActionEvent e) {
				if (processingSelected) return; // ignore additional clicks
				processingSelected = true;
				selectedRows = table.getSelectedRows();
				// Removing from the highest index down keeps the remaining indexes valid: for rows
				// [1,3], row 3 goes first, whereas removing 1 first would shift old row 3 to 2.
				for (int i = selectedRows.length - 1; i >= 0; i--) {
					Tova7File t = uninterpretedTests.remove(selectedRows[i]);
					String source = t.getSource();
					importManager.addError(source, "Uninterpreted file was rejected by the user.");
				}
				// Refreshes the count and card, and moves to the next tab when the queue is now
				// empty.
				updateForCount();
				processingSelected = false;
			}
		}));
		rejectButton.setMnemonic(KeyEvent.VK_R);
		p = new JPanel();
		p.add(buttonPanel);
		tabPanel.add(p, BorderLayout.SOUTH);
		
		updateButtons(0);
	}

	/**
	 * Interpret the tests which the user has asked to be interpreted
	 */
	private void interpretTests() {
		ProgressDialog p = new ProgressDialog(importManager, "Import");
		// One progress step per file that is credited and handed to the import.
		p.setMaximum(selectedRows.length);
		p.setNote("Crediting tests...");
		
		new Thread("matching-subject-imported") {
			public void run() {
				// Walks the rows in reverse for the same reason as Reject, since each success
				// removes its row before the next, lower index is read.
				for (int i = selectedRows.length-1; i >= 0; i--) {
					Tova7File t = uninterpretedTests.get(selectedRows[i]);
					String source = t.getSource();
					t.addProblem("Uninterpreted data file was interpreted during import " +
							"(original data file was left uninterpreted).");
					
					// Device errors (IOException, missing device, USBDException) show a dialog and
					// stop the whole batch; an invalid file shows a dialog and moves on, without a
					// progress step and with its row left in the list.
					try {
						t.creditTest();
						TestInfo test = t.getTestInfo();
						tfi.handleTest(source, test, true);
						// Waits for the removal on the event thread so the list has shrunk before
						// the next index is read.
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
						new ErrorDialog(e, "Failed to import '"+source+"'");
						continue;
					}
					p.step();
				}
				// After the loop the flag is released and the card refreshed; the result and any
				// failure of the final credit query are ignored.
				processingSelected = false;
				updateForCount();
				try {
					USBD.run(USBDCommands.credit);
				} catch (Exception e) {}
				p.done();
			}
		}.start();
		p.activate();
	}
	
	/**
	 * Confirm with the user as to whether the files selected should be credited, unless the
	 * user has asked not to be asked again.
	 */
	private void confirmInterp() {
		final TDialog confirmDialog = new TDialog(importManager, "Interpret?", true);
		confirmDialog.setLayout(new BorderLayout());
		// One credit per selected file: 2 files read "these files ... 2 credits."
		final int credits = selectedRows.length;
		confirmDialog.add(new JLabel("Are you sure you want to interpret " +
				(credits > 1 ? "these files" : "this file") + "? This will consume " +
				credits + " credit" + (credits > 1 ? "s." : ".")),
				BorderLayout.NORTH);
		
		final JCheckBox checkBox;
		confirmDialog.add(checkBox = new JCheckBox("Don't ask me again"), BorderLayout.CENTER);
		checkBox.setSelected(false);
		
		JPanel buttonPanel = new JPanel();
		JButton b;
		buttonPanel.add(b = new JButton(new AbstractAction("OK") {			
			public void actionPerformed(ActionEvent e) {
				// The checkbox only counts on OK; Cancel leaves doConfirm unchanged.
				if (checkBox.isSelected())
					doConfirm = false;
				confirmDialog.setVisible(false);
				interpretTests();
			}
		}));
		b.setMnemonic(KeyEvent.VK_O);
		
		buttonPanel.add(b = new JButton(new AbstractAction("Cancel") {			
			public void actionPerformed(ActionEvent e) {
				processingSelected = false;
				confirmDialog.setVisible(false);
			}
		}));
		b.setMnemonic(KeyEvent.VK_C);
				
		confirmDialog.add(buttonPanel, BorderLayout.SOUTH);
		confirmDialog.pack();
		confirmDialog.setLocationRelativeTo(null);
		// Closing the dialog from its window frame releases processingSelected just as Cancel
		// does.
		confirmDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				processingSelected = false;
			}
		});
		
		confirmDialog.setVisible(true);
		
	}
	
	/**
	 * Blocks the calling worker thread until the row is removed on the event thread; an interrupt
	 * restores the thread's interrupt flag, and an exception thrown by the removal is rethrown as
	 * a RuntimeException carrying its cause.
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
	 * Update when the list is changed
	 */
	public void updateForCount() {
		// The size is read before posting, so the card shown reflects the count at call time.
		final int count = uninterpretedTests.size();
		importManager.setCountForTab(this);
		if (count == 0)
			importManager.nextTab();
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				cl.show(UncreditedFilesTab.this, count > 0 ? SOME : NONE);				
			}
		});
	}
	
	/**
	 * Update the button states
	 */
	private void updateButtons(int count) {
		creditButton.setEnabled(count > 0);
		rejectButton.setEnabled(count > 0);
	}
	
	/**
	 * Add an uninterpreted file to the queue
	 */
	public void addUninterpreted(final Tova7File test) {
		// The duplicate scan and the add run on the event thread, where Reject and
		// removeOnEventThread also change the list.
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
	
	@Override
	public String getTabCaption() {
		// For example, three queued files give "Resolve Uncredited Files (3)".
		return "Resolve Uncredited Files (" + uninterpretedTests.size() + ")";
	}
	public int getIssueCount() {
		return uninterpretedTests.size();
	}
	public boolean isEmpty() {
		return uninterpretedTests.isEmpty();
	}
	
	public void postPack() {
		// Shows the empty card until updateForCount switches to the table.
		cl.show(this, NONE);
	}
}
