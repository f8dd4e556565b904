/*
 * Lets the user see and buy test credits for a connected USB device, then carries the ordering
 * message exchange through to the end. The constructor queues a device command. That command reads
 * the serial, credit count, keyspace hint, pending messages and server offset. It then builds the
 * window on the event thread, showing either a credit order form or a button to finish an
 * incomplete order. Placing an order queues a device write and a reread of the pending messages,
 * after which syncMessages swaps in the online or offline panel, handing it this frame. Server
 * replies come back through the public handleServerMessages, which loads them into the device and
 * repeats the cycle until no messages remain.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.CreditListener;
import com.beldevia.usbd.OrderingProtocolMessage;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDErrorException;
import com.beldevia.usbd.USBDException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Show the remaining credits available for a USB device.
 *
 */
@SuppressWarnings("serial")
public class CreditsFrame extends TFrame implements CreditListener {
    private static final Logger logger = Logger.getLogger(CreditsFrame.class);

    /** maximum number of credits in a normal order */
    private static final int MAX_CREDITS = 4095;

    /**
     * Its text is rewritten by credits(). The label is added to the window only once the device
     * info has been read.
     */
    private final JLabel creditsLabel = new JLabel();

    /**
     * Last known credit count. It is set by the startup read and by credits(), is the base spend()
     * subtracts from, and is the before value in handleServerMessages.
     */
    private int creditsAvailable;

    /**
     * Credits requested by the order in progress, or 0 when only earlier messages are being
     * completed. A nonzero value combined with an unchanged credit count at the end triggers the
     * ordering-disabled error.
     */
    private int ordered;
    /**
     * Last command handed to queue. The error handler and verifySerial run it again when the user
     * picks OK.
     */
    private USBDCommand currentQuery;

    /**
     * If true we're updating the local device via manual messages rather than
     * automatic updating over our Internet connection.
     */
    private boolean offline;

    /**
     * Device serial read at startup; verifySerial compares each later device against it.
     */
    private String serial;

    /**
     * Keyspace offset hint read from the device. It selects which messages getMessages returns and
     * is advanced by sent after server replies are loaded.
     */
    private int hint;

    /**
     * Pending protocol messages from the device. Any message that is not an ack marks an
     * incomplete order, and an empty list after a server exchange ends the session.
     */
    private List<OrderingProtocolMessage> deviceMessages;
    /**
     * Server keyspace offset as last read from the device, exposed to the panels through
     * getServerOffset.
     */
    private int serverOffset;

    /** number of deviceMessages successfully sent */
    private int sent;

    /**
     * Report any USBD access error by asking whether to retry and then doing
     * whatever the user wants.
     */
    private final USBD.ExceptionHandler missingDeviceHandler = new USBD.ExceptionHandler() {
        // The default text covers an unresponsive device, and a missing-device exception swaps in
        // a plug-in prompt. YES_OPTION has the same value as OK_OPTION, so OK re-queues the failed
        // command, while Cancel or closing the dialog disposes the frame.
        public void lostConnection(Exception e) {
            String msg = "The USB device is not responding. Retry?";
            String title = "USB device error";
            if( e instanceof USBDDeviceMissingException ) {
                msg = "No USB device was found. Plug in your T.O.V.A. device and try again.";
                title = "USB device missing";
            }

            int result = JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.OK_CANCEL_OPTION);
            if( result == JOptionPane.YES_OPTION )
                queue(currentQuery);
            else
                dispose();
        }
    };

    /**
     * Recorded before queuing so a retry repeats the command queued most recently.
     */
    private void queue(USBDCommand command) {
        currentQuery = command;
        USBD.queue(missingDeviceHandler, currentQuery);
    }

    /**
     * Updates the cached count and the label together; spend() routes through here so the two stay
     * in step.
     */
    public void credits(int credits) {
        creditsAvailable = credits;
        creditsLabel.setText("<html>You have "+ credits +" credits on<BR>T.O.V.A. USB device number "+
                serial);
    }

    /**
     * Subtracts from the cached count without asking the device; with 20 available, spend(3) shows
     * 17.
     */
    public void spend(int n) {
        credits(creditsAvailable - n);
    }

    public CreditsFrame() {
        super("Ordering Test Credits");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The starting mode comes from system preferences; tryOffline and tryOnline can flip it
        // later.
        offline = SystemPrefs.get().getOfflineOrdering();

        // Built once and reused. Each of its buttons hides it rather than disposing it.
        final TDialog advanced = new TDialog(thisWindow, "Advanced", false) {{
            setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

            JButton b;
            add(b = new JButton(new AbstractAction("Complete service orders") {
                public void actionPerformed(ActionEvent e) {
                    // Clearing ordered makes a finish with unchanged credits report plain
                    // completion instead of the ordering-disabled error.
                    ordered = 0;
                    setVisible(false);
                    syncMessages();
                }
            }));
            b.setMnemonic(KeyEvent.VK_S);

            // Opens a separate frame listing ordering keys; its Copy button places the panel text
            // on the system clipboard.
            add(b = new JButton(new AbstractAction("Check ordering keys") {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    final TFrame keyFrame = new TFrame("Ordering Keys");
                    final OrderingKeysPanel okp = new OrderingKeysPanel();
                    keyFrame.add(new JScrollPane(okp), BorderLayout.CENTER);
                    JPanel buttons = new JPanel();
                    JButton b;
                    buttons.add(b = new JButton(new DisposeAction(keyFrame, "OK")));
                    b.setMnemonic(KeyEvent.VK_O);
                    keyFrame.getRootPane().setDefaultButton(b);
                    buttons.add(b = new JButton(new AbstractAction("Copy") {
                        public void actionPerformed(ActionEvent e) {
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                                    new StringSelection(okp.getText()), null);
                        }
                    }));
                    b.setMnemonic(KeyEvent.VK_C);
                    keyFrame.add(buttons, BorderLayout.SOUTH);
                    keyFrame.pack();
                    keyFrame.setLocationRelativeTo(null);
                    keyFrame.setVisible(true);
                }
            }));
            b.setMnemonic(KeyEvent.VK_K);

            add(b = new JButton(new AbstractAction("Close") {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            }));
            b.setMnemonic(KeyEvent.VK_C);
            getRootPane().setDefaultButton(b);

            add(getHelpButton());

            pack();
            setLocationRelativeTo(null);
        }};
        advanced.getHelpButton().setKey("Credits_Advanced");

        JPanel bottom = new JPanel();
        JButton b;
        bottom.add(b = new JButton(new DisposeAction(this, "Close")));
        b.setMnemonic(KeyEvent.VK_C);
        bottom.add(b = new JButton(new AbstractAction("Advanced") {
            public void actionPerformed(ActionEvent e) {
                advanced.setVisible(true);
            }
        }));
        b.setMnemonic(KeyEvent.VK_A);
        bottom.add(getHelpButton());
        add(bottom, BorderLayout.SOUTH);

        // Registered before the device read so credit updates reach the label; dispose removes it
        // again.
        USBDCommands.addCreditListener(this);

        // get device info
        queue(new USBDCommand() {
            // The reads run in this order because getMessages needs the hint read just before it.
            // All Swing work is deferred with invokeLater until every field is filled.
            public void run(USBD device) throws USBDException, IOException {
                serial = USBDCommands.serial.run(device);
                creditsAvailable = USBDCommands.credit.run(device);
                hint = USBDCommands.getKeyspaceOffsetHint.run(device);
                deviceMessages = USBDCommands.getMessages(hint).run(device);
                serverOffset = USBDCommands.getKeyspaceOffsets.run(device).server;

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Box top = Box.createVerticalBox();
                        top.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
                        top.add(creditsLabel);
                        top.add(Box.createVerticalStrut(10));
                        // The top area is chosen once. A pending non-ack message replaces the
                        // order form, so a new order cannot start until the old one is finished.
                        if( haveIncompleteOrder() ) {
                            JButton b;
                            top.add(b = new JButton(new AbstractAction("Complete previous order") {
                                public void actionPerformed(ActionEvent e) {
                                    ordered = 0;
                                    syncMessages();
                                }
                            }));
                            b.setMnemonic(KeyEvent.VK_P);
                        } else {
                            top.add(new OrderCreditsPanel());
                        }
                        top.add(Box.createVerticalStrut(10));

                        add(top, BorderLayout.NORTH);
                        pack();
                        setLocationRelativeTo(null);
                        // The frame appears only after the device read succeeds. A failure leaves
                        // it hidden while the error handler asks whether to retry.
                        setVisible(true);
                    }
                });
            }
        });
    }

    /**
     * Unregisters the credit listener so a closed frame stops receiving updates. The error handler
     * and verifySerial also end here when the user cancels.
     */
    public void dispose() {
        USBDCommands.removeCreditListener(this);
        super.dispose();
    }

    /**
     * Returns true as soon as any message is not an ack; an empty list gives false.
     */
    private boolean haveIncompleteOrder() {
        for( OrderingProtocolMessage code : deviceMessages )
            if( ! code.isAck() ) return true;
        return false;
    }

    /**
     * Verify that the USB device being accessed originally is still present.
     */
    private boolean verifySerial(USBD device) throws USBDException, IOException {
        // Reads the serial again from whichever device is plugged in now. On a mismatch the prompt
        // is posted to the event thread and false returns at once so the caller stops. OK
        // re-queues currentQuery, the calling command, which then checks the serial again from the
        // start.
        if( serial.equals(USBDCommands.serial.run(device)) ) {
            return true;
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    String msg = "You have switched T.O.V.A. devices. " +
                            "Please plug in the device you started with.";
                    String title = "T.O.V.A. device changed";
                    int result = JOptionPane.showConfirmDialog(null, msg, title,
                            JOptionPane.OK_CANCEL_OPTION);
                    if( result == JOptionPane.YES_OPTION )
                        queue(currentQuery);
                    else
                        dispose();
                }
            });
            return false;
        }
    }

    /**
     * Panel to enter number of credits to order.
     */
    private class OrderCreditsPanel extends JPanel {
        public OrderCreditsPanel() {
            // Holds the count bound to the integer field; until a number is committed its value is
            // null.
            final ValueHolder credits = new ValueHolder();
            setAlignmentX(LEFT_ALIGNMENT);
            add(new JLabel("Credits to order: "));
            JTextField creditField = BasicComponentFactory.createIntegerField(credits);
            creditField.setColumns(4);
            add(creditField);
            add(new JButton(new AbstractAction("Purchase credits") {{
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
            }
                public void actionPerformed(ActionEvent e) {
                    final Integer count = (Integer) credits.getValue();
                    // Accepts 1 to MAX_CREDITS; 0, 5000 or an empty field all show the prompt and
                    // stop.
                    if( count == null || count <= 0 || count > MAX_CREDITS ) {
                        JOptionPane.showMessageDialog(null, "Please enter the number of credits.");
                        return;
                    } else {
                        final String def = "Purchase";
                        int result = JOptionPane.showOptionDialog(null,
                                "You are purchasing " + count +
                                " test credits to be added to T.O.V.A. USB device number " +
                                serial + ".", "Confirmation",
                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                                new String[] { def, "Cancel" }, def);
                        // Only index 0, the Purchase button, goes ahead. Cancel returns 1 and
                        // closing the dialog returns -1.
                        if( result != 0 ) return;
                    }

                    // Saved before the device write, so the preference keeps the count even if the
                    // order then fails.
                    Prefs.getPrefs().setLastOrder(count);
                    ordered = count;

                    queue(new USBDCommand() {
                        public void run(USBD device) throws USBDException, IOException {
                            // Stops if a different device is now plugged in; verifySerial has
                            // already posted the prompt.
                            if( ! verifySerial(device) ) return;

                            try {
                                USBDCommands.normalOrder(count).run(device);
                                deviceMessages = USBDCommands.getMessages(hint).run(device);
                            } catch( USBDErrorException e ) {
                                logger.error("normalOrder failed, syncing.", e);
                                // On a device error the hint steps back one before the reread, so
                                // a hint of 7 reads from 6. syncMessages still runs afterwards so
                                // the user can complete whatever the device reports.
                                hint--;
                                deviceMessages = USBDCommands.getMessages(hint).run(device);
                            }
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    syncMessages();
                                }
                            });
                        }
                    });
                }
            }));
        }
    }

    /**
     * Switch the display to send/enter pending service messages, according to
     * {@link #offline} and {@link #deviceMessages}.
     */
    private void syncMessages() {
        String title;
        // The title doubles as the help key, so the help topics share the two titles.
        setTitle(title = offline? "Offline ordering" : "Online ordering");
        getHelpButton().setKey(title);

        // Reset for the fresh panel. handleServerMessages adds sent to the hint, so a stale count
        // would move the hint past messages that were never sent.
        sent = 0;

        Container contentPane = getContentPane();
        // Clears the earlier view, whether the order form or a previous panel, before the new one
        // goes in.
        contentPane.removeAll();
        // Each call builds a new panel around this frame, which reads the serial, messages and
        // offset through the getters below.
        contentPane.add(offline? new OfflineCreditsPanel(this) : new OnlineCreditsPanel(this));
        pack();
        setLocationRelativeTo(null);
    }

    public String getSerial() {
        return serial;
    }

    public List<OrderingProtocolMessage> getDeviceMessages() {
        return deviceMessages;
    }

    public int getServerOffset() {
        return serverOffset;
    }

    /**
     * Marks all device messages as sent.
     */
    public void setAllMessagesSent() {
        // With 4 pending messages, sent becomes 4, so the next hint update moves past all of them.
        sent = deviceMessages.size();
    }

    /**
     * Message from the server was unparseable in some way.
     */
    private void badResponse(final String line, Exception e) {
        // Offline, the line was typed by hand, so the user is asked to retype it and the frame
        // stays open. Online, a bad server message shows an error dialog and disposes the frame.
        if( offline ) {
            logger.warn("Typo in response from credit server: \"" + line + "\"", e);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    String title = "Invalid authorization";
                    String msg = "Invalid authorization code \""+ line +
                            "\"; please check that you typed it correctly and try again.";
                    JOptionPane.showMessageDialog(CreditsFrame.this, msg, title,
                            JOptionPane.ERROR_MESSAGE);
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    new ErrorDialog(e, "Credit server returned an invalid message.");
                    dispose();
                }
            });
        }
    }

    /**
     * Got messages from the server. Send them to the device, get the new credit
     * amount and resync.
     *
     * @param responses raw response messages from the server
     */
    public void handleServerMessages(final List<String> responses) {
        // Runs as a queued device command, so a lost device here goes through the same retry
        // handler.
        queue(new USBDCommand() {
            public void run(USBD device) throws USBDException, IOException {
                if( ! verifySerial(device) ) return;

                // Lines are accepted one at a time. The first line that fails to parse or that the
                // device rejects stops the loop. Earlier lines stay accepted, and the credit
                // reread and resync are skipped.
                for( String line : responses )
                    try {
                        USBDCommands.acceptMessage(new OrderingProtocolMessage(line)).run(device);
                    } catch( USBDErrorException e ) {
                        badResponse(line, e);
                        return;
                    } catch( RuntimeException e ) {
                        badResponse(line, e);
                        return;
                    }

                // Captured before the device is read so the two counts can be compared when the
                // exchange ends.
                int oldCredits = creditsAvailable;
                final int newCredits = USBDCommands.credit.run(device);
                // sync to the server
                USBDCommands.setKeyspaceOffsetHint(hint + sent).run(device);

                // The hint is written as hint plus sent, then read back rather than assumed. With
                // hint 10 and 3 messages sent, 13 is written and messages are fetched from
                // whatever value the device reports.
                hint = USBDCommands.getKeyspaceOffsetHint.run(device);
                deviceMessages = USBDCommands.getMessages(hint).run(device);
                // No pending messages means the exchange is over, so the frame closes and reports
                // the outcome.
                if( deviceMessages.isEmpty() ) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dispose();
                            // An order was placed but the count did not move, which is reported as
                            // ordering being disabled on this device. Otherwise the new total is
                            // shown.
                            if( newCredits == oldCredits && ordered > 0 ) {
                                new ErrorDialog("Ordering test credits has been disabled on this " +
                                        "T.O.V.A. USB device (serial number "+ serial + ").\n"+
                                        "To order test credits, or to enable your account, please " +
                                        "contact T.O.V.A. Customer Service\n"+
                                        "at 800.555.0100 (555.555.0100) or email info@vendor.example.");
                            } else {
                                JOptionPane.showMessageDialog(null, "You have "+ newCredits +
                                        " credits available.",
                                        "Order complete", JOptionPane.INFORMATION_MESSAGE);
                            }
                            ordered = 0;
                        }
                    });
                } else {
                    // More messages remain, so the server offset is refreshed and the panel
                    // rebuilt for another round.
                    serverOffset = USBDCommands.getKeyspaceOffsets.run(device).server;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            syncMessages();
                        }
                    });
                }
            }
        });
    }

    /**
     * Switches the mode and rebuilds the panel, which also resets sent.
     */
    public void tryOffline() {
        offline = true;
        syncMessages();
    }

    public void tryOnline() {
        offline = false;
        syncMessages();
    }
}
