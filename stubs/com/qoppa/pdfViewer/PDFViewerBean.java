/*
 * Stand-in for the commercial Qoppa jPDFViewer library (not in any public registry): a PDF viewer
 * component with a tool bar, a bookmark tree and the pages, with only the members the program
 * calls. Reading, outline and page rendering are handed on to Apache PDFBox.
 */
package com.qoppa.pdfViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.qoppa.pdf.Bookmark;
import com.qoppa.pdf.IPDFDocument;
import com.qoppa.pdf.PDFException;
import com.qoppa.pdfViewer.actions.Action;
import com.qoppa.pdfViewer.panels.BookmarkPanel;

public class PDFViewerBean extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Zoom modes: 0 shows pages at their own size, 1 fits a whole page in the window. */
    public static final int ZOOMMODE_NORMAL = 0;
    public static final int ZOOMMODE_FITPAGE = 1;

    private final PDFToolbar toolbar;
    private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
    private final BookmarkPanel bookmarkPanel = new BookmarkPanel(tree);
    private final JPanel pages = new JPanel();
    private final JScrollPane pageScroller = new JScrollPane(pages);
    private final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, bookmarkPanel, pageScroller);
    private final List<JLabel> pageLabels = new ArrayList<JLabel>();
    private PDDocument document;
    private Bookmark root;
    private int zoomMode = ZOOMMODE_NORMAL;

    /** This stand-in carries no licensing, so no key is ever accepted. */
    public static boolean setKey(String key) {
        return false;
    }

    public static String getVersion() {
        return "PDF viewer stand-in (Apache PDFBox " + org.apache.pdfbox.util.Version.getVersion() + ")";
    }

    public PDFViewerBean() {
        super(new BorderLayout());
        // The tool bar built here holds only the Open button, while the library's tool bar also
        // carries navigation, zoom and print buttons.
        toolbar = new PDFToolbar(new JButton(new AbstractAction("Open") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser();
                if (fc.showOpenDialog(PDFViewerBean.this) != JFileChooser.APPROVE_OPTION)
                    return;
                try (InputStream in = new FileInputStream(fc.getSelectedFile())) {
                    loadPDF(in);
                } catch (Exception ex) {
                    javax.swing.JOptionPane.showMessageDialog(PDFViewerBean.this, ex.getMessage());
                }
            }
        }));
        pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
        pageScroller.getVerticalScrollBar().setUnitIncrement(16);
        tree.setRootVisible(false);
        tree.addTreeSelectionListener(e -> {
            Object node = ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject();
            if (node instanceof Bookmark)
                for (Object a : ((Bookmark) node).getActions())
                    handleAction((Action) a);
        });
        add(toolbar, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
    }

    public PDFToolbar getToolbar() {
        return toolbar;
    }

    public BookmarkPanel getBookmarkPanel() {
        return bookmarkPanel;
    }

    public JSplitPane getSplitPane() {
        return split;
    }

    public void setSplitVisible(boolean visible, boolean bookmarks) {
        bookmarkPanel.setVisible(visible && bookmarks);
        split.resetToPreferredSizes();
    }

    public void setVertDividerLocation(int location) {
        split.setDividerLocation(location);
    }

    /** Reads the whole document from the stream and shows it. */
    public void loadPDF(InputStream in) throws PDFException {
        clearDocument();
        try {
            document = PDDocument.load(in);
        } catch (IOException e) {
            throw new PDFException("Could not read the PDF document: " + e.getMessage(), e);
        }
        root = new Bookmark(null);
        DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode(root);
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if (outline != null)
            readOutline(outline, root, treeRoot);
        tree.setModel(new DefaultTreeModel(treeRoot));
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i);
        tree.setSize(tree.getPreferredSize());
        renderPages();
    }

    public void loadPDF(String fileName) throws PDFException {
        try (InputStream in = new FileInputStream(new File(fileName))) {
            loadPDF(in);
        } catch (IOException e) {
            throw new PDFException(e.getMessage(), e);
        }
    }

    private void readOutline(PDOutlineNode node, Bookmark parent, DefaultMutableTreeNode treeParent) {
        for (PDOutlineItem item : node.children()) {
            Bookmark b = new Bookmark(item.getTitle());
            try {
                PDPage page = item.findDestinationPage(document);
                if (page != null)
                    b.addAction(new Action(document.getPages().indexOf(page)));
            } catch (IOException e) {
                // a bookmark without a usable target only shows its title
            }
            parent.addChild(b);
            DefaultMutableTreeNode t = new DefaultMutableTreeNode(b);
            treeParent.add(t);
            readOutline(item, b, t);
        }
    }

    public IPDFDocument getDocument() {
        if (document == null)
            return null;
        return new IPDFDocument() {
            public Bookmark getRootBookmark() {
                return root;
            }

            public int getPageCount() {
                return document.getNumberOfPages();
            }
        };
    }

    public void setZoomMode(int mode) {
        zoomMode = mode;
        renderPages();
    }

    /** Scrolls to the page the action names. */
    public void handleAction(Action action) {
        int i = action.getPageIndex();
        if (i < 0 || i >= pageLabels.size())
            return;
        JLabel l = pageLabels.get(i);
        pages.scrollRectToVisible(new Rectangle(0, l.getY(), 1, pageScroller.getViewport().getHeight()));
    }

    public void clearDocument() {
        if (document != null)
            try {
                document.close();
            } catch (IOException e) {
                // nothing more to release
            }
        document = null;
        pageLabels.clear();
        pages.removeAll();
        pages.revalidate();
        pages.repaint();
    }

    private void renderPages() {
        pageLabels.clear();
        pages.removeAll();
        if (document != null) {
            PDFRenderer renderer = new PDFRenderer(document);
            Dimension view = pageScroller.getViewport().getExtentSize();
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                float scale = 1.25f;
                if (zoomMode == ZOOMMODE_FITPAGE && view.width > 0 && view.height > 0) {
                    float w = document.getPage(i).getMediaBox().getWidth();
                    float h = document.getPage(i).getMediaBox().getHeight();
                    scale = Math.min((view.width - 20) / w, (view.height - 10) / h);
                }
                JLabel label;
                try {
                    BufferedImage image = renderer.renderImage(i, scale);
                    label = new JLabel(new ImageIcon(image));
                } catch (IOException e) {
                    label = new JLabel("Page " + (i + 1) + " could not be shown: " + e.getMessage());
                }
                label.setAlignmentX(CENTER_ALIGNMENT);
                pageLabels.add(label);
                pages.add(label);
                pages.add(Box.createVerticalStrut(10));
            }
        }
        pages.revalidate();
        pages.repaint();
    }
}
