/*
 * Builds and shows an option dialog whose result is the key char of the button the user pressed.
 * The private constructor lays out the message, the buttons and a help button, works out the
 * default and cancel keys, routes ESC and the window close to the cancel key, then shows itself.
 * The static show methods create one and then read getResponse; this works because a blocking
 * modal setVisible(true) returns only after the dialog is hidden. Button presses arrive through
 * tbuttonPressed and close attempts through windowClosing, and both store into choice before
 * hiding the dialog.
 */
package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TOptionPane extends TDialog implements TButtonListener, WindowListener {

   /**
    * Result read by getResponse; it stays ' ' until a button press, or a close when a cancel key
    * exists, sets it.
    */
   char choice = ' ';
   /**
    * Key reported when the window is closed or ESC is pressed; '0' means none, and then closing
    * the window is ignored.
    */
   char cancelButton;

   private TOptionPane(Window parent, Object msg, String title, TButton[] buttons, char defaultButton,
         char cancelButton, ModalityType modality) {

      super(parent, title, modality);

      // A String becomes a wrapped message component and a JComponent is added as is; a message of
      // any other type shows nothing.
      if (msg instanceof String) 
         add(NarrowOptionMessage.get((String) msg), BorderLayout.NORTH);
      
      if (msg instanceof JComponent)
         add((JComponent) msg, BorderLayout.NORTH);
      
      JPanel p = new JPanel(new FlowLayout());      
      add(p, BorderLayout.CENTER);
      
      // if no buttons specified, make an OK button.
      if (buttons == null)
      {
         buttons = new TButton[] { TButton.OK };
      }
      
      // '0' is the caller's way of saying "unspecified": an unspecified default becomes OK's key
      // when OK is among the buttons, and an unspecified cancel becomes CANCEL's key, then OK's,
      // or else stays '0'.
      List<TButton> buttonList = Arrays.asList(buttons);
        
      // If nothing specifically marked as the default button... try it on "OK"
      if (defaultButton == '0' && buttonList.contains(TButton.OK))
      {
         defaultButton = TButton.OK.getKey();
      }
      
      // If there's no cancel button, then use "cancel" if possible, otherwise "ok".
      if (cancelButton == '0')
      {
         // Example: buttons {OK, CANCEL} with '0' give CANCEL's key, and {OK} alone gives OK's
         // key; with only custom buttons the key stays '0', so the window can't be closed without
         // pressing one.
         if (buttonList.contains(TButton.CANCEL))
            cancelButton = TButton.CANCEL.getKey();
         else if (buttonList.contains(TButton.OK))
            cancelButton = TButton.OK.getKey();
      }
      
      for (final TButton b: buttons) {
         b.setParent(this);
         p.add(b);
         // The comparison ignores case, so a default of 'O' selects a button keyed 'o'. Focus is
         // requested later on the event queue because the button can't take focus until the dialog
         // is showing. If several buttons match, the last call to setDefaultButton wins.
         if (Character.toUpperCase(b.getKey()) == Character.toUpperCase(defaultButton)) {
            getRootPane().setDefaultButton(b);
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  b.requestFocusInWindow();
               }
            });
         }
      }
      
      this.cancelButton = cancelButton;
      
      // The help button goes after the choice buttons in the same row.
      p.add(getHelpButton());
      
      // Setup ESC key to close window, without having to go through window 
      // activation.
      KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      // Binding on the content pane with WHEN_IN_FOCUSED_WINDOW makes ESC fire wherever focus is
      // in the dialog. It calls windowClosing, so ESC and the close box follow the same rule.
      JPanel contentPane = (JPanel) getContentPane();
      
      InputMap imap = contentPane.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW);
      ActionMap amap = contentPane.getActionMap();
      imap.put(keyStroke, "esc");
      amap.put("esc", new AbstractAction("") {     
         public void actionPerformed(ActionEvent e) {
            windowClosing(null);
         }
      });
      

      addWindowListener(this);
      // Pack first so the size is known when centering on the screen with a null reference.
      pack();
      setLocationRelativeTo(null);
      // With DO_NOTHING_ON_CLOSE, closing is left to windowClosing, which hides the dialog only
      // when a cancel key exists.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      // For blocking modalities this call returns only after tbuttonPressed or windowClosing hides
      // the dialog, so the constructor ends with choice already set.
      setVisible(true);
   }

   // ///////////// Window Listener stuff

   public void windowActivated(WindowEvent e) {
   }

   public void windowClosed(WindowEvent e) {

   }

   public void windowClosing(WindowEvent e) {
      if (cancelButton != '0')
      {
         choice = cancelButton;
         setVisible(false);
      }
   }

   public void windowDeactivated(WindowEvent e) {
   }

   public void windowDeiconified(WindowEvent e) {
   }

   public void windowIconified(WindowEvent e) {
   }

   public void windowOpened(WindowEvent e) {
   }

   // ///// T Button Listener
   public void tbuttonPressed(char key) {
      // Stores the pressed button's key and hides the dialog, which releases the blocked
      // setVisible in the constructor.
      choice = key;
      setVisible(false);
   }

   public char getResponse() {
      return choice;
   }

   // ////////////////////

   public static char showOptionDialog(Object msg, String title, TButton[] buttons) {
      // The overloads without a parent default to APPLICATION_MODAL, while the overload that takes
      // only a parent and buttons uses DOCUMENT_MODAL.
      TOptionPane d = new TOptionPane(null, msg, title, buttons, '0', '0', ModalityType.APPLICATION_MODAL);
      return d.getResponse();
   }

   public static char showOptionDialog(Object msg, String title, TButton[] buttons, char defaultButton) {
      TOptionPane d = new TOptionPane(null, msg, title, buttons, defaultButton, '0', ModalityType.APPLICATION_MODAL);
      return d.getResponse();
   }
   
   public static char showOptionDialog(Window parent, Object msg, String title, TButton[] buttons, char defaultButton, char cancelButton,
         ModalityType modality) {
      TOptionPane d = new TOptionPane(parent, msg, title, buttons, defaultButton, cancelButton, modality);
      return d.getResponse();
   }

   public static char showOptionDialog(Object msg, String title, TButton[] buttons, char defaultButton, ModalityType modality) {
      TOptionPane d = new TOptionPane(null, msg, title, buttons, defaultButton, '0', modality);
      return d.getResponse();
   }

   public static char showOptionDialog(Object msg, String title, TButton[] buttons, char defaultButton, char cancelButton, ModalityType modality) {
      TOptionPane d = new TOptionPane(null, msg, title, buttons, defaultButton, cancelButton, modality);
      return d.getResponse();
   }

   public static char showConfirmDialog(Object msg, String title, ModalityType modality) {
      return showConfirmDialog(null, msg, title, modality);
   }
         
   public static char showConfirmDialog(Window parent, Object msg, String title, ModalityType modality) {
      // Confirm dialogs fix the default key to 'o' and the cancel key to 'c', so ESC or the close
      // box returns 'c'.
      return showOptionDialog(parent, msg, title, new TButton[] {TButton.OK, TButton.CANCEL}, 'o', 'c', modality);
   }

   public static char showOptionDialog(Window parent, Object msg, String title, TButton[] buttons) {
      TOptionPane d = new TOptionPane(parent, msg, title, buttons, '0', '0', ModalityType.DOCUMENT_MODAL);
      return d.getResponse();
   }

   public static void showMessageDialog(Window parent, String msg, String title, ModalityType type) {
      // Null buttons give a single OK button; a cancel key of 'o' lets ESC and the close box
      // dismiss the dialog too.
      new TOptionPane(parent, msg, title, null, 'o', 'o', type);
   }

   public static void showMessageDialog(String msg, String title) {
      showMessageDialog(null, msg, title, ModalityType.APPLICATION_MODAL);
   }
}
