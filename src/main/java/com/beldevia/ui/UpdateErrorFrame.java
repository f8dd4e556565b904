/*
 * Shows a frame telling the user an update failed, built around the install log. If the log cannot
 * be read, an error dialog replaces the frame; if the most recent install section contains no
 * "ERROR", the constructor returns before the frame is shown. Otherwise the log text is displayed
 * with Close, Help and a send button, plus a Manual update button unless the log reports a failed
 * signature verification.
 */
package com.beldevia.ui;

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

import org.apache.log4j.Logger;

/**
 * The updater failed so tell the user about it. Read the install log and
 * display it. Suggest a manual update.
 */

@SuppressWarnings("serial")
public class UpdateErrorFrame extends TFrame {
    private static final Logger logger = Logger.getLogger(UpdateErrorFrame.class);

    public UpdateErrorFrame() {
        super("Install results");
        String tmpLog;
        try {
            // A read failure ends construction here, so nothing else is added and the frame is
            // never made visible.
            tmpLog = FileUtility.readTextFile(Platform.getInstallLogPath());
        } catch (Exception e) {
            new ErrorDialog(e, "Install Log read failed\n\nCould not read '"
                    + Platform.getInstallLogPath() + "\n");
            return;
        }
        setPreferredSize(new Dimension(800, 600));
        setLayout(new BorderLayout(10, 10));

        String ginsu = "" + "<html>The T.O.V.A. updater encountered an error and may not have updated the T.O.V.A. successfully.<br>" + "<br>" + "Choose 'Manual Update' to re-run the install manually, which may give more information about the problem.<br>" + "<br>" + "<b>NOTE: To update the T.O.V.A. manually, you must have Administrator permissions to this system.</b>";
        add(new JLabel(ginsu), BorderLayout.NORTH);
        // show content from the last install; and return if no errors
        int start = tmpLog.lastIndexOf("### Started install at");
        if (start != -1) {
            tmpLog = tmpLog.substring(start);
        }
        // Without "ERROR" in that section the frame stays hidden, holding only its label.
        if (tmpLog.indexOf("ERROR") == -1) {
            return;
        }

        JTextArea ta = new JTextArea(tmpLog, 50, 10);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setEditable(false);
        JScrollPane sp = new JScrollPane(ta);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        add(sp, BorderLayout.CENTER);
        // Final copy so the anonymous action and the send button can use the trimmed log.
        final String log = tmpLog;

        JPanel buttonPanel = new JPanel();
        JButton b;
        buttonPanel.add(b = new JButton(new DisposeAction(this, "Close")));
        b.setMnemonic('c');
        getRootPane().setDefaultButton(b);

        // if the signature failed on the update, just show the results and don't offer a manual update
        if (!log.contains("Signature verification failed!")) {
            buttonPanel.add(b = new JButton(new AbstractAction("Manual update") {
                public void actionPerformed(ActionEvent evt) {
                    try {
                        String cmd = UpdateMonitor.getUpdateFileName();

                        // if we get a command line file name, run it. null implies failure
                        if (cmd != null) {
                            logger.debug("Running '" + cmd + "'");
                            // The update file is started as a separate process and the UI exits at
                            // once without waiting for it.
                            Runtime.getRuntime().exec(cmd);
                            logger.debug("Exiting the UI...");
                            System.exit(0);
                        }
                    } catch (Exception e) {
                        new ErrorDialog(e, "Manual update failed.");
                    }
                }
            }));
            b.setMnemonic('m');
        }

        buttonPanel.add(getHelpButton());

        // put up the send button
        buttonPanel.add(TechSupportFrame.getSendButton(this, log));
        add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
