/*
 * Stand-in for the commercial Qoppa jPDFViewer library (not in any public registry): the viewer's
 * tool bar, with its Open button.
 */
package com.qoppa.pdfViewer;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class PDFToolbar extends JToolBar {
    private static final long serialVersionUID = 1L;
    private final JButton jbOpen;

    PDFToolbar(JButton open) {
        setFloatable(false);
        jbOpen = open;
        add(jbOpen);
    }

    public JButton getjbOpen() {
        return jbOpen;
    }
}
