package com.beldevia.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

/**
 * Customer service email dialog
 */
public class CustomerServiceFrame extends ContactFrame {

  /** Label text for the details field */
  private static final String detailsLabelText = "<html>Please detail your questions or concerns about registration, billing, or other customer service issues.</html>";

  /**
   * Create and show the dialog with a special attachment.
   * 
   * @param defaultDetails
   *          initial text of the details field
   * @param specialTitle
   *          title of the special attachment
   * @param specialTextAttachment
   *          text of the special attachment
   */
  public CustomerServiceFrame(String defaultDetails, String specialTitle, String specialTextAttachment) {
    super("Customer Service",
          defaultDetails,
          detailsLabelText,
          false,
          false,
          "https://service-desk.example/scripts/upload/");
    // The special attachment and the USB info are added before pack() so that the layout includes
    // them. The constructor shows the window itself, so creating an instance is enough.
    addSpecialAttachment(specialTitle, specialTextAttachment);
    attach(USBInfo);
    pack();
    setLocationRelativeTo(null);
    setVisible(true);
  }

  /**
   * Default constructor. Create the dialog for the user to fill in.
   */
  public CustomerServiceFrame() {
    // Still calls addSpecialAttachment, passing an empty title and text.
    this("", "", "");
  }

  /**
   * Create an error dialog with one special attachment. This method does not
   * actually send anything until the user hits the 'Send' button.
   * 
   * @param details
   *          The text of the error report
   * @param errorWindow
   *          the parent window of the dialog
   */
  public static void sendError(String details, Window errorWindow) {
    ContactFrame w = new CustomerServiceFrame("", "Error", details);
    // Set after the constructor has already made the window visible.
    w.errorWindow = errorWindow;
  }

  /**
   * Create a request dialog with one special attachment.
   * 
   * @param details
   *          initial text of the details field
   * @param request
   *          The text of the request
   */
  public static void sendRequest(String details, String request) {
    // The instance is not kept, because the constructor already shows it.
    new CustomerServiceFrame(details, "Request", request);
  }

  /**
   * Return a button that the user can push to send an error report. We can't
   * send an error directly, but we can give the user a chance to edit the error
   * report.
   * 
   * @param t
   *          The parent window of the error sending dialog.
   * @param text
   *          The text of the error.
   * @return a new button.
   */
  public static TButton getSendButton(final Window t, final String text) {
    TButton b = new TButton("", 's');
    b.setAction(new AbstractAction("Send to customer service") {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        sendError(text, t);
      }
    });
    // setAction copies the mnemonic from the action, which has none, so the mnemonic must be set
    // again afterwards.
    b.setMnemonic(KeyEvent.VK_S);
    return b;
  }

}
