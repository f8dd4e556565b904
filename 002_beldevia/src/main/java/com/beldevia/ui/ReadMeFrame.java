/*
 * Shows the notes of a downloaded update in a read-only, word-wrapped text area that always has a
 * vertical scroll bar, under a label naming the version now available. Next closes this window and
 * opens a LicenseFrame for the same download. Cancel is wired to a DisposeAction for this frame.
 * The constructor builds, sizes, centres and shows the window itself, so creating the object is
 * enough to display it.
 */
package com.beldevia.ui;

import com.beldevia.util.DownloadUpdate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

public class ReadMeFrame extends TFrame {

    public ReadMeFrame(DownloadUpdate download) {
        super("Updating the T.O.V.A.");
        setPreferredSize(new Dimension(800, 600));
        setLayout(new BorderLayout());
        JTextArea ta = new JTextArea(download.getReadMeText(), 50, 10);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setEditable(false);
        JScrollPane sp = new JScrollPane(ta);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        Border paneEdge = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        sp.setBorder(paneEdge);
        JLabel l = new JLabel("<html><body>A newer version of the T.O.V.A., "
                + download.getAvailableVersion() + ", has been downloaded. "
                + "This is a description of what's included (features, fixes) in this "
                + "update to the T.O.V.A. Click 'Next' to install this update.</body></html>");
        add(l, BorderLayout.NORTH);
        add(sp, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new BorderLayout());
        JButton b;
        buttonPanel.add(b = new JButton(new DisposeAction(this, "Cancel")), BorderLayout.WEST);
        b.setMnemonic('C');
        buttonPanel.add(b = new JButton(new AbstractAction("Next >>") {
            @Override
			public void actionPerformed(ActionEvent e) {
                // Disposing first means this step's window is gone before the licence step opens,
                // so only one step is on screen at a time.
                dispose();
                new LicenseFrame(download);
            }
        }), BorderLayout.EAST);
        b.setMnemonic(KeyEvent.VK_N);
        // Making Next the default button lets Enter move on to the licence step.
        getRootPane().setDefaultButton(b);
        add(buttonPanel, BorderLayout.SOUTH);
        // pack must run before setLocationRelativeTo so the final size is known; passing null
        // centres the window on the screen.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
