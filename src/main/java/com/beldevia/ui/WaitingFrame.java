/*
 * Runs a subclass's doThis on a background thread while a small window shows a status line and
 * Hide and Cancel buttons. The constructor builds and shows the window, then starts the thread.
 * When doThis returns, the window is hidden on the event thread. Cancel does not stop the work: it
 * only sets a flag that doThis can read through isCanceled. updateLabel lets the work change the
 * status text from any thread.
 */
package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class WaitingFrame extends TFrame {
    private final JLabel status = new JLabel("Waiting");
    /**
     * Volatile because the Cancel button writes it on the event thread while the worker thread
     * reads it through isCanceled.
     */
    private volatile boolean cancel = false;
    public WaitingFrame(String caption) {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel p2 = new JPanel();
        p2.add(status);
        p.add(p2, BorderLayout.CENTER);
        status.setText(caption);
        p2 = new JPanel();
        p2.setBorder(BorderFactory.createEmptyBorder(5, 0 , 0, 0));
        // Hide only closes the window; the work keeps running and the cancel flag stays false.
        p2.add(new JButton(new AbstractAction("Hide") {
            public void actionPerformed(ActionEvent arg0) {
                setVisible(false);
            }
            
        }));
        // The work is not interrupted; it stops only if doThis checks isCanceled.
        p2.add(new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent arg0) {
                setVisible(false);
                cancel = true;
            }
            
        }));
        p.add(p2, BorderLayout.SOUTH);
        add(p);
        // Closing the window therefore behaves like Hide, not like Cancel.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        final Thread thread = new Thread("waiting-frame") {
            @Override
            public void run() {
                doThis();
                // If doThis throws, this step is skipped and the window stays as it was.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setVisible(false);
                    }
                });
            }
        };
        thread.start();
    }
    public abstract void doThis();
    /**
     * invokeLater moves the label change onto the event thread, so doThis can call this from the
     * worker thread.
     */
    public void updateLabel(final String caption) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                status.setText(caption);
            }
        });
    }
    public boolean isCanceled() {
        return cancel;
    }
}
