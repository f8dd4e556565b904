/*
 * Shows a generated report as a paged, zoomable viewer with one card per report page, either for
 * one session or for several sessions compared. A constructor prepares the loaded sessions (and,
 * for one session, the report settings and database listeners), then initReport builds the window
 * and calls loadReport, which asks the report for its pages and wraps each in a scaled, scrolling
 * card named after the page. The page list selects which card the CardLayout shows, and the shared
 * actions for paging, zooming, saving, printing and copying all act on the selected card, the
 * transformers list and the loaded sessions. Settings or database changes call loadReport again to
 * rebuild every card.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.DBListener;
import com.beldevia.db.Transactional;
import com.beldevia.db.UpdateInterceptor;
import com.beldevia.reports.ReflowableReport;
import com.beldevia.reports.TovaComparisonReport;
import com.beldevia.reports.TovaPDFReport;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.LayoutUtils;
import com.beldevia.reports.layout.PrintReflowable;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDCommands.UserType;
import com.beldevia.usbd.USBDException;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PageRanges;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.jdesktop.swinghelper.transformer.JXTransformer;

/**
 * Window for viewing the report of one session or a comparison of several sessions.
 */
@SuppressWarnings("serial")
public class ViewReportFrame extends TFrame {

	private static final Logger logger = Logger.getLogger(ViewReportFrame.class);

	/**
	 * Matches names ending in ".pdf" in any letter case; the save dialog uses it to list only PDF
	 * files.
	 */
	private static FilenameFilter pdfFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.toLowerCase(Locale.ENGLISH).endsWith(".pdf");
		}
	};

	// Page dimensions in points (1/72 inch).
	// Use US Letter as the default page size.
	private int pageWidth = (int)(8.5 * 72), pageHeight = 11 * 72, pageMargin = 36;

	/**
	 * Known names set all three page fields in points; any other value is logged and the previous
	 * size is kept, so the pages stay at their last good size. Callers must set the size before
	 * loadReport or printing, because both read these fields.
	 */
	public void setPaperSize(String paperSize) {
		// Supported page sizes
		if (paperSize.equals("LETTER")) {
			pageWidth = (int)(8.5 * 72);
			pageHeight = 11 * 72;
			pageMargin = 36;
		} else if (paperSize.equals("A4")) {
			pageWidth = 595;
			pageHeight = 842;
			pageMargin = 36;
		} else {
			logger.error("Bad paper size: " + paperSize);
		}
	}

	/** Zoom levels */
	private static final double[] zoomSteps = { 0.25, 0.5, 0.75, 1.0, 1.25, 1.5, 2.0, 3.0, 4.0 };

	/**
	 * Switches the visible card in pagePanel by page name; the page list drives it.
	 */
	private CardLayout cardLayout;
	/**
	 * Holds one scroll pane card per report page, added in page order, so component index i
	 * matches list index i; the copy action relies on this.
	 */
	private JPanel pagePanel;
	/** Names of the report pages */
	private DefaultListModel listModel;
	/**
	 * Single-selection list of page names; its selected index is the current page for all paging
	 * and copy actions.
	 */
	private JList pageList;

	/**
	 * Sessions passed to the report for building pages, saving and printing; replaced whenever a
	 * database change touches the viewed session.
	 */
	private java.util.List<TestInfo> loaded;

	/**
	 * One scaling wrapper per page, in page order; zoom changes set the same scale on all of them.
	 */
	private java.util.List<JXTransformer> transformers = new ArrayList<JXTransformer>();

	/**
	 * MANUAL keeps the zoom as set by the zoom buttons; WIDTH and PAGE recompute it on every
	 * window resize.
	 */
	private static enum Fit {
		MANUAL, WIDTH, PAGE
	}

	/**
	 * Starts at MANUAL, so resizing leaves the zoom unchanged until a fit button is pressed.
	 */
	private Fit fit = Fit.MANUAL;
	/**
	 * Set when loadReport hits an IOException and disposes the window, so initReport stops before
	 * building the rest of the window.
	 */
	private boolean loadFailed;
	/**
	 * Divider size of the split pane, subtracted twice in the fit calculations so the fitted page
	 * does not overflow the panel.
	 */
	int splitBarWidth;

	/**
	 * Scroll pane of the visible card, set by focusSelectedCard; null makes Page Up and Page Down
	 * do nothing.
	 */
	private JScrollPane pageScroll;
	/**
	 * Page-up smartly either scrolls the report page up or moves to the previous page. Page-down
	 * does the obvious analog.
	 */
	final Action prevPageAction = new AbstractAction("", prev) {
		// On the first page prev is -1 and nothing changes; otherwise selecting the index fires
		// the list listener, which shows that card.
		public void actionPerformed(ActionEvent e) {
			int prev = pageList.getSelectedIndex() - 1;
			if (prev >= 0)
				pageList.setSelectedIndex(prev);
		}
	};
	/**
	 * Stops at the last page, the list size minus one.
	 */
	private final Action nextPageAction = new AbstractAction("", next) {
		public void actionPerformed(ActionEvent e) {
			int next = pageList.getSelectedIndex() + 1;
			if (next < listModel.getSize())
				pageList.setSelectedIndex(next);
		}
	};
	/**
	 * Scrolls up by one screenful while the page is not at its top; only at the top does it move
	 * to the previous page. For example, with value 300 and visible amount 500 it scrolls toward 0
	 * and the next press changes page.
	 */
	private final Action pageUpAction = new AbstractAction("") {
		public void actionPerformed(ActionEvent e) {
			if (pageScroll == null)
				return;
			JScrollBar scroll = pageScroll.getVerticalScrollBar();
			if (scroll.getValue() > scroll.getMinimum())
				scroll.setValue(scroll.getValue() - scroll.getVisibleAmount());
			else
				prevPageAction.actionPerformed(e);
		}
	};
	/**
	 * Mirrors pageUpAction: it scrolls down while the bottom of the view is above the scroll
	 * maximum, and moves to the next page only once the bottom is reached.
	 */
	private final Action pageDownAction = new AbstractAction("") {
		public void actionPerformed(ActionEvent e) {
			if (pageScroll == null)
				return;
			JScrollBar scroll = pageScroll.getVerticalScrollBar();
			if (scroll.getValue() + scroll.getVisibleAmount() < scroll.getMaximum())
				scroll.setValue(scroll.getValue() + scroll.getVisibleAmount());
			else
				nextPageAction.actionPerformed(e);
		}
	};

	/** Find the one visible card and try to give it keyboard focus. */
	public void focusSelectedCard() {
		// Cleared first so a stale pane from the previous page is never scrolled; CardLayout
		// leaves only the shown card visible, so the loop stops at that card.
		this.pageScroll = null;
		for (Component c : pagePanel.getComponents())
			if (c.isVisible()) {
				c.requestFocus();
				if (c instanceof JScrollPane)
					this.pageScroll = (JScrollPane)c;
				return;
			}
	}

	/**
	 * Page names containing "Raw Data" or "Graph" are left out of copying, both for the current
	 * page and for the whole report.
	 */
	private boolean isPageCopyable(int index) {
		String name = listModel.getElementAt(index).toString();
		return !(name.contains("Raw Data") || name.contains("Graph"));
	}

	/**
	 * Rebuilds every card from the report: the list, cards and transformers are cleared, the
	 * report is given the current page size, and each returned page gets the same border, font
	 * context and scale 1.4. Because of that scale, a reload resets the zoom to 1.4, and the fit
	 * mode only takes effect again on the next resize. On an IOException the error is shown and
	 * the window disposed.
	 */
	public void loadReport(ReflowableReport report) {
		listModel.clear();
		pagePanel.removeAll();
		transformers.clear();
		// Dimensions are in 1/72 of an inch (DPI), the standard Java printing resolution.
		AffineTransform transform = AffineTransform.getScaleInstance(1.4, 1.4);
		try {
			// Shared by all pages so text layout is measured the same way for every page.
			FontRenderContext fontRenderContext =
					new FontRenderContext(null, // identity transform
							true, // fractional metrics--important if
									// rendered on a
									// higher-DPI printer!
							true); // anti-aliased
			// A 1-point black line outside a margin-sized empty border draws the page edge and
			// leaves the margin blank.
			Border margin =
					BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
							BorderFactory.createEmptyBorder(pageMargin, pageMargin, pageMargin,
									pageMargin));
			// The insets are the margin plus the 1-point line, so on Letter the text width is 612
			// - 37 - 37 = 538 points.
			Insets insets = margin.getBorderInsets(null);
			Dimension size = new Dimension(pageWidth, pageHeight);

			// Must come before getReportPages so the pages are built for the current paper size.
			report.setPageDimensions(pageWidth, pageHeight, pageMargin);
			java.util.List<AbstractReflowable> pages = report.getReportPages(loaded);
			for (AbstractReflowable page : pages) {
				LayoutUtils.setFontRenderContext(fontRenderContext, page);
				page.setBorder(margin);
				page.setTargetWidth(size.width - insets.left - insets.right);
				page.setPreferredSize(size);
				// the container for the scaled page
				JXTransformer transformer = new JXTransformer(page, transform);
				transformer.setBackground(Color.WHITE);
				transformers.add(transformer);
				// the box with vertical glue keeps the page at the top of the scroll pane
				Box box = Box.createVerticalBox();
				box.add(transformer);
				box.add(Box.createVerticalGlue());
				listModel.addElement(page.getName());
				JScrollPane scroll = new JScrollPane(box);
				// Page Up and Page Down work through the ancestor-of-focus maps while focus is
				// inside this card.
				scroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
						.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pageDown");
				scroll.getActionMap().put("pageDown", pageDownAction);
				scroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
						.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageUp");
				scroll.getActionMap().put("pageUp", pageUpAction);
				// The page name is both the list entry and the card key, which is how the list
				// selection finds its card.
				pagePanel.add(scroll, page.getName());
			}
		} catch (IOException e1) {
			new ErrorDialog(e1);
			loadFailed = true;
			ViewReportFrame.this.dispose();
			return;
		}
		// Selecting the first page fires the list listener when it exists, so a rebuilt report
		// opens on page one.
		pageList.setSelectedIndex(0);
		// The new cards are laid out and painted again, also when the first one was already showing.
		pagePanel.revalidate();
		pagePanel.repaint();
	}

	/**
	 * Walks the component tree depth-first and appends the string form of each Transferable that
	 * offers plain text. Children of a Transferable are not visited. Pieces ending in a tab are
	 * joined directly to the next piece, so tab-separated cells stay on one row; other pieces are
	 * followed by a blank line.
	 */
	private static void collectText(StringBuffer sb, Component c) throws IOException,
			UnsupportedFlavorException {
		if (c instanceof Transferable) {
			Transferable t = (Transferable)c;
			if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String s = t.getTransferData(DataFlavor.stringFlavor).toString();
				sb.append(s);
				if (!s.endsWith("\t"))
					sb.append("\n\n");
			}
		} else if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				collectText(sb, child);
	}

	/**
	 * Builds and initializes the window. Called within the constructor.
	 */
	private void initReport(final ReflowableReport report, AbstractAction customize,
							final AbstractAction upgrade) {
		// Builds the card panel and list before loadReport, because loadReport fills both.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		cardLayout = new CardLayout();
		pagePanel = new JPanel(cardLayout);
		listModel = new DefaultListModel();
		pageList = new JList(listModel);
		loadReport(report);
		// The window was already disposed in loadReport, so the rest of the layout is skipped.
		if (loadFailed)
			return;
		pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The instance initializer calls valueChanged once while the listener is built, so the
		// first card is shown and focused even though setSelectedIndex(0) ran before the listener
		// was added.
		pageList.addListSelectionListener(new ListSelectionListener() {
			{
				valueChanged(null);
			}

			public void valueChanged(ListSelectionEvent e) {
				if (pageList.getSelectedValue() != null)
					cardLayout.show(pagePanel, pageList.getSelectedValue().toString());
				focusSelectedCard();
			}
		});
		JScrollPane sp = new JScrollPane(pageList);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sp, pagePanel);
		splitBarWidth = split.getDividerSize();
		add(split);
		// These bindings use WHEN_IN_FOCUSED_WINDOW, so Shift+Page Down and Shift+Page Up change
		// page wherever the focus is in this window.
		InputMap imap = pagePanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap amap = pagePanel.getActionMap();
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.SHIFT_DOWN_MASK),
				"nextpage");
		amap.put("nextpage", nextPageAction);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.SHIFT_DOWN_MASK), "prevpage");
		amap.put("prevpage", prevPageAction);
		// Picks the largest step strictly below the current zoom. For example, from the initial
		// 1.4 the index falls from 4.0 past 1.5 and stops at 1.25. At 0.25 or below the index
		// reaches 0 and the method returns without changing anything.
		final Action zoomOutAction = new AbstractAction("", zoomOut) {
			public void actionPerformed(ActionEvent e) {
				double current = getZoom();
				int i = zoomSteps.length - 1;
				while (current <= zoomSteps[i])
					if (i == 0)
						return;
					else
						i--;
				// Choosing a zoom by hand leaves fit mode, so a later resize does not override it.
				fit = Fit.MANUAL;
				setZoom(zoomSteps[i]);
			}
		};
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "zoomout");
		amap.put("zoomout", zoomOutAction);
		// Picks the smallest step strictly above the current zoom. For example, from 1.4 it passes
		// 1.25 and stops at 1.5. At 4.0 or above it returns without changing anything.
		final Action zoomInAction = new AbstractAction("", zoomIn) {
			public void actionPerformed(ActionEvent e) {
				double current = getZoom();
				int i = 0;
				while (current >= zoomSteps[i])
					if (i == zoomSteps.length - 1)
						return;
					else
						i++;
				fit = Fit.MANUAL;
				setZoom(zoomSteps[i]);
			}
		};
		// Plus, equals and Shift+equals all zoom in, since "+" is typed with Shift+equals on many
		// keyboards.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), "zoomin");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0), "zoomin");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.SHIFT_DOWN_MASK), "zoomin");
		amap.put("zoomin", zoomInAction);
		// The tool bar
		JToolBar buttonBar = new JToolBar();
		buttonBar.setFloatable(false);
		buttonBar.setRollover(true);
		// One dialog is reused for each save, and it opens in the last directory remembered in the
		// preferences.
		final FileDialog fileDialog = new FileDialog(this, "Save Report", FileDialog.SAVE);
		fileDialog.setFilenameFilter(pdfFilter);
		fileDialog.setDirectory(Prefs.getPrefs().getFileDialogDirectory());
		JButton b =
				(JButton)buttonBar.add(new JButton(new AbstractAction("", save) {
					public void actionPerformed(ActionEvent e) {
						try {
							// Clears the last file name so each save starts empty; a null file
							// afterwards means the user cancelled.
							fileDialog.setFile(null);
							fileDialog.setVisible(true);
							String name = fileDialog.getFile();
							if (name == null)
								return;
							// A name the user typed without ".pdf" gets the extension, so "report"
							// is saved as "report.pdf".
							if (!name.toLowerCase(Locale.ENGLISH).endsWith(".pdf"))
								name = name + ".pdf";
							Prefs.getPrefs().setFileDialogDirectory(fileDialog.getDirectory());
							OutputStream out =
									new BufferedOutputStream(new FileOutputStream(new File(
											fileDialog.getDirectory(), name)));
							try {
								// The stream is closed in the finally block even when the report
								// fails; any failure then reaches the outer catch and is shown in
								// an error dialog.
								report.runReport(loaded.iterator(), out);
							} finally {
								out.close();
							}
						} catch (Exception e1) {
							new ErrorDialog(e1);
						}
					}
				}));
		b.setToolTipText("[S]ave the report to a .pdf");
		b.setMnemonic(KeyEvent.VK_S);
		final Action printAction = new AbstractAction("", printer) {
			public void actionPerformed(ActionEvent e) {
				// When the system preference is set, printing goes through the platform's PDF
				// reader instead of Java printing.
				if (SystemPrefs.get().getPDFReaderPrinting()) {
					printPDF(report);
					return;
				}

				try {
					// Builds a fresh set of pages for printing, separate from the scaled on-screen
					// pages.
					java.util.List<AbstractReflowable> pages = report.getReportPages(loaded);
					
					// create a print request set
					PrintRequestAttributeSet printRequestAttributeSet =
							new HashPrintRequestAttributeSet();
					printRequestAttributeSet.add(new PageRanges(
							1,
							pages.size()));
					// The printable area is the page minus the margins, in inches. Letter with a
					// 36-point margin gives origin 0.5 in and size 7.5 by 10 in.
					printRequestAttributeSet.add(new MediaPrintableArea(
							pageMargin / 72f, pageMargin / 72f,
							(pageWidth - 2 * pageMargin) / 72f, (pageHeight - 2 * pageMargin) / 72f,
							MediaPrintableArea.INCH));
					DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
					// Only services that accept a Pageable document are offered; with none the
					// user is told to set up a printer.
					PrintService[] printers = PrintServiceLookup.lookupPrintServices(flavor, null);
					if (printers.length == 0) {
						JOptionPane.showMessageDialog(ViewReportFrame.this,
								"You must set up a printer before trying to print.");
						return;
					}

					PrintService defaultPrinter = PrintServiceLookup.lookupDefaultPrintService();
					if (defaultPrinter == null)
						defaultPrinter = printers[0];

					PrintService printService = null;
					// ServiceUI rejects a default service that is not among the offered services
					// with IllegalArgumentException; the retry passes the first printer as the
					// default.
					try {
						printService =
								ServiceUI.printDialog(null, -1, -1, printers, defaultPrinter,
										flavor, printRequestAttributeSet);

					} catch (IllegalArgumentException e1) {
						logger.warn("Default printer is stale: " + defaultPrinter.getName(), e1);
						// recover by choosing a printer
						printService =
								ServiceUI.printDialog(null, -1, -1, printers, printers[0], flavor,
										printRequestAttributeSet);
					}

					// A null service means the print dialog was cancelled.
					if (printService == null)
						return;
					logger.debug("Printing to " + printService.getName());

					PageFormat pageFormat =
							PrinterJob.getPrinterJob().getPageFormat(printRequestAttributeSet);
					// Replaces the paper in the format so the imageable area matches the report
					// margins used to lay out the pages.
					Paper p = new Paper();
					p.setImageableArea(pageMargin, pageMargin, pageWidth - 2 * pageMargin,
							pageHeight - 2 * pageMargin);
					pageFormat.setPaper(p);
					Pageable pageable =
							PrintReflowable.getPageable(pages, pageFormat);
					Doc doc = new SimpleDoc(pageable, flavor, null);
					printService.createPrintJob().print(doc, printRequestAttributeSet);
				} catch (Exception e1) {
					new ErrorDialog(e1);
				}
			}
		};
		b = (JButton)buttonBar.add(new JButton(printAction));
		b.setToolTipText("[P]rint the report");
		b.setMnemonic(KeyEvent.VK_P);
		pagePanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"print");
		pagePanel.getActionMap().put("print", printAction);
		// Copying is offered only for TovaPDFReport reports; the shortcut uses the platform menu
		// key, for example Command-C on a Mac and Ctrl-C elsewhere.
		if (report instanceof TovaPDFReport) {
			pagePanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_C,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
					"copy");
			pagePanel.getActionMap().put("copy", copyAction);
			b = (JButton)buttonBar.add(new JButton(copyAction));
			b.setToolTipText("C[o]py the text of this page or the entire report to the clipboard");
			b.setMnemonic(KeyEvent.VK_O);
		}
		buttonBar.addSeparator();
		b = (JButton)buttonBar.add(new JButton(prevPageAction));
		b.setToolTipText("[B]ack to the previous page");
		b.setMnemonic(KeyEvent.VK_B);
		b = (JButton)buttonBar.add(new JButton(nextPageAction));
		b.setToolTipText("Forward to the [n]ext page");
		b.setMnemonic(KeyEvent.VK_N);
		buttonBar.addSeparator();
		b = (JButton)buttonBar.add(new JButton(zoomOutAction));
		b.setToolTipText("Zoo[m] out");
		b.setMnemonic(KeyEvent.VK_M);
		b = (JButton)buttonBar.add(new JButton(zoomInAction));
		b.setToolTipText("Zoom in");
		b.setMnemonic(KeyEvent.VK_I);
		b =
				(JButton)buttonBar.add(new JButton(new AbstractAction("", fitWidth) {
					public void actionPerformed(ActionEvent e) {
						fit = Fit.WIDTH;
						fitToWindow();
					}
				}));
		b.setToolTipText("Resize the page to the [w]idth of the window");
		b.setMnemonic(KeyEvent.VK_W);
		b =
				(JButton)buttonBar.add(new JButton(new AbstractAction("", fitPage) {
					public void actionPerformed(ActionEvent e) {
						fit = Fit.PAGE;
						fitToWindow();
					}
				}));
		b.setToolTipText("Resize to [f]it the entire page in the window");
		b.setMnemonic(KeyEvent.VK_F);
		// Only resizes matter: fitToWindow reapplies WIDTH or PAGE fitting, and does nothing in
		// MANUAL mode.
		this.addComponentListener(new ComponentListener() {
			public void componentResized(ComponentEvent e) {
				fitToWindow();
			}

			public void componentHidden(ComponentEvent e) {
			}

			public void componentShown(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
			}
		});
		buttonBar.add(Box.createGlue());
		// Present only when the constructor created an upgrade action; upgradeTool is kept so the
		// button can be hidden once the upgrade succeeds.
		if (upgrade != null) {
			upgrade.putValue(Action.LARGE_ICON_KEY, upArrow);
			b = (JButton)buttonBar.add(new JButton(upgrade));
			b.setToolTipText("Up[g]rade the report to clinical");
			b.setMnemonic(KeyEvent.VK_G);
			upgradeTool = b;
		}
		if (customize != null) {
			customize.putValue(Action.LARGE_ICON_KEY, wrench);
			b = (JButton)buttonBar.add(new JButton(customize));
			b.setToolTipText("C[u]stomize the report");
			b.setMnemonic(KeyEvent.VK_U);
		}
		b = getHelpButton();
		b.setIcon(help);
		b.setText("");
		buttonBar.add(b);
		b = new JButton(new DisposeAction(this, ""));
		b.setIcon(close);
		b.setToolTipText("[C]lose this window");
		b.setMnemonic(KeyEvent.VK_C);
		buttonBar.add(b);
		// Binding Page Up and Page Down on the toolbar with WHEN_IN_FOCUSED_WINDOW makes them work
		// even when focus is on a toolbar button rather than in a page.
		buttonBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pageDown");
		buttonBar.getActionMap().put("pageDown", pageDownAction);
		buttonBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageUp");
		buttonBar.getActionMap().put("pageUp", pageUpAction);
		add(buttonBar, BorderLayout.PAGE_START);
		// The window is packed and shown before focusing, because a component cannot take focus
		// until it is displayable.
		pack();
		setVisible(true);
		focusSelectedCard();
	}

	/**
	 * Icons are loaded as class resources relative to the package of USBDSessionFrame.
	 */
	private static final Icon save =
			new ImageIcon(USBDSessionFrame.class.getResource("Save Blue 24 n p.png"));
	private static final Icon printer =
			new ImageIcon(USBDSessionFrame.class.getResource("Printer 24 n p.png"));
	/**
	 * Asks whether to copy the current page or the whole report, with "Copy page" disabled for
	 * pages that are not copyable. The chosen text is collected from the matching cards and placed
	 * on the system clipboard. Cancel or closing the dialog returns before the clipboard is
	 * touched, and a failure while collecting shows an error but still copies whatever text was
	 * gathered.
	 */
	AbstractAction copyAction =
			new AbstractAction("", copyAll) {
				public void actionPerformed(ActionEvent e) {
					TButton copyPage = new TButton("Copy page", 'p');
					int selected = pageList.getSelectedIndex();
					// With no selection, page 0 is treated as current.
					if (selected < 0)
						selected = 0;
					if (!isPageCopyable(selected))
						copyPage.setEnabled(false);
					char what = TOptionPane.showOptionDialog(
							"Copy the text of the current page or the entire report?\n\n"
									+ "Use the Paste command ("
									+ (Platform.get() == Platform.MAC ? "Command-V" : "Ctrl-V")
									+ ") in your word processor or text editor "
									+ "to paste in the copied report text.", "Copy?", new TButton[] {
									copyPage, new TButton("Copy entire report", 'r'),
									new TButton("Cancel", 'c') }, 'c', 'c',
							Dialog.ModalityType.DOCUMENT_MODAL, "Copy_from_report");
					StringBuffer sb = new StringBuffer();
					switch (what) {
					case 'p': // copy the current page
						try {
							// Uses the card at the list index, which works because cards were
							// added in list order.
							collectText(sb, pagePanel.getComponents()[selected]);
						} catch (Exception e1) {
							new ErrorDialog(e1);
						}
						break;
					case 'r': // Copy the entire report
						boolean first = true;
						try {
							for (int i = 0; i < listModel.size(); i++)
								if (isPageCopyable(i)) {
									// A form feed goes between copied pages but not before the
									// first one, so skipped pages do not leave empty page breaks.
									if (!first)
										sb.appendCodePoint(12); // form feed character
									collectText(sb, pagePanel.getComponents()[i]);
									first = false;
								}
						} catch (Exception e1) {
							new ErrorDialog(e1);
						}
						break;
					default:
						return;
					}
					StringSelection data = new StringSelection(sb.toString());
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(data, data);
				}
			};

	private static final Icon copyAll =
			new ImageIcon(USBDSessionFrame.class.getResource("Copy 24 n p.png"));
	private static final Icon prev =
			new ImageIcon(USBDSessionFrame.class.getResource("Back or Previous 24 n p.png"));
	private static final Icon next =
			new ImageIcon(USBDSessionFrame.class.getResource("Forward or Next 24 n p.png"));
	private static final Icon zoomOut =
			new ImageIcon(USBDSessionFrame.class.getResource("Zoom Out 24 n p.png"));
	private static final Icon zoomIn =
			new ImageIcon(USBDSessionFrame.class.getResource("Zoom In 24 n p.png"));
	private static final Icon fitWidth =
			new ImageIcon(USBDSessionFrame.class.getResource("Fit to Width 2 24 n p.png"));
	private static final Icon fitPage =
			new ImageIcon(USBDSessionFrame.class.getResource("Fit to Page 24 n p.png"));
	private static final Icon upArrow =
			new ImageIcon(USBDSessionFrame.class.getResource("Blue Arrow Up 24 n p.png"));

	private static final Icon wrench =
			new ImageIcon(USBDSessionFrame.class.getResource("Options 2 24 n p.png"));
	private static final Icon help =
			new ImageIcon(USBDSessionFrame.class.getResource("Help Blue 24 n p.png"));
	private static final Icon close =
			new ImageIcon(USBDSessionFrame.class.getResource("Close X Red 24 n p.png"));

	/**
	 * Set only when an upgrade button exists; the upgrade command hides it after a successful
	 * upgrade.
	 */
	JButton upgradeTool = null;
	private final java.util.List<DBListener<?>> dbListeners = new ArrayList<DBListener<?>>();

	/**
	 * Decides which page set is read from the preferences and whether an upgrade is offered; set
	 * to false after a successful upgrade.
	 */
	private boolean isScreening = false;

	/**
	 * Display the contents of multiple tests.
	 */
	public ViewReportFrame(java.util.List<TestInfo> tests) {
		// Each session is loaded lazily into a new list, so later changes to the caller's list do
		// not affect this window.
		super("Compare Sessions");
		loaded = new ArrayList<TestInfo>(tests.size());
		for (TestInfo test : tests)
			loaded.add(TestInfo.loadLazy(test));
		tests = null;
		initReport(new TovaComparisonReport(), null, null);
	}

	/**
	 * Display the contents of one test.
	 */
	public ViewReportFrame(final TestInfo test) {
		super("View Session");

		boolean inDatabase = true;

		// Read before loading, because the page set and the upgrade offer depend on it.
		isScreening = test.isScreening();

		try {
			// Loading fails with IllegalArgumentException for a session not in the database; the
			// given object is shown as-is and no database listeners or upgrade are set up.
			loaded = Arrays.asList(TestInfo.loadLazy(test));
		} catch (IllegalArgumentException e) {
			// the test isn't in the database, e.g. a new unsaved test
			loaded = Arrays.asList(test);
			inDatabase = false;
		}

		// Build a new report and reload it whenever one of its settings changes
		final ValueModel pages = new ValueHolder(Prefs.getPrefs().getPages(isScreening));
		final ValueModel protect = new ValueHolder(Prefs.getPrefs().getHideSubjectsOnReport());
		final ValueModel showPV = new ValueHolder(Prefs.getPrefs().getShowSEIOnReport());
		final ValueModel pageSize = new ValueHolder(SystemPrefs.get().getPaperSize());
		final TovaPDFReport report = new TovaPDFReport(pages);
		// Subjects are hidden if either the admin setting or the user's own setting asks for it.
		report.setProtect(AdminPrefs.getPrefs().getHideSubjects() || (Boolean)protect.getValue());
		report.showPV((Boolean)showPV.getValue());
		setPaperSize((String)pageSize.getValue());
		// Every change to a report setting re-reads all of them and rebuilds the cards, so the
		// order in which settings change does not matter.
		PropertyChangeListener reload = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				report.setProtect(AdminPrefs.getPrefs().getHideSubjects() || (Boolean)protect.getValue());
				report.showPV((Boolean)showPV.getValue());
				setPaperSize((String)pageSize.getValue());
				loadReport(report);
			}
		};
		pages.addValueChangeListener(reload);
		protect.addValueChangeListener(reload);
		showPV.addValueChangeListener(reload);
		pageSize.addValueChangeListener(reload);
		// Changes to the subject and session field preferences also trigger the same rebuild.
		Prefs.getPrefs().addPropertyChangeListener("reportSubjectFields", reload);
		Prefs.getPrefs().addPropertyChangeListener("reportSessionFields", reload);

		if (inDatabase) {
			// Listen for changes in the underlying test or subject
			DBListener<SubjectInfo> sl = new DBListener<SubjectInfo>() {
				public void changes(Collection<SubjectInfo> added, Collection<SubjectInfo> updated,
						Collection<SubjectInfo> deleted) {
					// Only an update to this session's subject reloads; additions and deletions
					// are ignored, and the loop stops after the first match.
					for (SubjectInfo subj : updated) {
						if (subj.equals(test.getSubject())) {
							loaded = Arrays.asList(TestInfo.loadLazy(test));
							loadReport(report);
							return;
						}
					}
				}
			};
			DBListener<TestInfo> tl = new DBListener<TestInfo>() {
				public void changes(Collection<TestInfo> added, Collection<TestInfo> updated,
						Collection<TestInfo> deleted) {
					// Reloads the session from the database and rebuilds the report when this
					// session is among the updated ones.
					for (TestInfo s : updated) {
						if (s.equals(test)) {
							loaded = Arrays.asList(TestInfo.loadLazy(test));
							loadReport(report);
							return;
						}
					}
				}
			};
			UpdateInterceptor.getInstance().addListener(SubjectInfo.class, sl);
			UpdateInterceptor.getInstance().addListener(TestInfo.class, tl);
			// keep references to the listeners for as long as this window exists
			dbListeners.add(sl);
			dbListeners.add(tl);
		}

		/** Customizes the report */
		AbstractAction customize = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Open a dialog to choose which values to show.
				TDialog config = new TDialog(ViewReportFrame.this, "Customize Report", true);
				config.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
				// The dialog edits the same value holders the report listens to, so a change made
				// there rebuilds the report at once.
				config.add(new ConfigureReportPanel(config, pages, protect, showPV, isScreening,pageSize));
				config.pack();
				config.setLocationRelativeTo(null); // centered
				config.setVisible(true);
			}
		};

		AbstractAction upgrade = null;
		// The upgrade is offered only for a screening session that is in the database while the
		// last report type in the preferences is "CLINICAL".
		if (isScreening && inDatabase &&
				Prefs.getPrefs().getLastReportType().equals("CLINICAL")) {

			upgrade = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					int option =
							JOptionPane.showConfirmDialog(null,
									"Spend a credit to upgrade this test from Screening to Clinical?");
					// Anything but Yes, including closing the dialog, leaves the test unchanged.
					if (option != JOptionPane.YES_OPTION)
						return;

					USBD.queue(ErrorDialog.usbdHandler("Couldn't spend a credit to upgrade test."),
							new USBDCommand() {
								@Transactional
								public void run(USBD usbd) throws USBDException, IOException {
									// Spends the credit and marks the test clinical only when the
									// user type read from the device is CLINICAL; otherwise the
									// command does nothing.
									if (USBDCommands.user.run(usbd) == UserType.CLINICAL) {
										USBDCommands.spendCredit(1).run(usbd);
										USBDCommands.credit.run(usbd);
										test.setUserType(UserType.CLINICAL.name());
										DB.getCurrentSession().update(test);
										isScreening = false;
										// Hiding the button is posted with invokeLater so the
										// Swing change runs on the event dispatch thread.
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												if (upgradeTool == null)
													return;
												upgradeTool.setEnabled(false);
												upgradeTool.setVisible(false);
											}
										});
									}
								}
							});
				}
			};
		}

		initReport(report, customize, upgrade);
	}

	/**
	 * Reads the scale of the first page, since setZoom gives every page the same scale; it needs
	 * at least one loaded page.
	 */
	private double getZoom() {
		return this.transformers.get(0).getTransform().getScaleX();
	}

	private void setZoom(double zoom) {
		// One scale transform is built and set on every page, so all pages always show the same
		// zoom.
		AffineTransform transform = AffineTransform.getScaleInstance(zoom, zoom);
		for (JXTransformer t : this.transformers)
			t.setTransform(transform);
	}

	/** Fit to width, page, etc. based on this.fit */
	private void fitToWindow() {
		// MANUAL has no case and keeps the current zoom. For WIDTH, a 900-point panel with a
		// 10-point divider gives (900 - 20 - 2) / 612 ≈ 1.43 on Letter. For PAGE, an
		// 800-point-high panel adds (800 - 4) / 792 ≈ 1.005, and the smaller of the two, 1.005, is
		// used so the whole page fits.
		switch (fit) {
		case WIDTH:
			double zoomX = (double)(pagePanel.getWidth() - 2 * splitBarWidth - 2) / (double)pageWidth;
			setZoom(zoomX);
			break;
		case PAGE:
			zoomX = (double)(pagePanel.getWidth() - 2 * splitBarWidth - 2) / (double)pageWidth;
			double zoomY = (double)(pagePanel.getHeight() - 4) / (double)pageHeight;
			setZoom(Math.min(zoomX, zoomY));
		}
	}

	/**
	 * Print the report as a PDF through the user's native Platform applications.
	 */
	private void printPDF(final ReflowableReport report) {
		// The notice is posted later and modeless, so it neither blocks the export below nor waits
		// for the user.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				String msg = "Your report should print shortly through your installed PDF reader.";
				msg += " It will print with your default printer and settings.";
				msg += " When it has finished printing, you may need to manually close your PDF reader.";
				TOptionPane.showMessageDialog(ViewReportFrame.this, msg, "Printing Report", Dialog.ModalityType.MODELESS);
			}
		});
		try {
			// The same file name in the platform temp path is reused, so each print overwrites the
			// previous export.
			File file = new File(Platform.getTempPath(), "Temporary_PDF_for_printing.pdf");
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			try {
				report.runReport(loaded.iterator(), out);
			} finally {
				out.close();
			}
			// Hands the file to the desktop's registered print handler, which prints with the
			// default printer and settings.
			Desktop.getDesktop().print(file);
		} catch (FileNotFoundException e) {
			new ErrorDialog(e, "PDF export file not found.");
		} catch (IOException e) {
			new ErrorDialog(e, "Temporary PDF could not be created.");
		} catch (Exception e) {
			new ErrorDialog(e, "Unable to export and print the PDF of this report.");
		}
	}

}
