/*
 * Keeps a table of imported test files that arrived uninterpreted and lets the user either reject
 * the selected rows, which logs an error per file with the import manager, or interpret them by
 * spending device credits. Interpreting first asks the attached device for its credit count, then
 * may show a confirmation dialog, then credits each file and passes it to the file importer. The
 * processingSelected flag and the selectedRows snapshot are shared by the button handlers, the
 * confirmation dialog and interpretTests. New files arrive through addUninterpreted, which defers
 * the list change to the Swing event thread.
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
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UninterpretedFilesTab extends JPanel {
  /**
   * Backing list read by the table through UninterpretedTableModel; table row indexes are used
   * directly as indexes into this list, so each removal shifts the later rows down by one.
   */
  private final ArrayListModel<Tova7File> uninterpretedTests =
      new ArrayListModel<Tova7File>();
  private final JTable table;
  private final ImportManager importManager;
  private final JButton rejectButton, creditButton;
  private final TovaFileImport tfi;
  /**
   * Set while an interpret or reject run is in progress so a second click does nothing; every
   * return path of both handlers, Cancel, closing the confirmation dialog and the end of
   * interpretTests clear it again.
   */
  private boolean
      processingSelected = false;
  /**
   * Selection captured when a button is pressed, so interpretTests, which may run later from the
   * confirmation dialog, works on the rows chosen at click time.
   */
  private int[] selectedRows;
  /**
   * Cleared once the user ticks 'Don't ask me again' and presses OK; after that, Interpret skips
   * confirmInterp for the life of this tab.
   */
  private boolean doConfirm = true;
  
  
  
  public UninterpretedFilesTab(ImportManager importManager,
                               TovaFileImport tovaFileImport) {
    this.importManager = importManager;
    this.tfi = tovaFileImport;
    setLayout(new BorderLayout());
    table = new JTable();
    table.setModel(new UninterpretedTableModel(uninterpretedTests));
    table.getSelectionModel().addListSelectionListener(
        new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent event) {
            updateButtons(table.getSelectedRowCount());
            }
          }
       );
    JScrollPane scrollPane;
    add(scrollPane = new JScrollPane(table), BorderLayout.CENTER);
    
    scrollPane.setVerticalScrollBarPolicy(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    Box buttonPanel = Box.createHorizontalBox();
   
    buttonPanel.add(
        creditButton = new JButton(
            new AbstractAction("Interpret") {
              public void actionPerformed(ActionEvent e) {
                if (processingSelected) {
                  return;
                } 
                processingSelected = true;
                selectedRows = table.getSelectedRows();
                // Enough credits?
                try {
                  // Any failure while querying the device lands in the catch below and ends the
                  // run. With 2 credits and 3 rows selected, the user is offered to order more and
                  // no row is interpreted.
                  int credits = USBD.run(USBDCommands.credit);
                  if (credits < selectedRows.length) {           
                    int ret = JOptionPane.showConfirmDialog(null,
                          NarrowOptionMessage.get(
                          "The attached device does not have enough test credits to interpret these tests. Would you like to order more now?"),
                           "Credits",
                           JOptionPane.YES_NO_OPTION , JOptionPane.INFORMATION_MESSAGE);
                     
                     if (ret == JOptionPane.YES_OPTION){

                       // Only the order window opens; the run still ends here, so the user must
                       // press Interpret again afterwards.
                       new CreditsFrame();
                     }
                    
                    processingSelected = false;
                    return;
                  }  
                } catch (Exception ex) {
                  new ExceptionDialog(ex,
                      "To spend credits, a T.O.V.A. device must be attached.");
                  processingSelected = false;
                  return;
                }
                // Confirm?
                if (doConfirm) {
                  confirmInterp();
                } else {
                  interpretTests();
                }
              }
            }
        ));
    creditButton.setMnemonic(KeyEvent.VK_I);
    buttonPanel.add(
        rejectButton = new JButton(
            new AbstractAction("Reject") {
              public void actionPerformed(ActionEvent e) {
                if (processingSelected) {
                  return;
                }
                processingSelected = true;
                selectedRows = table.getSelectedRows();
                // backwards so indexes are not affected!
                for (int i = selectedRows.length - 1; i >= 0; i--) {
                  // Each rejected file is reported under its source, so it shows up among the
                  // import errors.
                  Tova7File t = uninterpretedTests.remove(selectedRows[i]);
                  String source = t.getSource();
                  importManager.addError(
                      source, "Uninterpreted file was not imported.");
                }
                importManager.setUninterpretedCount(uninterpretedTests.size());
                processingSelected = false;
              }
            }
        ));
    rejectButton.setMnemonic(KeyEvent.VK_R);
    JPanel p;
    (p = new JPanel()).add(buttonPanel);
    add(p, BorderLayout.SOUTH);
    updateButtons(0);
  }
  
  
  /**
   * Works through selectedRows from the highest index down: it adds the problem note, spends a
   * credit via creditTest and passes the resulting TestInfo to tfi.handleTest, and removes the row
   * only on success. A device failure of any of the three kinds stops the loop and leaves the
   * lower rows queued, while an invalid file only shows a dialog, stays in the list and the loop
   * goes on.
   */
  private void interpretTests() {
    // backwards so indexes are not affected!
    for (int i = selectedRows.length - 1; i >= 0; i--) {
      Tova7File t = uninterpretedTests.get(
          selectedRows[i]);
      String source = t.getSource();
      // The note is added before crediting, so a file whose interpretation later fails also
      // carries it.
      t.addProblem(
          "Uninterpreted data file was interpreted during import "
          + "(original data file was left uninterpreted).");
      try {
        t.creditTest();
        TestInfo test = t.getTestInfo();
        tfi.handleTest(source, test, true);
        // if success, remove it
        uninterpretedTests.remove(selectedRows[i]);
      } catch (IOException e) {
        // serious failure - something wrong with the device, so stop
        new ExceptionDialog(e, "T.O.V.A. device failed");
        processingSelected = false;
        break;
      } catch (USBDDeviceMissingException e) {
        new ExceptionDialog(e, "To spend credits, a T.O.V.A. device must be attached");
        processingSelected = false;
        break;
      } catch (USBDException e) {
        // serious failure - something wrong with the device, so stop
        new ExceptionDialog(e, "T.O.V.A. device failed");
        processingSelected = false;
        break;
      } catch (InvalidTovaFileException e) {
        // not a serious failure
        new ExceptionDialog(e, "Failed to import '" + source + "'");
      }
    }
    // Also runs after a device error stopped the loop, so the count covers files already removed.
    processingSelected = false;
    importManager.setUninterpretedCount(uninterpretedTests.size());
  }


  /**
   * The message counts one credit per selected row: 3 rows read 'these files ... 3 credits.' and 1
   * row reads 'this file ... 1 credit.'. OK runs interpretTests before hiding the dialog, while
   * Cancel and closing the window only clear processingSelected.
   */
  private void confirmInterp() {
    final TDialog confirmDialog =
        new TDialog(importManager, "Interpret?", true);
    confirmDialog.setLayout(new BorderLayout());
    final int credits = selectedRows.length;
    confirmDialog.add(new JLabel(
        "Are you sure you want to interpret "
        + (credits > 1 ? "these files" : "this file") + "? This will consume "
        + credits + " credit" + (credits > 1 ? "s." : ".")),
        BorderLayout.NORTH);
    final JCheckBox checkBox = new JCheckBox("Don't ask me again");
    confirmDialog.add(checkBox, BorderLayout.CENTER);
    checkBox.setSelected(false);
    JPanel buttonPanel = new JPanel();
    JButton b;
    buttonPanel.add(
        b = new JButton(
            new AbstractAction("OK") {
              public void actionPerformed(ActionEvent e) {
                if (checkBox.isSelected()) {
                  doConfirm = false;
                }
                interpretTests();
                confirmDialog.setVisible(false);
              }
            }));
    b.setMnemonic(KeyEvent.VK_O);
    buttonPanel.add(
        b = new JButton(
            new AbstractAction("Cancel") {
              public void actionPerformed(ActionEvent e) {
                processingSelected = false;
                confirmDialog.setVisible(false);
              }
            }));
    b.setMnemonic(KeyEvent.VK_C);
    confirmDialog.add(buttonPanel, BorderLayout.SOUTH);
    confirmDialog.pack();
    confirmDialog.setLocationRelativeTo(null);
    confirmDialog.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        processingSelected = false;
      }
    });
    confirmDialog.setVisible(true);
  }
  
  
  /**
   * Enable/disable buttons and update labels based on selection count.
   * 
   * @param count Number of rows selected in table.
   */
  private void updateButtons(int count) {
    creditButton.setEnabled(count > 0);
    rejectButton.setEnabled(count > 0);
    // add count to labels
    creditButton.setText("Interpret(" + count + ")");
    rejectButton.setText("Reject(" + count + ")");
  }
  
  
  /**
   * Can be called from any thread; the duplicate check and the list change run later on the Swing
   * event thread, where the table reads the list. A file whose source equals the source of a
   * queued file is not added, and an error is logged for it instead.
   */
  public void addUninterpreted(final Tova7File test) {
    SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            String source = test.getSource();
            // Check for duplicates
            for (Tova7File otherFile : uninterpretedTests) {
              if (otherFile.getSource().equals(source)) {
                importManager.addError(
                    source, "Already queued as uninterpreted file.");
                return;
              }
            }
            uninterpretedTests.add(test);
            importManager.setUninterpretedCount(uninterpretedTests.size());
          }
        });
  }
}
