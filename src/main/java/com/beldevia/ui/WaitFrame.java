/*
 * Swaps this window in for the parent while a WaitThread runs, and gives that thread a way to be
 * stopped. The cancel button and a key press on the button both call wt.cancel(). setLabel
 * rewrites the timer text, and finish undoes the swap by hiding this window and showing the parent
 * again.
 */
package com.beldevia.ui;

import com.beldevia.util.WaitThread;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/** Window that shows instructions and a timer label while a test waits,
 * hiding the parent window meanwhile. The user can cancel the test at any time
 * with the cancel button or a key press.
 */
public class WaitFrame extends JFrame
{
   private static final Logger logger = Logger.getLogger(WaitFrame.class);

   private final JLabel timerLabel  = new JLabel("", SwingConstants.CENTER); //$NON-NLS-1$
        
   final JButton  cancelButton;
   
   final WaitThread wt;
   final JFrame parentPane;
   
    WaitFrame(JFrame parentPane, WaitThread wt, String instructions) {
        this.wt = wt;
        this.parentPane = parentPane;
        setLayout(new BorderLayout());
        add(new JLabel(instructions), BorderLayout.NORTH);
        add(timerLabel, BorderLayout.CENTER);
        
        // The button's action and the key listener further down both call wt.cancel(), so one test
        // can receive more than one cancel call.
        add(cancelButton = new JButton(new AbstractAction("Cancel test") { //$NON-NLS-1$

            public void actionPerformed(ActionEvent e) {
                logger.debug("Cancel button canceled test."); //$NON-NLS-1$
                wt.cancel();               
            }
        }), BorderLayout.SOUTH);   
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        // The parent is hidden only after this window is on screen; finish needs parentPane to
        // bring it back.
        parentPane.setVisible(false);
        // The listener is attached to the button, so a key press cancels only while the button has
        // keyboard focus.
        cancelButton.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent evt) {
                logger.debug("Key press canceled test."); //$NON-NLS-1$
                wt.cancel();
            }
            public void keyReleased(KeyEvent evt) {}
            public void keyTyped(KeyEvent evt) {}
        });
    }   

    /**
     * Only the text changes; pack is not run again, so the window keeps the size it had when
     * built.
     */
    public void setLabel(String msg) {
        timerLabel.setText(msg);
    }

    /**
     * The frame is hidden but not disposed.
     */
    public void finish() {
        setVisible(false);
        parentPane.setVisible(true);
    }
}
