/*
 * Asks whether a T.O.V.A. data file should be viewed, imported, or both, and carries out the
 * choice when OK is pressed. The three radio buttons share a ButtonGroup, so one of them is
 * selected at any time, starting with View only. Viewing reads the file into tests and opens a
 * ViewReportFrame for each one. Importing passes the file to ImportManager, after which the frame
 * is disposed. The constructor builds, centers and shows the frame itself.
 */
package com.beldevia.ui;

import com.beldevia.data.TestInfo;
import com.beldevia.file.TovaDataReader;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** A frame that lets the user view a T.O.V.A. data file in a ViewReportFrame,
 * import it, or both.
 */
public class OpenTovaFile extends TFrame {

  public OpenTovaFile(final File file) {
    super("Open T.O.V.A. File - '"+file.getName()+"'");
    final ButtonGroup g = new ButtonGroup();
    final Container vbox = Box.createVerticalBox();
    vbox.add(new JLabel("Please choose whether you would like to view these T.O.V.A. reports and/or import them into your database."));
    vbox.add(Box.createVerticalStrut(6));
    final AbstractButton viewButton = new JRadioButton("View only");
    viewButton.setSelected(true);
    vbox.add(viewButton); g.add(viewButton);
    final AbstractButton viewImportButton = new JRadioButton("Import and view");
    vbox.add(viewImportButton); g.add(viewImportButton);
    final AbstractButton importButton = new JRadioButton("Import only");
    vbox.add(importButton); g.add(importButton);
    add(vbox,BorderLayout.NORTH);
    final JPanel buttons = new JPanel();
    JButton b;
    buttons.add(b=new JButton(new AbstractAction("OK") {
        public void actionPerformed(final ActionEvent e) {
          if(viewButton.isSelected() || viewImportButton.isSelected()) {
            List<TestInfo> tests = null;
            // The two null arguments go to readFile as they are; if reading throws, the error is
            // shown and tests stays null, which also brings up the not-interpreted message below.
            try { tests = TovaDataReader.readFile(new FileInputStream(file), file.getName(), null, null);
            } catch (final Exception ex) { new ErrorDialog(ex); }
            if(tests != null)
              for (final TestInfo test : tests) 
            	  new ViewReportFrame(test);
            else {
              // readFile gave no tests, so nothing is viewed; an import chosen through Import and
              // view still runs below.
              new ErrorDialog("This T.O.V.A. 7 data file has not been interpreted, so it cannot be viewed.\n\nYou can still import the file and use a credit to interpret it at that time."); 
            }
          }
          if(importButton.isSelected() || viewImportButton.isSelected())
            ImportManager.importFiles(new File[] {file});
          dispose();
        }
      })); b.setMnemonic(KeyEvent.VK_O);
    // Makes Enter press OK.
    getRootPane().setDefaultButton(b);
    // Cancel only disposes the frame; nothing is read or imported.
    buttons.add(b=new JButton(new DisposeAction(this,"Cancel"))); b.setMnemonic(KeyEvent.VK_C);
    buttons.add(getHelpButton());
    add(buttons,BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(null);
    setVisible(true);
  }
}
