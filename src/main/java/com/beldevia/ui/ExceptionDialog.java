/*
 * Builds an error dialog for a Throwable and shows it as soon as it is constructed. The caller's
 * message, followed by a low-memory warning when at most 10% of JVM memory is free, goes above the
 * exception message. A hidden details area holds the exception class, message and stack trace. The
 * buttons close the dialog, pass the description and details to TechSupportFrame's send button, or
 * reveal the details and repack. Each shorter constructor delegates to the four-argument one,
 * which also logs the error; displaySize and getStackTraceString are static helpers that need no
 * dialog.
 */
package com.beldevia.ui;

import com.beldevia.usbd.USBD;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * A dialog for displaying exceptions and errors to the user. The message
 * displayed is customizable.
 */
public class ExceptionDialog extends TDialog {

    /* use this for testing the dialog */
    public static void main(String[] args) {
        // Constructing is enough, because the constructor packs and shows the dialog itself.
        new ExceptionDialog(new Exception("This is a test"), "Another test");
    }

    /**
     * Adapts this dialog to a USBD exception handler: each lost connection opens a new non-modal
     * dialog that uses msg as its message.
     */
    public static USBD.ExceptionHandler usbdHandler(final String msg) {
        return new USBD.ExceptionHandler() {
            public void lostConnection(Exception e) {
                new ExceptionDialog(e, msg);
            }
        };
    }

    private static final Logger logger = Logger.getLogger(ExceptionDialog.class);

    private final String specialDescription;
    private final String details;

    public ExceptionDialog(Throwable e) {
        this(e, "", false);
    }

    public ExceptionDialog(Throwable e, String msg) {
        this(e, msg, false);
    }

    public ExceptionDialog(Throwable e, String msg, boolean modal) {
        this(null, e, msg, modal);
    }

    public ExceptionDialog(Window parent, Throwable e, String msg, boolean modal) {

        super(parent, msg, modal);
        setTitle("Error Occurred");

        final LeftBox panel = new LeftBox(BoxLayout.Y_AXIS);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(panel);                                         

        String exmessage = e.getMessage();
        // A message that is the literal text "null" is treated the same as a missing one.
        if (exmessage == null || exmessage.equals("null")) {
            exmessage = "There was no message associated with this error.";
        }      
      
        // The memory warning is appended before the emptiness check. With an empty msg and low
        // memory, the warning still appears above the exception text, and specialDescription and
        // the log entry include it.
        msg += getMemoryDetails();  
        specialDescription = msg;
        if (!msg.isEmpty()) {
            exmessage = msg + "\n\n" + exmessage;
        }
        final LeftBox msgBox = new LeftBox(BoxLayout.Y_AXIS);
        msgBox.add(NarrowOptionMessage.get(exmessage));
        panel.add(msgBox);

        StringBuilder fullst = new StringBuilder();
        // The raw getMessage() is used here, so a missing message reads "null" in the details
        // rather than the friendlier text shown above.
        fullst.append(e.getClass().getName()).append(": ").append(e.getMessage()).append("\n");
        for (StackTraceElement ste : e.getStackTrace()){
            fullst.append("\t").append(ste.toString()).append("\n");
        }
        details = fullst.toString();
 
        final LeftBox detailsBox = new LeftBox(BoxLayout.Y_AXIS);
        detailsBox.add(new JLabel("Details:"));
        detailsBox.add(Box.createVerticalStrut(5));
        final JTextArea longMsgLabel = new JTextArea(details, 8, 40);
        longMsgLabel.setEditable(false);
        detailsBox.add(new JScrollPane(longMsgLabel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        // The details box starts hidden, so the first pack sizes the dialog without the trace
        // area.
        detailsBox.setVisible(false);
     
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));         
        JButton okButton; 
        buttonPanel.add(okButton = new JButton(new DisposeAction(this, "Ok")));
        okButton.setMnemonic('O');
        getRootPane().setDefaultButton(okButton);
        // The send button receives the description and the trace as one text, separated by a blank
        // line.
        buttonPanel.add(TechSupportFrame.getSendButton(this, specialDescription + "\n\n" + details));
        final JButton moreBtn = new JButton();
        buttonPanel.add(moreBtn);
        
        moreBtn.setAction(new AbstractAction("More info") {
            public void actionPerformed(ActionEvent e) {
                detailsBox.setVisible(true);
                // Disabling the button makes the reveal one-shot, and pack() grows the window to
                // fit the newly visible details.
                moreBtn.setEnabled(false);
                pack();
            }
        });
        moreBtn.setMnemonic('M');

        final JPanel p = new JPanel();
        p.add(buttonPanel);
        panel.add(p);
        
        // The details box is added after the button row, so it opens below the buttons.
        panel.add(detailsBox);
        // Logging happens before the dialog is shown. For a modal dialog, setVisible(true) blocks,
        // so the constructor returns only after the user closes the dialog.
        logger.error(msg, e);
        
        pack();
        setLocationRelativeTo(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setVisible(true);
        
    }
    
    /**
     * Requests a garbage collection first so the figures include reclaimable memory. Free memory
     * counts the free heap plus the heap not yet allocated (max minus total). For example, 50 MB
     * free of 1024 MB gives 0.048828 × 10000 = 488.28, which rounds to 488 and divides to 4.88%,
     * so the warning is returned; above 10% the result is empty.
     */
    private String getMemoryDetails() {
        final Runtime rtime = Runtime.getRuntime();    
        rtime.gc();
        final long maxMemory = rtime.maxMemory();
        final long totalFreeMemory = rtime.freeMemory() + (maxMemory - rtime.totalMemory());        
        final float percentFree = (float)Math.round(((float)totalFreeMemory / maxMemory) * 10000) / 100;
        if (percentFree > 10)
            return "";
        return "\n\nWarning! You have only "+percentFree+"% of your JVM memory remaining. This could be a factor in this error." +
            "\nFree memory: " + displaySize(totalFreeMemory) + "/" + displaySize(maxMemory);
    }
    
    /**
     * Uses the largest unit with a nonzero quotient, and integer division truncates: 1,572,864
     * bytes (1.5 MB) shows as "1 MB", while 1023 shows as "1023 bytes".
     */
    public static String displaySize(long size) {
        final long ONE_KB = 1024L;
        final long ONE_MB = ONE_KB * ONE_KB;
        final long ONE_GB = ONE_KB * ONE_MB;
        String displaySize;
        if (size/ONE_GB > 0) {
            displaySize = String.valueOf(size/ONE_GB) + " GB";
        } else if (size/ONE_MB > 0) {
            displaySize = String.valueOf(size/ONE_MB) + " MB";
        } else if (size/ONE_KB > 0) {
            displaySize = String.valueOf(size/ONE_KB) + " KB";
        } else {
            displaySize = String.valueOf(size) + " bytes";
        }
        return displaySize;
    }
 
    /**
     * Returns only the tab-indented frames, one per line, without the class-and-message line that
     * the dialog's details start with.
     */
    public static String getStackTraceString(final Exception ex)
    {
        StringBuilder sb = new StringBuilder();

        for (StackTraceElement ste : ex.getStackTrace()) {
            sb.append("\t").append(ste.toString()).append("\n");
        }
        return sb.toString();
    }

}
