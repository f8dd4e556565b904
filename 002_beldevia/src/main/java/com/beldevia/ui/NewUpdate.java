package com.beldevia.ui;

import com.beldevia.util.FileUtility;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

public class NewUpdate extends TFrame {
    /**
     * Shows the latest install log only when it contains an error. On a read failure or an
     * error-free log, the constructor returns early and the frame is never shown.
     */
    public NewUpdate() {
        super("Install results");

        String text;

        // Load the text, if we can't load the text display an error and
        // forget about the whole thing.
        try {
            text = FileUtility.readTextFile(Platform.getInstallLogPath());
        } catch (Exception e) {
            new ExceptionDialog(e, "Install Log read failed\n\nCould not read '" + Platform.getInstallLogPath() +"\n");
            return;
        }

        setPreferredSize(new Dimension(800, 600));
        setLayout(new BorderLayout());

        // everything before the last start marker belongs to previous installs;
        // keep only the last part
        int lastStart = text.lastIndexOf("### Started install at");
        // Without a start marker, the whole log is kept.
        if (lastStart >= 0) {
            text = text.substring(lastStart);
        }

        // if there isn't an error in this log then we can forget about the
        // whole thing
        if (text.indexOf("ERROR") == -1) {
            return;
        }

        // The 800x600 preferred size set earlier governs the window, not these 50 rows and 10
        // columns.
        JTextArea ta = new JTextArea(text, 50, 10);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setEditable(false);

        JScrollPane sp = new JScrollPane(ta);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        Border paneEdge = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        sp.setBorder(paneEdge);

        add(sp, BorderLayout.CENTER);
        add(new JButton(new DisposeAction(this, "OK")), BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
