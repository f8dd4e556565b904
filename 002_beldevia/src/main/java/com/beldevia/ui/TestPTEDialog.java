/*
 * Shows a confirmation dialog before rebooting into the PTE, after first asking the attached
 * device for its status. checkUSBDAndShow queues a device command, and both its success path and
 * its failure path build the dialog on the event thread with a status line. The constructor lays
 * out the explanation, optional visual/auditory radio buttons and boot method choices bound to a
 * LaunchSettings, and then shows itself. OK turns the choices into a placeholder subject and test
 * and passes them with the launch settings to PTESession.launch; Cancel and ESC dispose the
 * dialog.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.LaunchSettings;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDException;
import com.beldevia.util.PTESession;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Confirm boot to PTE, and let the user choose visual/auditory.
 */
public class TestPTEDialog extends TDialog {

   /**
    * Holds the visual/auditory radio buttons; it is added to the layout only outside hardware-info
    * mode.
    */
   private LeftBox radioRow = new LeftBox(SwingConstants.HORIZONTAL);
   /**
    * Groups those radios so only one can be selected; each radio's action command is its index in
    * this group.
    */
   private final ButtonGroup group = new ButtonGroup();
   
   public static void checkUSBDAndShow(final Window parent, final boolean justHardwareInfo)
   {
      // Both outcomes create the dialog through invokeLater, so the Swing components are built on
      // the event dispatch thread whichever thread runs the queued handler.
      USBD.queue(new USBD.ExceptionHandler() {
         public void lostConnection(Exception e) { 
            SwingUtilities.invokeLater(new Runnable()
            { public void run() {  
               new TestPTEDialog(parent, markupText("Could not reach an attached T.O.V.A. device.", true), justHardwareInfo);} });
         }
      }, new USBDCommand() {
         public void run(USBD device) throws USBDException, IOException {
            // The dialog opens only when warnUserOfSession returns null; any other result leaves
            // it unshown.
            if (RetrieveSession.warnUserOfSession.run(device) == null)
            {
               final String text = markupText("OK", false);
               SwingUtilities.invokeLater(new Runnable()
               { public void run() {  new TestPTEDialog(parent, text, justHardwareInfo);} });
            }
         }         
      });      
   }
   
   /**
    * Example: ("OK", false) gives "Device status: OK"; an error gets an HTML prefix so the JLabel
    * shows the whole line in bold red.
    */
   static String markupText(String text, boolean isError)
   {
      String start = "Device status: ";
      if (isError)
         start = "<html><b><font color=red>" + start;
      return start + text;
   }
      
   public TestPTEDialog(final Window parent, String statusText, final boolean justHardwareInfo) {
      super(parent, "Test PTE", true);

      JPanel p = new JPanel(new BorderLayout());
      p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      String msg;
      if (justHardwareInfo)
      {
         msg = "This will reboot your system to the PTE, so that we can collect information about your system's hardware. " +          
         "When it has completed, it will reboot back to your OS and offer to send this information to T.O.V.A. technical support.";
      } else
      {
         msg = "This will restart your system and boot the Precision Test Environment (PTE).";
      }

      msg += "\n\nAre you sure you want to proceed?";
      p.add(NarrowOptionMessage.get(msg), BorderLayout.NORTH);

      LeftBox settingsBox = new LeftBox(SwingConstants.VERTICAL);
      // The status line is inserted at index 0 so it sits at the top of the column.
      settingsBox.add(new JLabel(statusText), 0);
      settingsBox.add(Box.createVerticalStrut(10));
      
      // Settings for a PTE launch with no deferred reboot; the boot method is edited in place
      // through the bound model below.
      final LaunchSettings launchSettings = new LaunchSettings();
      launchSettings.setLaunchOption(SystemPrefs.LaunchOption.PTE);
      launchSettings.setRebootLater(false);
      
      if (!justHardwareInfo)
      {
         addRadioButton("Visual practice test", 'v').setSelected(true);
         addRadioButton("Auditory practice test", 'a');
         settingsBox.add(radioRow);
         settingsBox.add(Box.createVerticalStrut(5));         
      }
       
      // PresentationModel exposes the bootMethod property as a ValueModel. The boot method
      // controls therefore write straight into launchSettings, and this model reports each change.
      ValueModel bootMethodModel = new PresentationModel(launchSettings).getModel("bootMethod");
      
      JPanel alignTopPanel = new JPanel();
      
      Box twoColumnsPanel = Box.createHorizontalBox();
      twoColumnsPanel.setBorder(BorderFactory.createTitledBorder("Boot options:"));
      LeftBox lb = new LeftBox(SwingConstants.VERTICAL);
      LaunchSettingsPanel.addPTEBootMethods(bootMethodModel, lb);
      twoColumnsPanel.add(lb);     
      twoColumnsPanel.add(Box.createHorizontalStrut(10));
      
      alignTopPanel.add(twoColumnsPanel, BorderLayout.NORTH);
      
      // The CD text depends on the platform and is chosen once here; the listener below reuses it.
      String msg2 = "Boot CD Instructions:\n";
      if (Platform.isMac())
         msg2 += "Insert the T.O.V.A. CD and choose 'OK'. Hold down the 'C' key during boot to boot from the CD. Choose 'Help' for details.";
      else
         msg2 += "Insert the T.O.V.A. CD and choose 'OK'. Note that your BIOS may need to be configured in order to boot from a CD. Choose 'Help' for details.";

      final String msgCD = msg2;
      final NarrowOptionMessage l = NarrowOptionMessage.get("Boot Flash Drive Instructions:\nInsert the T.O.V.A. Flash Drive and choose 'OK'.  Enter your account password  when prompted.  Choose 'Help' for details.aksjlfjaskldfljsdaf jsdjl sjadflkjdf j sklafljk jksdfjsklajfsdlkajlkf asjkdlfsa");                       
      
      // The label starts with fixed text, but the listener's initializer replaces it at once.
      twoColumnsPanel.add(l);
      settingsBox.add(alignTopPanel);
            
      // Show the instructions matching the chosen boot method.
      bootMethodModel.addValueChangeListener(new PropertyChangeListener()
      {
         { updateLabel(); }
         
         // The instance initializer above runs this when the listener is created, so the
         // instructions match the initial boot method before any change event. The CD and flash
         // drive methods get their own instructions, and any other method clears the label.
         private void updateLabel()
         {
            if (launchSettings.isBootCD())
               l.setText(msgCD);
            else if (launchSettings.isBootFlashDrive())
               l.setText("Boot Flash Drive Instructions:\nInsert the T.O.V.A. flash drive and choose 'OK'.  Enter your account password when prompted.  Choose 'Help' for details.");
            else
               l.setText("");
         }
         
         public void propertyChange(PropertyChangeEvent evt)
         { 
            updateLabel();
         } 
      });
      
      p.add(settingsBox, BorderLayout.WEST);
      
      JPanel buttonRow = new JPanel();

      JButton b = new JButton(new AbstractAction("OK") {
         public void actionPerformed(ActionEvent event) {
            // Builds a placeholder subject and test for the PTE run; the birth date and the test
            // date are both set to now.
            TestInfo test = new TestInfo();
            SubjectInfo subject = new SubjectInfo();
            
            // Hardware-info mode always uses a visual test.
            if (justHardwareInfo)
            {
               subject.setFirstName("Hardware");
               subject.setLastName("information");
               test.setVisual(true);
            } else {              
               subject.setFirstName("Testing");
               subject.setLastName("PTE"); 
              // The action commands come from addRadioButton: visual was added first and got "0",
              // auditory got "1", so visual is true exactly when the visual radio is selected.
              // Visual starts selected, so getSelection isn't null here.
              test.setVisual(group.getSelection().getActionCommand().equals("0"));
            }

            Calendar date = Calendar.getInstance();
            subject.setBirthDate(date);
            test.setSubject(subject);
            test.setDate(date);

            // Fixed timing and format values for the practice run.
            test.setIsi(2000);
            test.setOnTime(200);
            test.setOffTime(300);
            test.setFormat(0);
            test.setSessionEnvironment("PTE");
            // Passes the settings and the test to PTESession; this action doesn't dispose the
            // dialog itself.
            PTESession.launch(parent, launchSettings, test, null, true);
         }         
      });
      b.setMnemonic(KeyEvent.VK_O);
      buttonRow.add(b);     

      // Cancel is the root pane's default button, so Enter cancels rather than launching.
      b = new JButton(new DisposeAction(this, "Cancel"));
      b.setMnemonic(KeyEvent.VK_C);
      getRootPane().setDefaultButton(b);
      
      // ESC is bound for the whole focused window and disposes the dialog just as Cancel does.
      KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
      JPanel contentPane = (JPanel) getContentPane();
      
      InputMap imap = contentPane.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW);
      ActionMap amap = contentPane.getActionMap();
      imap.put(keyStroke, "esc");
      amap.put("esc", new AbstractAction("") {     
         public void actionPerformed(ActionEvent e) {
            dispose();
         }
      });
      
      buttonRow.add(b);
      buttonRow.add(getHelpButton());
      p.add(buttonRow, BorderLayout.SOUTH);

      add(p);
     
      // Construction ends by showing the dialog, so callers only need to create it.
      pack();
      setLocationRelativeTo(null);
      setVisible(true);
      
   }

   private JRadioButton addRadioButton(String name, char mnemonic)
   {
      JRadioButton r = new JRadioButton(name);
      r.setMnemonic(mnemonic); 
      // getButtonCount is read before add, so the first radio gets "0" and the second "1"; the OK
      // action relies on this.
      r.setActionCommand(Integer.toString(group.getButtonCount()));
      group.add(r);
      radioRow.add(r);
      return r;
   }

}
