/*
 * Base frame that binds F1 to contextual help and, when a screenshot directory has been set, F2 to
 * saving a PNG of the frame. The help key is the frame's class name without its package, or, for a
 * plain TJFrame, the title with spaces turned into underscores.
 */
package com.beldevia.ui;

import com.beldevia.util.ContextualHelp;

import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * All Jambone windows should extend TJFrame.
 * 
 */
@SuppressWarnings("serial")
public class TJFrame extends JFrame 
{
    /**
     * Checked once per frame at construction, so frames created before setScreenshotPath is called
     * get no F2 binding; the action itself reads the path at the moment the key is pressed.
     */
    private static File screenshotPath = null;

    public static void setScreenshotPath(File path) {
        screenshotPath = path;
    }
    
    /**
     * Instance initializers run right after super(title, gc), so this field is already set when
     * the constructor body uses it.
     */
    private final JFrame thisFrame=this;
    
    public TJFrame() {
        this("", null);
    }
    
    public TJFrame(GraphicsConfiguration gc) {
        this("", gc);
    }
    
    public TJFrame(String title)
    {
        this(title, null);
    }
    
    public TJFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
        String simpleName = thisFrame.getClass().getName();
        // For example, "com.beldevia.ui.Foo" becomes "Foo"; a nested class keeps its '$' part.
        simpleName = simpleName.substring(simpleName.lastIndexOf('.') + 1);
        if (simpleName.equals("TJFrame")) {
            // A title such as "Check Hardware" becomes "Check_Hardware".
            simpleName = title.replace(' ', '_');
        }
        final String className = simpleName;
        AbstractAction helpAction = new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    ManualFrame.findContextualHelp(ContextualHelp.valueOf(className));
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(thisFrame, 
                            "No online help is currently available for this window.", 
                            "Online help", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };
        
        AbstractAction screenshotAction = new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                // The file is named screenshot_ followed by the help key and .png, inside
                // screenshotPath.
                File file = new File(screenshotPath, "screenshot_" + className + ".png");
                Screenshot.snapFrameToFile(thisFrame, file);
                JOptionPane.showMessageDialog(thisFrame, 
                        "Screenshot '" + file.getAbsoluteFile() + "' has probably been created.", 
                        "Screenshot", JOptionPane.INFORMATION_MESSAGE);
            }
        };
        // The following lines allow the user to press F1 from any
        // jambone form to access the help for that form.
        KeyStroke helpStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
        JPanel contentPane = (JPanel) getContentPane();
        // WHEN_IN_FOCUSED_WINDOW makes the keys work no matter which component in the window has
        // focus.
        InputMap imap = contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap amap = contentPane.getActionMap();
        imap.put(helpStroke, "help");
        amap.put("help", helpAction);
        
        if (screenshotPath != null) {
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "screenshot");
            amap.put("screenshot", screenshotAction);
        }
    }
}
