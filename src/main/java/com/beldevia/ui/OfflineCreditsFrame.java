/*
 * Offline credit ordering window. On opening, it queues a command on its own USBDThread that reads
 * the keyspace offsets, the hint and the pending ordering codes from the device; showMessages then
 * rebuilds the top box on the event thread. The user can copy, print or save a text version of the
 * serial number and codes. "Sent OK" advances the hint past the shown codes. Typed authorization
 * codes are parsed, sent with acceptMessage, and followed by a credit readout and a re-read of
 * pending codes. The fields offsets, hint and messages are written on the command thread and read
 * on the event thread.
 */
package com.beldevia.ui;

import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.OrderingProtocolMessage;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDThread;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Window for offline ordering.
 */

public class OfflineCreditsFrame extends TFrame {

    private static final Logger logger = Logger.getLogger(OfflineCreditsFrame.class);

    // executes USBD commands asynchronously for us
    private final USBDThread usbd = new USBDThread(new USBD.ExceptionHandler() {
        // Runs when a queued command fails: it closes this window, which also stops the command
        // thread, and then reports the exception.
        public void lostConnection(final Exception e) {
            dispose();
            new ErrorDialog(e);
        }
    });
    
    /**
     * The serial number passed in by the caller, shown in the labels and in every text export.
     */
    private final String serial;

    // current keyspace offset hint
    private int hint;

    // current keyspace offsets to show to the user
    private USBDCommands.KeyspaceOffsets offsets;

    // list of decorated messages to show to the user
    private List<OrderingProtocolMessage> messages;
    
    // text listing the serial number and ordering codes
    private String toText() {
        // offsets and messages are null until the first queued command has loaded them. Before
        // that, the count and the codes are left out.
        final USBDCommands.KeyspaceOffsets currentOffsets = offsets;
        // Each field is copied into a local once, so the null check and the later use see the same
        // list even if the command thread replaces the field in between.
        final List<OrderingProtocolMessage> currentMessages = messages;
        StringBuffer text = new StringBuffer();
        int i = 0;
        text.append("---\n");
        text.append("T.O.V.A Ordering Codes\n\n");
        // The timestamp is taken when the text is built, that is, at each copy, print or save.
        text.append("Date: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\n");
        text.append("T.O.V.A. USB Device serial number: ").append(serial).append("\n");
        if (currentOffsets != null)
            text.append("Ordering code count: ").append(currentOffsets.server).append("\n\n");
        // i is pre-incremented, so the codes are numbered from 1.
        if (currentMessages != null)
            for (OrderingProtocolMessage message : currentMessages)
                 text.append("Ordering code ").append(++i).append(": ").append(message).append("\n");
        text.append("---\n");
        return text.toString();
    }
    
    /**
     * Render the list of messages.
     */
    public void showMessages(final Container top) {
        // Usually called from the command thread, so the rebuild is posted to the event thread. It
        // reads messages and offsets without null checks, so it may only run after a command has
        // loaded both.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                top.removeAll();
                top.add(new JLabel("Your T.O.V.A. USB device serial number is " + serial ));

                // The count line and the offsets log entry appear only when codes are pending.
                if (!messages.isEmpty()){
                	top.add(new JLabel("Your ordering code count is: " + offsets.server ));
                	logger.info("Offsets from USB device: " + offsets.device + ", " + offsets.server);
                }
            
                int i = 1;
                for (OrderingProtocolMessage message : messages) {
                    logger.info("Code from USB device: " + message);
                    top.add(new JLabel("Ordering code " + i++ + ": " + message));
                }
                // The "Sent OK" button is offered only while codes are pending; with an empty list
                // the box shows just the serial number.
                if (!messages.isEmpty())
                {
                        JPanel p = new JPanel();
                        p.setAlignmentX(LEFT_ALIGNMENT);
                        p.add(new JButton(new AbstractAction("Sent OK") {
                            public void actionPerformed(ActionEvent e) {
                                // The hint advances past the codes just confirmed. For example,
                                // hint 10 with 3 codes gives 13. The local list is cleared on the
                                // command thread, after the device command has run.
                                usbd.queue(new USBDCommand() {
                                    public void run(USBD usbd) throws USBDException, IOException {
                                        hint = hint + messages.size();
                                        // tell the device to clear the list of messages
                                        USBDCommands.setKeyspaceOffsetHint(hint).run(usbd);
                                        // clear the local list
                                        messages = new ArrayList<OrderingProtocolMessage>();
                                        // show the empty list
                                        showMessages(top);
                                    }
                                });
                            }
                        }));
                        top.add(p);

                }
                // The number of labels changes on every rebuild, so the frame is repacked and
                // recentred.
                pack();
                setLocationRelativeTo(null);
                
            }
        });
    }
    
    /**
     * Create new Window for offline ordering.
     */
    public OfflineCreditsFrame(final CreditsFrame parent, final String serial) {
        
        super("Offline Ordering");
        
        this.serial = serial;
        
        // The top box is empty at first and is filled once the first queued command has finished.
        final Box top = Box.createVerticalBox();
        top.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        add(top, BorderLayout.NORTH);
        
        // The order matters: the hint must be read before getMessages(hint), and showMessages runs
        // only after all three values are loaded.
        usbd  .queue(new USBDCommand () {
        	public void run(USBD usbd) throws USBDException, IOException {
        		offsets = USBDCommands.getKeyspaceOffsets      .run(usbd);
        		hint    = USBDCommands.getKeyspaceOffsetHint   .run(usbd);
        		messages = USBDCommands.getMessages(hint).run(usbd);
                showMessages(top);
        	}
        });

        final Box center = Box.createVerticalBox();
        center.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        center.add(new JLabel("<html>To get your authorization codes you can:<br><ul>" +
                "<li>Call in your request codes to 800.555.0199<br>" +
                "<li>Email your request codes to orders@vendor.example<br>" +
                "<li>Enter your request codes into our website at http://orders.vendor.example/" +
                "</ul>"));

        JPanel buttons = new JPanel();
        buttons.setAlignmentX(LEFT_ALIGNMENT);
        
        buttons.add(new JButton(new AbstractAction("Copy to clipboard")
        {
            public void actionPerformed(ActionEvent ae)
            {
                // toText() is called at click time, so the copied text reflects the codes as they
                // are now.
                Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(toText()), null);
            }
        }
                               ));

        buttons.add(new JButton(new AbstractAction("Print")
        {
            public void actionPerformed(ActionEvent ae)
            {
                PrinterJob pj = PrinterJob.getPrinterJob();
                pj.setPrintable(new Printable()
                {
                    public int print(Graphics g, PageFormat pf, int pageIndex)
                    {
                        // Only page 0 exists. Lines start two inches (144 points at 72 per inch)
                        // from the top-left corner and move down by the font height.
                        if (pageIndex != 0) return NO_SUCH_PAGE;
                        
                        int baseline = 144; // two inches
                        final FontMetrics fm = g.getFontMetrics();
                        for (String line : toText().split("\n"))
                        {
                            g.drawString(line, 144, baseline);
                            baseline += fm.getHeight();
                        }
                        return PAGE_EXISTS;
                    }
                });
                
                // printDialog() returns false when the user cancels, and then nothing is printed.
                if (pj.printDialog()) {
                    try {
                        pj.print();
                    } catch (PrinterException pe) {
                        new ErrorDialog(pe);
                    }
                }
            }
        }
                               ));

        buttons.add(new JButton(new AbstractAction("Save to file") {
            public void actionPerformed(ActionEvent ae) {
                FileDialog fileDialog = new FileDialog(OfflineCreditsFrame.this, "Save", FileDialog.SAVE);
                fileDialog.setVisible(true);
                String name = fileDialog.getFile();
                // getFile() returns null when the dialog is cancelled.
                if (name == null) return;
                try {
                    Writer output = new BufferedWriter(new FileWriter(new File(fileDialog.getDirectory(), name)));
                    try {
                        output.write(toText());
                    } finally {
                        // The finally block closes the writer even when the write fails; the
                        // IOException still reaches the error dialog.
                        output.close();
                    }
                } catch (IOException ex) {
                    new ErrorDialog(ex);
                }
            }
        }));
        
        center.add(buttons);
        
        center.add(new JLabel("Enter your authorization codes here (one per line):"));
        
        // The user types authorization codes here, one per line; the OK action reads this area.
        final JTextArea auth = new JTextArea();
        auth.setColumns(20);
        auth.setRows(3);
        
        center.add(new JScrollPane(auth));
        
        add(center, BorderLayout.CENTER);
        
        // The variable is reused for the bottom row of buttons after the first row has been added.
        buttons = new JPanel();
        
        buttons.add(new JButton(new AbstractAction("Try online")
        {
            public void actionPerformed(ActionEvent e)
            {
                // Disposing first stops this frame's command thread before the parent tries the
                // online route.
                dispose();
                parent.tryOnline();
            }
        }
                               ));
        
        buttons.add(new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                String s = auth.getText();
                final List<String> codes = new ArrayList<String>();
                // Blank lines are skipped, and each other line is parsed into an
                // OrderingProtocolMessage and normalised to "tag message". If any line fails to
                // parse, the handler throws before anything is queued, so no code is sent, not
                // even the valid ones above it.
                for (String line : s.split("\n"))
                {
                    if (line.length() == 0) continue;
                    String code = null;
                    try {
                        OrderingProtocolMessage m = new OrderingProtocolMessage(line);
                        code = m.tag + " " + m.message;
                    } catch (RuntimeException ex) {}
                    if (code == null)
                    {
                        logger.error(" Improper authorization code: " + line);
                        throw new RuntimeException("Improper authorization code: " + line);
                    }
                    codes.add(code);
                }
                // If no codes were entered, both this window and the parent close without
                // contacting the device.
                if (codes.isEmpty())
                {
                    OfflineCreditsFrame.this.dispose();
                    parent.dispose();
                    return;
                }
                
                usbd.queue(new USBDCommand()
                {
                    public void run(USBD usbd)
                        throws USBDException, IOException
                    {
                        for (String code : codes)
                        {
                            logger.info(" Code entered by user: " + code);
                            try {
                                // Splits the normalised "tag message" form built above; for
                                // example, "12 3456" gives tag 12 and msg 3456.
                                String[] parts = code.split(" ");
                                int tag = Integer.parseInt(parts[0]);
                                int msg = Integer.parseInt(parts[1]);
                                USBDCommands.acceptMessage(tag, msg).run(usbd);
                            } catch (Exception exn)
                            {
                                // At the first rejected code, the remaining codes are not sent and
                                // the credit count is not read again. Codes accepted before it
                                // stay accepted on the device.
                                logger.error(" Code rejected by USBD: " + exn.getMessage());
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        JOptionPane.showMessageDialog(OfflineCreditsFrame.this, "Invalid authorization: " + code);
                                    }
                                });
                                return;
                            }
                        }

                        // The credit balance is read only after every code has been accepted.
                        final int credits = USBDCommands.credit.run(usbd);

                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(OfflineCreditsFrame.this, "You now have " + credits + " credits available.");
                            }
                        });
                        
                        // Re-reads the pending codes at the unchanged hint. If none remain, both
                        // windows close; otherwise the offsets are refreshed and the list is
                        // redrawn.
                        messages = USBDCommands.getMessages(hint).run(usbd);
                        
                        if (messages.size() == 0)
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    OfflineCreditsFrame.this.dispose();
                                    parent.dispose();
                                }
                            });
                        else
                        {
                            offsets = USBDCommands.getKeyspaceOffsets.run(usbd);
                            showMessages(top);
                        }
                        
                    }
                }
                           );
            }
        }
                               ));
        
        buttons.add(new JButton(new DisposeAction(this, "Close")));
        buttons.add(new JButton("Help"));
        add(buttons, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    @Override
    public void dispose()
    {
        // Stops the command thread before the window is disposed. Every path in this class that
        // closes the frame (Try online, OK, lost connection) calls this method.
        if (usbd != null)
            usbd.done();
        super.dispose();
    }
}
