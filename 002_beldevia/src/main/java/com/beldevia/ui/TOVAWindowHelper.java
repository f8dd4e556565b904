package com.beldevia.ui;

import com.beldevia.util.Platform;

import java.awt.Dialog;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

/**
 * Takes care of common mechanisms for windows, like icons and screenshots.
 */
public class TOVAWindowHelper {
   private static final Logger logger = Logger.getLogger(TOVAWindowHelper.class);
   private static File screenshotPath = null;
   private final HelpButton help;
   
   /**
    * Returns the "natural" help key for a window based on 
    * the name of the class it's implementing.
    * @param window the JFrame or JDialog being used
    * @return a string that should correspond to a help topic, or null if a generic window has no title
    */
   public static String getDefaultHelpTag(TOVAWindow window)
   {
      // Example: "com.beldevia.ui.Foo$Inner$1" becomes "Foo", because everything from the first
      // '$' is dropped.
      String tag = window.getClass().getName();
      // Chop off the package name.
      tag = tag.substring(tag.lastIndexOf('.') + 1);
      // A lot of times we put subclasses of the actual JFrame 
      // or JDialog within the class... get rid of that part.
      // (Don't use lastIndexOf here, because sometimes they'll be doubly (triply?) nested).
      int pos = tag.indexOf('$');
      if (pos >= 0) tag = tag.substring(0, pos);
      // But if it's just saying TFrame or TDialog, then people have neglected
      //  to set the tag explicitly - get it from the title instead. 
      if (tag.equals("TDialog") || tag.equals("TFrame") || tag.equals("TOptionPane"))
      {
         // Example: a generic dialog titled "Are you sure?" gives the tag "Are_you_sure".
         String title = window.getTitle();
         if (title == null) return null;
         tag = window.getTitle().replace(' ', '_').replace("?", "");
      }
      return tag;
   }
   
   /**
    * The window must be a RootPaneContainer whose content pane is a JPanel; otherwise the casts
    * below throw ClassCastException.
    */
   public TOVAWindowHelper(final TOVAWindow window)
   {
      window.asWindow().setIconImage(getTOVAIcon()); 

      help = new HelpButton(getDefaultHelpTag(window));
      
      AbstractAction screenshotAction = new AbstractAction() {
         public void actionPerformed(ActionEvent ae)
         {
            // The file name comes from the help key, so each window's screenshot lands in its own
            // file, and a later screenshot of the same window overwrites it.
            File file = new File(screenshotPath, help.getKey() + ".png");
            Screenshot.snapFrameToFile(window.asWindow(), file);              
            TButton b = new TButton("Open in Explorer", 'p');
            char result = TOptionPane.showOptionDialog(window.asWindow(), "Screenshot '" + 
                  file.getAbsoluteFile() + "' has probably been created.",
                  "Screenshot", new TButton[] { new TButton("OK", 'o'), b }, 
                  'o', 'o', Dialog.ModalityType.DOCUMENT_MODAL);
            // The "/select," argument makes Explorer open the folder with the file highlighted.
            // This step is skipped on other platforms.
            if (result == 'p' && Platform.isWindows())
            {
               try {
                  new ProcessBuilder("explorer.exe", "/select," + file.getAbsolutePath()).start();
               } catch (IOException e) {
                  new ErrorDialog(e);
               }
            }
         }
      };

      KeyStroke helpStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
      JPanel contentPane = (JPanel) ((RootPaneContainer) window).getContentPane();

      // WHEN_IN_FOCUSED_WINDOW makes F1 and F2 work wherever focus is in the window, not only on
      // the content pane.
      InputMap imap = contentPane.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW);
      ActionMap amap = contentPane.getActionMap();
      imap.put(helpStroke, "help");
      amap.put("help", help.getAction());
     
      // Screenshot - F2
      // And make the screenshot filename actually depend on the key
      // so that you can take screenshots of specific things for documentation
      // and such.
      if (screenshotPath != null)
      {
         imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "screenshot"); 
         amap.put("screenshot", screenshotAction);
      }      
   }
   
   public Image getTOVAIcon()
   {
      try {
         // The icon is looked up next to TFrame's class, in its package.
         URL url = TFrame.class.getResource("tova_icon.png");
         Image image = ImageIO.read(url);
         return image;
      } catch (Exception ex) {
         logger.warn("T.O.V.A. icon could not be found.", ex);
         return null;
      }
   }
   
   /**
    * Turns on screenshotting, if the given path exists (otherwise turns it off).
    * Hit F2 to take a screenshot.
    */
   public static void setScreenshotPath(String path) {
      logger.debug("Send screenshots to '" + path + "'");
      // A null path throws NullPointerException here. A path that does not exist turns screenshots
      // off.
      screenshotPath = new File(path);
      if (!screenshotPath.exists()) {
         logger.debug("- That path doesn't exist");
         screenshotPath = null;
      }
   }
   
   public HelpButton getHelpButton() {
      return help;
   }
}
