/*
 * Keeps a list of T.O.V.A. 7 files that arrived uninterpreted and lets the user either credit and
 * import them or reject them. Files enter through addUninterpreted, which works on the event
 * thread and skips sources already listed. Credit and Import checks the attached device's credit
 * count, may ask for confirmation, then interpretTests credits each selected file and hands its
 * test info to the importer. Reject drops the selected files and logs an error for each. Each
 * change to the list ends in updateForCount, which reports the count to the import manager and
 * switches between the empty card and the list card.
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

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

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

@SuppressWarnings("serial")
public class UninterpretedFilesTab extends ImportTab {

    /**
     * The remove-by-row code treats table row indexes as indexes into this list.
     */
    private final ArrayListModel<Tova7File> uninterpretedTests = new ArrayListModel<Tova7File>();
    private final JTable table;
    private final ImportManager importManager;
    private final JButton rejectButton;
    private final JButton creditButton;
    private final TovaFileImport tfi;
    /**
     * Set while a credit or reject action is in progress so a second click is ignored until that
     * action finishes, is cancelled or its dialog is closed; every exit path must clear it or both
     * actions return early from then on.
     */
    private boolean processingSelected = false;
    /**
     * Row indexes captured when an action starts; interpretTests reads them later, after the
     * confirmation dialog, when the live selection may have changed.
     */
    private int[] selectedRows;
    /**
     * Cleared once the user ticks "Don't ask me again" and confirms, after which crediting skips
     * the confirmation dialog for the life of this tab.
     */
    private boolean doConfirm = true;
    /**
     * Card names for the CardLayout: NONE for the no-files message, SOME for the table and
     * buttons.
     */
    private static String NONE = "Empty";
    private static String SOME = "Some";
    private final CardLayout cl;

    public UninterpretedFilesTab(ImportManager importManager, TovaFileImport tovaFileImport) {
        super();
        this.importManager = importManager;
        tfi = tovaFileImport;

        // outer panel layout
        setLayout(cl = new CardLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // empty card
        {
            JPanel panel = new JPanel();
            panel.add(new JLabel("<html><i>There are currently no uncredited " +
                    "files to resolve.</i>"));
            JPanel empty = new JPanel(new BorderLayout());
            empty.add(panel, BorderLayout.CENTER);
            add(empty, NONE);
        }

        // some panel
        JPanel tabPanel = new JPanel(new BorderLayout());
        tabPanel.add(new JLabel("These files were not interpreted in the " +
                "T.O.V.A. 7. If you want to import these files, you must credit " +
                "them first."), BorderLayout.NORTH);
        tabPanel.setVisible(true);
        add(tabPanel, SOME);

        // table for the center of the tab
        table = new JTable();
        table.setModel(new UninterpretedTableModel(uninterpretedTests));
        // enable/disable the buttons based on table selection
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateButtons(table.getSelectedRowCount());
            }
        });
        JScrollPane scrollPane = new JScrollPane(table);
        tabPanel.add(scrollPane, BorderLayout.CENTER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        final Box buttonPanel = Box.createHorizontalBox();

        // the interpret button
        buttonPanel.add(creditButton = new JButton(
                new AbstractAction("Credit and Import") {
                    public void actionPerformed(ActionEvent e) {
                        if (processingSelected) {
                            return;
                        }
                        processingSelected = true;
                        // need to save here since after the dialog pops up,
                        // another action may happen before we get around to
                        // processing the selections
                        selectedRows = table.getSelectedRows();
                        try {
                            // If the device reports fewer credits than selected rows, for example
                            // 2 for 3 rows, nothing is credited and the user is offered the chance
                            // to order more. Any exception here, including a missing device, also
                            // aborts before any file is touched.
                            int actual = USBD.run(USBDCommands.credit);
                            if (actual < selectedRows.length) {
                                int confirm = JOptionPane.showConfirmDialog(null,
                                        NarrowOptionMessage.get("The attached device does not have enough test credits to interpret these tests. Would you like to order more now?"),
                                        "Credits", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                                if (confirm == JOptionPane.YES_OPTION) {
                                    new CreditsFrame();
                                }
                                processingSelected = false;
                                return;
                            }
                        } catch (Exception exc) {
                            new ExceptionDialog(exc, "To spend credits, a T.O.V.A. device must be attached.");
                            processingSelected = false;
                            return;
                        }
                        if (doConfirm) {
                            confirmInterp();
                        } else {
                            interpretTests();
                        }
                    }

                }));
        creditButton.setMnemonic('I');

        buttonPanel.add(rejectButton = new JButton(new AbstractAction("Reject") {
            public void actionPerformed(ActionEvent evt) {
                if (processingSelected) {
                    return;
                }
                processingSelected = true;
                selectedRows = table.getSelectedRows();
                // remove them from the table
                // remove in reverse so the row numbers don't change
                for (int i = selectedRows.length - 1; i >= 0; --i) {
                    Tova7File test = uninterpretedTests.remove(selectedRows[i]);
                    String srcFile = test.getSource();
                    // Each rejected file is reported to the import manager as not imported, keyed
                    // by its source path.
                    importManager.addError(srcFile, "Uninterpreted file was not imported.");
                }
                updateForCount();
                processingSelected = false;
            }
        }));
        rejectButton.setMnemonic('R');

        // center the button panel on the tab
        JPanel tmp = new JPanel();
        tmp.add(buttonPanel);
        tabPanel.add(tmp, BorderLayout.SOUTH);

        // No row is selected yet, so both buttons start disabled.
        updateButtons(0);
    }

    /**
     * Credits and imports each file in selectedRows from last to first: with rows [1, 3], removing
     * row 3 first leaves row 1 where it was, whereas removing row 1 first would shift the file at
     * 3 down to 2. Must only run after selectedRows is set, and it always clears
     * processingSelected at the end.
     */
    private void interpretTests() {
        for (int i = selectedRows.length - 1; i >= 0; --i) {
            // process them in reverse order (otherwise the selected row
            // numbers change as tests get removed from the list)
            Tova7File f = uninterpretedTests.get(selectedRows[i]);
            String srcFile = f.getSource();

            // for convenience lets just slip this into the interpretation problems...
            String reason = "Uninterpreted data file was interpreted during import (original " +
                    "data file was left uninterpreted).";
            // The reason joins the file's problem list before its test info is taken and handed to
            // the importer.
            f.addProblem(reason);
            try {
                // credit and get the test.
                f.creditTest();
                TestInfo test = f.getTestInfo();
                // Removal follows a successful handleTest, so a file whose crediting or import
                // throws stays in the list.
                tfi.handleTest(srcFile, test, true, false);
                uninterpretedTests.remove(selectedRows[i]);
            } catch (IOException e) {
                new ExceptionDialog(e, "T.O.V.A. device failed");
                break;
            } catch (USBDDeviceMissingException exc) {
                new ExceptionDialog(exc, "To spend credits, a T.O.V.A. device must be attached");
                break;
            } catch (USBDException exc) {
                new ExceptionDialog(exc, "T.O.V.A. device failed");
                break;
            } catch (InvalidTovaFileException e) {
                new ExceptionDialog(e, "Failed to import '" + srcFile + "'");
            }
        }
        // Also reached after a device failure, which leaves the remaining files listed.
        processingSelected = false;
        updateForCount();
    }

    /**
     * Builds and shows a confirmation dialog naming the cost, one credit per selected file: with 1
     * row it reads "this file ... 1 credit.", with 3 rows "these files ... 3 credits.". OK runs
     * interpretTests, which clears processingSelected itself; Cancel and closing the window clear
     * it directly, so every way out of the dialog unblocks the buttons.
     */
    private void confirmInterp() {
        final TDialog confirmDialog = new TDialog(importManager, "Interpret?", true);
        confirmDialog.setLayout(new BorderLayout());
        int credits = selectedRows.length;
        confirmDialog.add(new JLabel("Are you sure you want to interpret "
                + (credits > 1 ? "these files" : "this file")
                + "? This will consume "
                + credits + " credit" + (credits > 1 ? "s." : ".")), BorderLayout.NORTH);

        final JCheckBox checkBox;
        confirmDialog.add(checkBox = new JCheckBox("Don't ask me again"), BorderLayout.CENTER);
        checkBox.setSelected(false);

        JPanel buttonPanel = new JPanel();
        JButton b;
        buttonPanel.add(b = new JButton(
                new AbstractAction("OK") {
                    public void actionPerformed(ActionEvent evt) {
                        // Opting out only takes effect on OK; ticking the box and then cancelling
                        // keeps the confirmation.
                        if (checkBox.isSelected()) {
                            doConfirm = false;
                        }
                        interpretTests();
                        confirmDialog.setVisible(false);
                    }
                }));
        b.setMnemonic('O');
        buttonPanel.add(b = new JButton(
                new AbstractAction("Cancel") {
                    public void actionPerformed(ActionEvent evt) {
                        processingSelected = false;
                        confirmDialog.setVisible(false);
                    }
                }));
        b.setMnemonic('C');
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
     * Reports the new count to the import manager, moves on to the next tab once the list is
     * empty, and shows the matching card. The card switch is posted to the event queue with the
     * count captured here, so it reflects the size at call time rather than when it runs.
     */
    public void updateForCount() {
        final int count = uninterpretedTests.size();

        importManager.setCountForTab(this);
        if (count == 0) {
            importManager.nextTab();
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                cl.show(UninterpretedFilesTab.this, count > 0 ? SOME : NONE);
            }
        });
    }

    private void updateButtons(int count) {
        creditButton.setEnabled(count > 0);
        rejectButton.setEnabled(count > 0);
    }

    /**
     * Posts the work to the event thread, where the list and table are changed. A file whose
     * source path matches one already listed is not added but reported as an error, so no source
     * appears twice.
     */
    public void addUninterpreted(final Tova7File test) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // add to our list making sure we dont insert duplicates.
                String source = test.getSource();
                for (Tova7File f : uninterpretedTests) {
                    if (f.getSource().equals(source)) {
                        // already in list dont add again.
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
        // With three queued files this reads "Resolve Uncredited Files (3)".
        return "Resolve Uncredited Files (" + uninterpretedTests.size() + ")";
    }

    @Override
    public int getIssueCount() {
        return uninterpretedTests.size();
    }

    @Override
    public boolean isEmpty() {
        return uninterpretedTests.isEmpty();
    }

    @Override
    public void postPack() {
        cl.show(this, NONE);
    }
}
