package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;

/**
 * Provides a full-screen view of the current test for a more immersive
 * experience.
 * 
 */
public class FullScreen extends TDialog {

    /**
     * Shows an undecorated, modeless dialog covering the maximum window
     * bounds of the screen.
     */
    public FullScreen() {
        // Modeless, so the main window still accepts input.
        super(SubjectsFrame.getMainWindow(), "", Dialog.ModalityType.MODELESS);
        getRootPane().setBorder(BorderFactory.createEmptyBorder());

        // This must be set before the dialog becomes displayable.
        setUndecorated(true);
        add(new Decor(), BorderLayout.WEST);

        // The maximum window bounds leave out areas such as taskbars.
        Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        setSize(r.width, r.height);
        setLocation(r.x, r.y);

        setVisible(true);
    }
}
