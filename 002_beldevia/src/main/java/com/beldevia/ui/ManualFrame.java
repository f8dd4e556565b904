package com.beldevia.ui;

import com.qoppa.pdf.Bookmark;
import com.qoppa.pdf.PDFException;
import com.qoppa.pdfViewer.PDFViewerBean;
import com.qoppa.pdfViewer.actions.Action;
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
 * Show the users manual. 
 */
public class ManualFrame extends TFrame {
	private static final Logger logger = Logger.getLogger(ManualFrame.class);
	private final PDFViewerBean pdfBean = new PDFViewerBean();
	/**
	 * At most one manual window is kept; opening a new one disposes the previous one.
	 */
	private static ManualFrame currentFrame = null;

	static {
		PDFViewerBean.setKey("YOUR-PDFVIEWER-LICENSE-KEY");
	}
	
	ManualFrame(String searchTerm) {
		this(null, searchTerm);
	}

	ManualFrame(File manualFile) {
		this(manualFile, null);
	}

	ManualFrame(File manualFile, String searchTerm) {
		super("Help Manual");
		// Excluded from application modality so the manual stays usable while a modal dialog is
		// open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle maxBounds = ge.getMaximumWindowBounds();
		// Fills the usable screen area, which excludes taskbars and menu bars.
		setBounds(maxBounds);

		if (currentFrame != null) currentFrame.dispose();
		currentFrame = this;

		// If the file cannot be opened, the constructor returns before adding the viewer, so only
		// the error dialog is shown.
		InputStream pdfStream;
		try {
			// see if they gave us an alternate help file
			if (manualFile == null) manualFile = new File(Platform.getDocsPath(), "User's Manual.pdf");
			logger.info("Reading help file '"+manualFile.getAbsolutePath()+"'.");
			pdfStream = new FileInputStream(manualFile);
		} catch (IOException e) {
			new ErrorDialog(e, "Manual could not be found.");
			return;
		} catch (Exception ex) {
			new ErrorDialog(ex);
			return;
		}

		// The glue pushes the Close button to the far end of the viewer toolbar.
		pdfBean.getToolbar().add(Box.createGlue());
		pdfBean.getToolbar().add(new JButton(new DisposeAction(this, "Close")));
		add(pdfBean);
		setVisible(true);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Releases the loaded document when the window closes.
				pdfBean.clearDocument();
			}
		});

		// Menu shortcut + V shows the PDF viewer version.
		JRootPane rootPane = this.getRootPane();
		// The menu shortcut mask is Command on Mac and Ctrl elsewhere.
		final KeyStroke branchStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = rootPane.getActionMap();
		inputMap.put(branchStroke, "branch");
		actionMap.put("branch", new AbstractAction() {
			public void actionPerformed(ActionEvent aE) {
				TOptionPane.showMessageDialog(PDFViewerBean.getVersion(), "PDFViewer Version");
			}
		});
		
		// An empty term means no bookmark search follows the load.
		String term = "";
		if (searchTerm != null) {
			term = getContextualTerm(searchTerm);
			logger.info("- Searching for '" + term + "'.");
		}
		loadPDF(pdfStream, term);
	}

	private void loadPDF(final InputStream pdfStream, final String searchTerm) {
		// Loading is queued on the event thread after the frame has been shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					pdfBean.loadPDF(pdfStream);
					
					int bkwidth = pdfBean.getBookmarkPanel().getBookmarkTree().getWidth();
					// Sets the divider 20 pixels past the bookmark tree's width; for example, a
					// 180-pixel tree gives 200.
					pdfBean.setVertDividerLocation(bkwidth + 20);
				} catch (PDFException ex) {
					new ErrorDialog(ex);
				} finally {
					try {
						pdfStream.close();
					} catch (IOException e) {
						logger.warn("Could not close manual file.", e);
					}
				}

				// We do the findBookmark from within the loadPDF job so 
				//  things happen in the right order
				SwingUtilities.invokeLater(new Runnable() {
				   public void run() {
						// searchTerm is never null here, because the constructor passes "" when
						// there is no term.
						if (!searchTerm.equals("")) findBookmark(searchTerm);
				   }
				});
			}
		});
	}

	/**
	 * Navigate to a section of the currently loaded Help document based on the given title.
	 * @param matchStr bookmark title to be matched.
	 */
	public void findBookmark(String matchStr) {
		if (matchStr == null) return;
		try {
			Bookmark bkRoot = pdfBean.getDocument().getRootBookmark();

			// Search through the root bookmark tree for a bookmark that matches
			final Bookmark matchBk = searchRootBK(bkRoot, matchStr);
			if (matchBk != null) {
				// Run the bookmark's actions later on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Vector<?> actions = matchBk.getActions();
						if (actions != null) {
							int i;
							for (i = 0; i < actions.size(); i++) {
								pdfBean.handleAction((Action) actions.get(i));
							}
						}
					}
				});
			}
		} catch (Exception e) {
			// Any exception during the search is reported in a dialog instead of propagating.
			new ErrorDialog(e, "Specific help section '"+matchStr+"' could not be found");
		}
	}

	/**
	 * Recursively search through the bookmark tree.
	 */
	private static Bookmark searchRootBK(Bookmark rootBk, String matchStr) {
		Bookmark matchBk = null;

		if (rootBk == null)
			return null;
		String title = rootBk.getTitle();
		if (matchStr.equals(title))
			return rootBk;

		if (rootBk.getChildren() != null) {
			for (int i = 0; i < rootBk.getChildCount(); i++) {
				matchBk = searchRootBK(rootBk.getChildBookmarkAt(i), matchStr);
				if (matchBk != null) {
					return matchBk;
				}
			}
		}
		return matchBk;
	}

	/**
	 * Looks up a topic of the Manual in help.properties based on an identifier.
	 * @param helpID identifier used a a key to lookup topic name in properties
	 * @return specified Help topic ( or "" upon error).
	 */
	public String getContextualTerm(String helpID) {
		// first do the error case to simplify the code
		if (helpID == null || helpID.isEmpty()) 
		   return "";
		
		Properties prop = new Properties();
		// Looks up help.properties on the classpath through the system class loader.
		URL keysURL = ClassLoader.getSystemResource("help.properties");
		try {
			// If loading fails, the empty Properties makes the lookup below return "" after a
			// warning.
			InputStream keysStream = keysURL.openStream();
			try {
				prop.load(keysStream);
			} finally {
				keysStream.close();
			}
		} catch (IOException e) {
			new ErrorDialog(e, "Could not load help keys.");
		}
		String result = prop.getProperty(helpID);
		if (result == null) {
			String msg = "Help key '" + helpID + "' not found.";
			logger.warn(msg);
			result = "";
		}
		return result;
	}
}
