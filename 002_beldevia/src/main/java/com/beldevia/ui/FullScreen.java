package com.beldevia.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;

/**
 * Undecorated, maximized frame with the decor panel on the left.
 */
public class FullScreen extends TFrame {

    public FullScreen() {
        getRootPane().setBorder(BorderFactory.createEmptyBorder());
        // setUndecorated is only allowed while the frame is not displayable, so it must come
        // before setVisible below.
        setUndecorated(true);
        add(new Decor(), BorderLayout.WEST);

        // Maximize instead of calling pack.
        setExtendedState(getExtendedState() | Frame.MAXIMIZED_BOTH);
        setVisible(true);
    }
}
