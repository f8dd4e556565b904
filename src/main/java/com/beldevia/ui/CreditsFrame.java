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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Window for ordering test credits on the USB device
 */
public class CreditsFrame extends TFrame implements CreditListener {
  /**
   * Credit counts, the keyspace hint and the stored protocol messages are read from the USB
   * device. The window is built only after the first device read returns, and its contents are
   * replaced on every sync round.
   */
  private static final Logger logger = Logger.getLogger(CreditsFrame.class);

  /** Maximum number of credits for one order */
  private static final int MAX_CREDITS = 4095;

  /** Label above the credit purchase text fields */
  private final JLabel        creditsLabel        = new JLabel();

  /** Number of credits as known from the last credit count command */
  private int                 creditsAvailable;

  /** Number of credits most recently ordered */
  private int                 ordered;

  /** Most recently attempted command with the USB device */
  private USBDCommand         currentQuery;

  /**
   * <code>true</code> if we should interact with the offline credit server,
   * <code>false</code> if we should interact with the online credit server
   */
  private boolean             offline;

  /** The serial number of the current USB device */
  private String              serial;

  /** Historical hint of our next keyspace offset from the device */
  private int                 hint;

  /** Server messages stored in the USB device */
  private List<OrderingProtocolMessage> deviceMessages;

  /** The current server keyspace offset from the protocol messages */
  private int                 serverOffset;

  /** Number of messages sent to the credit server in the last round */
  private int                 sent;
  /** Handler for when the USB device is lost */
  private final USBD.ExceptionHandler missingDeviceHandler = new USBD.ExceptionHandler() {
                                                        // Runs when a queued command loses the device. OK
                                                        // reruns the last queued command from its start, and
                                                        // Cancel closes the window.
                                                        @Override
                                                        public void lostConnection(Exception cause) {
                                                          String msg = "The USB device is not responding. Retry?";
                                                          String title = "USB device error";
                                                          if (cause instanceof USBDDeviceMissingException) {
                                                            msg = "No USB device was found. Plug in your T.O.V.A. device and try again.";
                                                            title = "USB device missing";
                                                          }
                                                          int reply = JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.OK_CANCEL_OPTION);
                                                          if (reply == JOptionPane.OK_OPTION) {
                                                            queue(currentQuery);
                                                          } else {
                                                            CreditsFrame.this.dispose();
                                                          }
                                                        }
                                                      };

  /**
   * Every device command goes through here so that currentQuery always holds the command to rerun
   * after a device error or a device switch.
   */
  private void queue(USBDCommand command) {
    currentQuery = command;
    USBD.queue(missingDeviceHandler, currentQuery);
  }

  /**
   * Update the credit count
   */
  @Override
  public void credits(final int credits) {
    creditsAvailable = credits;
    creditsLabel.setText("<html>You have " + credits + " credits on<BR>T.O.V.A. USB device number " + serial);
  }

  /**
   * We have run a test
   */
  @Override
  public void spend(int credits) {
    // Goes through credits() so the label follows the cached count. Nothing stops the count from
    // going below zero.
    credits(creditsAvailable - credits);
  }

  /**
   * Create the full interface for buying credits, syncing the status, or using
   * the offline ordering method.
   */
  public CreditsFrame() {
    super("Ordering Test Credits");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // Read once here. Afterwards only tryOffline and tryOnline change the mode.
    offline = SystemPrefs.get().getOfflineOrdering();

    JPanel bottom = new JPanel();
    JButton b;
    bottom.add(b = new JButton(new AbstractAction("Sync orders") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Resetting ordered means a plain sync that adds no credits does not end in the "ordering
        // disabled" message.
        ordered = 0;
        syncMessages();
      }
    }));
    b.setMnemonic(KeyEvent.VK_S);

    bottom.add(b = new JButton(new AbstractAction("Advanced") {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        // The frame is disposed here, which also removes it as a credit
        // listener.
        CreditsFrame.this.dispose();
        TFrame keyFrame = new TFrame("Advanced ordering information");
        final OrderingKeysPanel okp = new OrderingKeysPanel();
        keyFrame.add(new JScrollPane(okp), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        JButton b;
        buttons.add(b = new JButton(new DisposeAction(keyFrame, "OK")));
        b.setMnemonic(KeyEvent.VK_O);
        keyFrame.getRootPane().setDefaultButton(b);
        buttons.add(b = new JButton(new AbstractAction("Copy") {
          @Override
          public void actionPerformed(ActionEvent arg0) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(okp.getText()), null);
          }
        }));
        b.setMnemonic(KeyEvent.VK_C);
        keyFrame.add(buttons, BorderLayout.SOUTH);
        keyFrame.pack();
        keyFrame.setLocationRelativeTo(null);
        keyFrame.setVisible(true);

      }
    }));
    b.setMnemonic(KeyEvent.VK_A);

    bottom.add(getHelpButton());

    bottom.add(b = new JButton(new DisposeAction(this, "Close")));
    b.setMnemonic(KeyEvent.VK_C);
    add(bottom, BorderLayout.SOUTH);

    // Add listener so we update our display if we order credits
    USBDCommands.addCreditListener(this);
    // Get the credits and recent server messages
    queue(new USBDCommand() {
      @Override
      public void run(USBD device) throws USBDException, IOException {
        // The order matters. The hint must be read before getMessages(hint), because the stored
        // messages are fetched starting from that offset.
        serial = USBDCommands.serial.run(device);
        creditsAvailable = USBDCommands.credit.run(device).intValue();
        hint = USBDCommands.getKeyspaceOffsetHint.run(device).intValue();
        deviceMessages = USBDCommands.getMessages(hint).run(device);
        serverOffset = USBDCommands.getKeyspaceOffsets.run(device).server;

        // Layout the GUI
        SwingUtilities.invokeLater(new FinishLayoutTask(CreditsFrame.this));
      }
    });
  }

  void finishLayout() {
    Box top = Box.createVerticalBox();
    top.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    top.add(creditsLabel);
    top.add(Box.createVerticalStrut(10));
    // While any stored message is not an ACK, no new order can be entered. The only way
    // forward is the sync that finishes the open dialogue.
    if (haveIncompleteOrder()) {
      JButton b;
      top.add(b = new JButton(new AbstractAction("Complete previous order") {
        @Override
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
    setVisible(true);
  }

  @Override
  public void dispose() {
    // Every close path ends here, including the Close button and Cancel in the error prompts, so
    // the listener is always removed.
    USBDCommands.removeCreditListener(this);
    super.dispose();
  }

  /**
   * Check the stored device messages. If one of them is not an ACK, an order
   * was left incomplete.
   * 
   * @return <code>true</code> if we have an incomplete order.
   */
  private boolean haveIncompleteOrder() {
    // Relies on the initial device read having filled deviceMessages. An empty list counts as no
    // incomplete order.
    for (OrderingProtocolMessage message : deviceMessages) {
      if (!message.isAck()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Verify that we are still talking to the same USB device we started with.
   * 
   * @param device
   *          the current USB device
   * @return <code>true</code> if we are still talking to the device we started
   *         with
   * @throws USBDException
   */
  private boolean verifySerial(USBD device) throws USBDException, IOException {
    // Compares against a fresh read from the device. serial must already be set by the initial
    // read.
    if (serial.equals(USBDCommands.serial.run(device))) {
      return true;
    }
    // Returns false at once so the caller stops before writing anything. The prompt runs on the
    // event thread, and OK requeues the same command, which checks the serial again.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        String msg = "You have switched T.O.V.A. devices. Please plug in the device you started with.";
        String title = "T.O.V.A. device changed";
        int reply = JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.OK_CANCEL_OPTION);
        if (reply == JOptionPane.OK_OPTION) {
          queue(currentQuery);
        } else {
          CreditsFrame.this.dispose();
        }
      }
    });
    return false;
  }

  /**
   * Panel to enter how many credits to buy in normal ordering mode.
   */
  private class OrderCreditsPanel extends JPanel {
    public OrderCreditsPanel() {
      // The holder starts empty, so getValue() is null until an integer is typed. The check below
      // handles that case.
      final ValueHolder credits = new ValueHolder();
      setAlignmentX(0);
      add(new JLabel("Credits to order: "));
      final JTextField f = BasicComponentFactory.createIntegerField(credits);
      f.setColumns(4);
      add(f);
      add(new JButton(new AbstractAction("Purchase credits") {
        {
          putValue(Action.MNEMONIC_KEY, (int) 'P');
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
          final Integer count = (Integer) credits.getValue();
          // Accepted range is 1 to MAX_CREDITS (4095) inclusive.
          if (count == null || count.intValue() <= 0) {
            JOptionPane.showMessageDialog(null, "Please enter the number of credits.");
            return;
          } else if (count.intValue() > MAX_CREDITS) {
            JOptionPane.showMessageDialog(null, "You may only order between 1 and 4,095 test credits.");
            return;
          }
          String orderDefault = "Purchase";
          int response = JOptionPane.showOptionDialog(null,
                                                      "You are purchasing " + count + " test credit" + (count.intValue() > 1 ? "s" : "")
                                                          + " to be added to T.O.V.A. USB device number " + serial + ".",
                                                      "Confirmation",
                                                      JOptionPane.OK_CANCEL_OPTION,
                                                      JOptionPane.QUESTION_MESSAGE,
                                                      null,
                                                      new String[] { orderDefault, "Cancel" },
                                                      orderDefault);
          // 0 is the "Purchase" option. Closing the dialog returns -1 and is treated as Cancel.
          if (response != 0)
            return;
          Prefs.getPrefs().setLastOrder(count);
          // Set before queuing so handleServerMessages can see that an order was placed and that
          // the credits did not change.
          ordered = count.intValue();
          queue(new USBDCommand() {
            @Override
            public void run(USBD device) throws USBDException, IOException {
              if (!verifySerial(device))
                return;
              // Do the order!
              try {
                USBDCommands.normalOrder(count).run(device);
                deviceMessages = USBDCommands.getMessages(hint).run(device);
              } catch (USBDErrorException e) {
                // If the device rejected the order, step the hint back by one
                // and reread the messages so the sync can continue
                logger.error("normalOrder failed, syncing.", e);
                --hint;
                deviceMessages = USBDCommands.getMessages(hint).run(device);
              }

              SwingUtilities.invokeLater(new Runnable() {
                @Override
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
   * Change the GUI depending on whether we are online or offline.
   */
  private void syncMessages() {
    String title;
    // The title also serves as the help key.
    setTitle(title = offline ? "Offline Ordering" : "Online Ordering");
    setHelpKey(title);
    // Each round starts with nothing sent. setAllMessagesSent later sets the count that the hint
    // is advanced by.
    sent = 0;
    Container contentPane = getContentPane();
    // Replaces the whole content pane, including the bottom buttons, with the online or offline
    // panel.
    contentPane.removeAll();
    contentPane.add(offline ? new OfflineCreditsPanel(this) : new OnlineCreditsPanel(this));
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
   * To call after having received server messages so as to prepare to answer
   * more questions.
   */
  public void setAllMessagesSent() {
    // Example: with hint 10 and 3 stored messages, handleServerMessages writes 13 as the new hint.
    sent = deviceMessages.size();
  }

  /** We've received and parsed a bad message from the credit server */
  private void badResponse(final String line, Exception e) {
    // Offline responses are typed in by hand, so a bad one is reported as a typo and the window
    // stays open. Online, the error is shown and the window is closed.
    if (offline) {
      logger.warn("Typo in response from credit server: \"" + line + "\"", e);
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          String title = "Invalid authorization";
          String msg = "Invalid authorization code \"" + line + "\"; please check that you typed it correctly and try again.";
          JOptionPane.showMessageDialog(CreditsFrame.this, msg, title, JOptionPane.ERROR_MESSAGE);
        }
      });
    } else {
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          new ErrorDialog(e, "Credit server returned an invalid message.");
          CreditsFrame.this.dispose();
        }
      });
    }
  }

  /**
   * We've received messages from the credit server ready to go back to the USB
   * device.
   */
  public void handleServerMessages(final List<OrderingProtocolMessage> responses) {
    queue(new USBDCommand() {
      @Override
      public void run(USBD device) throws USBDException, IOException {
        if (!verifySerial(device))
          return;
        // Pipe all the responses to the device
        for (OrderingProtocolMessage message : responses) {
          try {
            USBDCommands.acceptMessage(message).run(device);
          } catch (USBDErrorException e) {
            // The first rejected message ends the round. Later messages are not sent, and the hint
            // is not advanced.
            badResponse(message.toString(), e);
            return;
          } catch (RuntimeException e) {
            badResponse(message.toString(), e);
            return;
          }
        }

        // We're done!
        final int oldCredits = creditsAvailable;
        // oldCredits is the cached count from before this round, so the two values show whether
        // the round added credits.
        final int newCredits = USBDCommands.credit.run(device).intValue();
        // Update the oldest keyspace offset hint
        USBDCommands.setKeyspaceOffsetHint(hint + sent).run(device);

        // Pull out the current hint again and see if it worked
        hint = USBDCommands.getKeyspaceOffsetHint.run(device).intValue();
        deviceMessages = USBDCommands.getMessages(hint).run(device);
        // No messages left after the new hint means the dialogue with the server is complete.
        if (deviceMessages.isEmpty()) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              dispose();
              // An order was placed but the count did not change, so ordering is reported as
              // disabled. A plain sync (ordered 0) always gets the count message.
              if (newCredits == oldCredits && ordered > 0) {
                ErrorDialog.customerServiceError("Ordering test credits has been disabled on this T.O.V.A. USB device (serial number "
                                                 + serial
                                                 + ").\nTo order test credits, or to enable your account, please contact T.O.V.A. Customer Service"
                                                 + "\nat 800.555.0100 (555.555.0199) or email support@service-desk.example.");
              } else {
                JOptionPane.showMessageDialog(null,
                    "You have " + newCredits + " credits available.",
                                              "Order complete",
                                              JOptionPane.INFORMATION_MESSAGE);
              }
              ordered = 0;
            }
          });
          return;
        }

        // Refresh the server keyspace offset before the next round of sync
        // messages.
        serverOffset = USBDCommands.getKeyspaceOffsets.run(device).server;

        // Continue the dialogue on the AWT thread.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            syncMessages();
          }
        });

      }
    });
  }

  /**
   * Switch to the offline ordering dialog.
   */
  public void tryOffline() {
    // syncMessages rebuilds the panel for the new mode.
    offline = true;
    syncMessages();
  }

  /**
   * Switch back to the online ordering dialog.
   */
  public void tryOnline() {
    // syncMessages rebuilds the panel for the new mode.
    offline = false;
    syncMessages();
  }
}
