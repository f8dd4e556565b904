package com.beldevia.ui;

import com.qoppa.pdf.Bookmark;
import com.qoppa.pdf.PDFException;
import com.qoppa.pdfViewer.PDFViewerBean;
import com.qoppa.pdfViewer.actions.Action;
import com.beldevia.util.ContextualHelp;
import com.beldevia.util.Platform;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Uses Qoppa jPDFViewer to display PDF manual, properly sized and located,
 * including bookmarks pane.
 */
@SuppressWarnings("serial")
public class ManualFrame extends TFrame {

    private static final Logger logger = Logger.getLogger(ManualFrame.class);

    private final PDFViewerBean pdfBean = new PDFViewerBean();

    /**
     * This value is passed to setZoomMode. The fitToPage constructor passes 1 instead.
     */
    private static final int DEFAULT_ZOOM = 0;

    /** There should generally be no more than one Help frame showing
     * at a time, so we keep track of our most recent instance
     */
    private static ManualFrame currentFrame = null;

    static {
        /* Register the jPDFViewer license key. */
        if (!PDFViewerBean.setKey("YOUR_QOPPA_LICENSE_KEY"))
            logger.warn("Qoppa jPDFViewer license key not accepted!");
    }

    /**
     * Creates a window and corresponding panel to display documentation in PDF form.
     * The searchTerm may be null to bring up the default document. If a valid searchTerm
     * is provided, a mapping to that properties file is used to display the most specific
     * help page accordingly.
     *
     * @param searchTerm The term to search for.
     */
    public ManualFrame(String searchTerm) {
        this(null, searchTerm, DEFAULT_ZOOM);
    }

    /**
     * Opens the user's manual at the bookmark mapped to the given help topic.
     *
     * @param help The help topic.
     */
    public static void findContextualHelp(ContextualHelp help) {
        new ManualFrame(help.name());
    }

    /**
     * Displays the passed-in PDF file. (no search term, default zoom)
     *
     * @param file The PDF file to display.
     */
    ManualFrame(File file) {
        this(file, null, DEFAULT_ZOOM);
    }

    /**
     * Displays the passed-in PDF file. (no search term, custom zoom)
     *
     * @param file The PDF file to display.
     * @param fitToPage Whether to fit the page to the window instead of the default zoom.
     */
    ManualFrame(File file, boolean fitToPage) {
        this(file, null, fitToPage ? 1 : DEFAULT_ZOOM);
    }

    /**
     * Creates a panel based on a passed-in PDF. Does the work for the other constructors, taking another parameter to specify any search term and any zoom.
     * @param file The PDF file to display, or null for the user's manual.
     * @param searchTerm The term to search for.
     * @param zoomMode The desired zoom mode.
     */
    ManualFrame(File file, String searchTerm, int zoomMode) {
        super("Help Manual");

        // The frame is excluded from application modality so the manual stays usable while a modal
        // dialog is open.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

        GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle maximumWindowBounds = graphicsEnvironment.getMaximumWindowBounds();
        // The frame fills the usable screen area, which excludes taskbars and docks.
        setBounds(maximumWindowBounds);

        // The previous frame is replaced before the file is opened, so even a failed open closes
        // the earlier manual.
        if (currentFrame != null) {
            currentFrame.dispose();
        }
        currentFrame = this;

        InputStream is = null;
        try {
            // default to the user's manual
            if (file == null)
                file = new File(Platform.getDocsPath(), "User's Manual.pdf");
            logger.info("Reading help file '" + file.getAbsolutePath() + "'.");
            is = new FileInputStream(file);
        } catch (IOException e1) {
            new ErrorDialog(e1, "Manual could not be found.");
            // On either failure the frame keeps its bounds but is never shown or filled.
            return;
        } catch (Exception ex) {
            new ErrorDialog(ex);
            return;
        }

        /*Additional interface tweaks -- add close button to toolbar.*/
        pdfBean.getToolbar().add(Box.createGlue());
        pdfBean.getToolbar().add(new JButton(new DisposeAction(this, "Close")));

        add(pdfBean);

        // The frame is shown before the document loads, because loadPDF only queues the load on
        // the EDT.
        setVisible(true);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The loaded document is released when the window is closed.
                pdfBean.clearDocument();
            }
        });

        // menu shortcut + V shows the PDFViewer version
        JRootPane p = getRootPane();
        KeyStroke branchStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        InputMap imap = p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap amap = p.getActionMap();
        // "branch" is only the key that links the keystroke to the action below.
        imap.put(branchStroke, "branch");
        amap.put("branch", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                TOptionPane.showMessageDialog(PDFViewerBean.getVersion(), "PDFViewer Version");
            }
        });

        /* Convert keystring into appropriate parameter for more generic bookmark search*/
        String searchString;
        if (searchTerm == null) {
            // An empty string means no bookmark jump. loadPDF calls equals on this value, so it
            // must never be null.
            searchString = "";
        } else {
            logger.info("- Help key '" + searchTerm + "'.");
            // An unmapped key comes back as "", so the manual opens without jumping anywhere.
            searchString = getContextualTerm(searchTerm);
            logger.info("- Searching for '" + searchString + "'.");
        }
        loadPDF(is, searchString, zoomMode);
    }

    /**
     * Loads the PDF on the EDT, then jumps to the bookmark matching searchTerm
     * if one was given.
     */
    private void loadPDF(final InputStream is, final String searchTerm, final int zoomMode) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    pdfBean.loadPDF(is);
                    int bookmarkWidth = pdfBean.getBookmarkPanel().getBookmarkTree().getWidth();
                    // The divider is placed 20 pixels past the bookmark tree's width as measured
                    // after loading.
                    pdfBean.setVertDividerLocation(bookmarkWidth + 20);
                    pdfBean.setZoomMode(zoomMode);
                } catch (PDFException ex) {
                    new ErrorDialog(ex);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        logger.warn("Could not close manual file.", e);
                    }
                }
                // This is queued again so the bookmark lookup runs after the viewer has handled
                // the load. It still runs when loading threw.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (!searchTerm.equals("")) {
                            findBookmark(searchTerm);
                        }
                    }
                });
            }
        });
    }

    /**
     * Parses loaded PDF's bookmark hierarchy recursively, looking for a bookmark matching the title (and sole parameter) passed into this method.
     * When found, fires all actions within the bookmark. Shows an error dialog if the search fails.
     * @param searchTerm The term for which to search.
     */
    public void findBookmark(String searchTerm) {
        if (searchTerm == null) {
            return;
        }
        Bookmark matchBk;
        try {
            // Exceptions from the lookup, such as having no document, show an error dialog. A
            // title with no match does nothing.
            matchBk = searchRootBK(pdfBean.getDocument().getRootBookmark(), searchTerm);
            if (matchBk != null) {
                // The bookmark's actions are fired later on the EDT, in the order the bookmark
                // lists them.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        /* Fires all actions associated with Bookmark. */
                        @SuppressWarnings("unchecked")
                        Vector<Action> actions = matchBk.getActions();
                        if (actions != null) {
                            for (int j = 0; j < actions.size(); j++) {
                                pdfBean.handleAction(actions.get(j));
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            new ErrorDialog(e, "Specific help section '" + searchTerm + "' could not be found");
        }
    }

    /**
     * Recursively searches through a bookmark hierarchy, returning the first bookmark it finds whose title matches the supplied searchTerm parameter. Called by findBookmark.
     * @param rootBk the bookmark to start searching from
     * @param searchTerm the title to look for
     * @return matching bookmark, or null if none matches
     */
    private static Bookmark searchRootBK(final Bookmark rootBk, String searchTerm) {
        // The search is depth-first: a matching parent wins over its children, and earlier
        // children win over later ones. Titles are compared exactly and case-sensitively, and a
        // null root yields null.
        String title;
        Bookmark matchBk = null;
        if (rootBk != null) {
            title = rootBk.getTitle();
            if (searchTerm.equals(title)) {
                return rootBk; // Bookmark matching searchTerm found; declares victory and returns.
            }
            if (rootBk.getChildren() != null) {
                for (int i = 0; i < (rootBk.getChildCount()); i++) {
                    matchBk = searchRootBK(rootBk.getChildBookmarkAt(i), searchTerm);
                    if (matchBk != null) {
                        return matchBk; //[Child; parent]-level recursive victory declared. Pass Bookmark object upwards.
                    }
                }
                return matchBk; //Hierarchy drained.
            }
            return matchBk; // Level drained; continue
        }
        return matchBk; //Level drained; continue
    }

    /**
     * Maps non-specific search keys to specific bookmarks based on a file,
     * <u>help.properties</u>. Returns the more precise key already mapped for
     * specific help, if applicable, or an empty string otherwise.
     */
    public String getContextualTerm(String key) {
        // A null or empty key yields "", which means no bookmark search.
        if (key == null || key.isEmpty())
            return "";
        Properties properties = new Properties();
        // help.properties is read from the system class path on every call.
        URL u = ClassLoader.getSystemResource("help.properties");
        try (InputStream in = u.openStream()) {
            properties.load(in);
        } catch (IOException e) {
            new ErrorDialog(e, "Could not load help keys.");
        }
        // If loading failed, the properties are empty, so the key is logged as not found and "" is
        // returned.
        String value = properties.getProperty(key);
        if (value == null) {
            String message = "Help key '" + key + "' not found.";
            logger.warn(message);
            value = "";
        }
        return value;
    }
}
