/*
 * Checks for a failed install and for stale boot media, using one static entry point and one error
 * dialog. On Windows, check reads the install log, cuts it to the last run and, if that run
 * mentions an error, opens UpdateError with the cut text; a read failure shows an ErrorDialog
 * instead. It then reads the system preferences and, only for the PTE launch option with a CD or
 * flash-drive boot, shows a notice and can send a customer service request. UpdateError picks its
 * layout from whether the signature check failed and offers close, manual update, help and tech
 * support actions.
 */
package com.beldevia.ui;

import com.beldevia.data.SystemPrefs;
import com.beldevia.util.FileUtility;
import com.beldevia.util.Platform;
import com.beldevia.util.UpdateMonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Holds no state, so each call to check reads the log and the preferences again.
 */
public class NewUpdate {
   public static void check() {
      if (Platform.isWindows()) {
         try {
            // The install log is read only on Windows.
            String installLogEntry = FileUtility.readTextFile(Platform.getInstallLogPath());
            // Keeps only the last install run; a log without the marker is kept whole.
            installLogEntry = installLogEntry.substring(Math.max(0, installLogEntry.lastIndexOf("### Started ")));
            // Any "ERROR" text in that run opens the error dialog.
            if (installLogEntry.indexOf("ERROR") > -1) {
               new NewUpdate.UpdateError(installLogEntry);
            }
         } catch (Exception e) {
            // The exception and the log path both go into the dialog, and the boot-media check
            // below still runs after a failed read.
            new ErrorDialog(e, "Install Log read failed\n\nCould not read '" + Platform.getInstallLogPath() + "\n");
         }
      }

      SystemPrefs prefs = SystemPrefs.get();
      // Stays empty, and no boot-media notice appears, unless PTE boots from CD or flash drive.
      String medium = "";
      if (prefs.getLaunchOption() == SystemPrefs.LaunchOption.PTE) {
         SystemPrefs.BootMethod bm = prefs.getBootMethod();
         // Any boot method other than these two leaves medium empty, so no notice is shown.
         switch(bm) {
         case CD:
            medium = "CD";
            break;
         case FLASH_DRIVE:
            medium = "CD or flash drive";
         }
      }

      if (!medium.isEmpty()) {
         // The medium text fills both the message and the dialog title, so a CD boot gives the
         // title "Update CD".
         String msg = "You are using a T.O.V.A. " + medium + " to boot " + "the Precision Test Environment (PTE) for testing. Since you just " + "updated the T.O.V.A., you will also need an updated " + medium + ". PTE testing will fail until your " + medium + " is updated.\n\n" + "You can update your " + medium + " yourself. Click 'Help' for " + "more information and instructions.\n\nYou may also contact Acme " + "Assessments for a new, up-to-date " + medium + ".";
         // Returns the mnemonic of the pressed button; only 'r' sends a request.
         char result = TOptionPane.showOptionDialog(msg, "Update " + medium, new TButton[]{new TButton("OK", 'o'), new TButton("Request a new " + medium, 'r')});
         if (result == 'r') {
            CustomerServiceFrame.sendRequest("Please contact us about an updated T.O.V.A. " + medium + ".", "Updated boot " + medium + " required.");
         }
      }

   }

   protected static class UpdateError extends TDialog {
      public UpdateError(String logEntry) {
         // Has no parent window, so setLocationRelativeTo(null) below centers the dialog on the
         // screen.
         super(null, "Install Results", true);
         // A signature failure gets a short message; any other error shows the whole log entry.
         boolean sigFailed = logEntry.contains("Signature verification failed!");
         this.setLayout(new BorderLayout(10, 10));
         String text;
         JTextArea ta;
         JScrollPane sp;
         if (sigFailed) {
            text = "The T.O.V.A. update was not downloaded successfully and could not be installed. The update files were deleted, and the T.O.V.A. will now try to download the update again.\n\nIf update fails again, you may want to use a more reliable network connection (wired instead of Wi-Fi, for instance) or download and install the update manually from " + UpdateMonitor.getUpdateURL() + ".cgi" + "\n\nChoose 'Manual Update' to close the T.O.V.A. and open this link in your browser.";
            this.add(NarrowOptionMessage.get(text), BorderLayout.CENTER);
         } else {
            // A fixed preferred size keeps a long log from growing the dialog; the text area
            // scrolls instead.
            this.setPreferredSize(new Dimension(800, 600));
            text = "<html>The T.O.V.A. updater encountered an error and may not have updated the T.O.V.A. successfully.<br><br>Choose 'Manual Update' to re-run the install manually, which may correct the problem or give more information.<br><br><b>NOTE: To update the T.O.V.A. manually, you must have Administrator permissions to this system.</b>";
            this.add(new JLabel(text), BorderLayout.NORTH);
            // Asks for 50 rows by 10 columns, but with line wrapping on, the width the dialog
            // gives the scroll pane sets how the lines wrap.
            ta = new JTextArea(logEntry, 50, 10);
            ta.setLineWrap(true);
            ta.setWrapStyleWord(true);
            ta.setEditable(false);
            sp = new JScrollPane(ta);
            sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            this.add(sp, BorderLayout.CENTER);
         }

         JPanel p = new JPanel();
         JButton b;
         p.add(b = new JButton(new DisposeAction(this, "Close")));
         b.setMnemonic('C');
         // Enter presses Close, since it is the default button.
         this.getRootPane().setDefaultButton(b);
         // This action does not dispose the dialog; it only hands the signature result to
         // UpdateMonitor.
         p.add(b = new JButton(new AbstractAction("Manual update") {
            public void actionPerformed(ActionEvent event) {
               // Tells the updater whether the signature check failed.
               UpdateMonitor.manualUpdate(sigFailed);
            }
         }));
         b.setMnemonic('M');
         p.add(this.getHelpButton());
         // The log entry goes along with the tech support message.
         p.add(TechSupportFrame.getSendButton(this, logEntry));
         this.add(p, BorderLayout.SOUTH);
         this.pack();
         this.setLocationRelativeTo(null);
         this.setVisible(true);
      }
   }
}
