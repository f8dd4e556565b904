/*
 * Stand-in for the commercial Qoppa jPDFViewer library (not in any public registry): the side
 * panel holding the document's bookmark tree.
 */
package com.qoppa.pdfViewer.panels;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

public class BookmarkPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JTree tree;

    public BookmarkPanel(JTree tree) {
        super(new BorderLayout());
        this.tree = tree;
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    public JTree getBookmarkTree() {
        return tree;
    }
}
