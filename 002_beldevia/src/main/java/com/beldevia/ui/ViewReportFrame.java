/*
 * Shows a report as a list of page names beside a card panel, where each page is scaled by a
 * JXTransformer inside its own scroll pane, with a toolbar to save it as PDF, print, copy text,
 * turn pages and zoom. A constructor fills `loaded` with lazily loaded tests and then calls
 * initReport, which builds the list, card panel, key bindings and toolbar and calls loadReport to
 * make the pages. loadReport can run again later (after preference changes) and rebuilds the list
 * entries, cards and transformers in the same order, so one index means the same page in all
 * three. Zoom state is the shared transform in `transformers` plus the `fit` mode, which window
 * resizes reapply. The page-up/down actions scroll the pane that focusSelectedCard stored in
 * `pageScroll` and move to a neighbouring page only at the ends.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.ReflowableReport;
import com.beldevia.reports.TovaComparisonReport;
import com.beldevia.reports.TovaPDFReport;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.LayoutUtils;
import com.beldevia.reports.layout.PrintReflowable;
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
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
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
import javax.swing.JDialog;
import javax.swing.JFrame;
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
 * Frame for viewing a report
 */
public class ViewReportFrame extends TFrame {
	private static final Logger logger = Logger.getLogger(ViewReportFrame.class);
	/**
	 * Accepts names ending in ".pdf" in any letter case; it is given to the save dialog.
	 */
	private static FilenameFilter pdfFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".pdf");
		}
	};
	private static final int pageWidth = 612; // 8.5" @ 72 pt/in
	private static final int pageHeight = 792; // 11" @ 72 pt/in
	/**
	 * 36 points is half an inch at 72 pt/in; it sets the border padding of on-screen pages and the
	 * imageable area when printing.
	 */
	private static final int pageMargin = 36;
	/**
	 * Must stay in ascending order, because the zoom in/out actions walk this array from one end
	 * to find the next step beyond the current scale.
	 */
	private static final double[] zoomSteps = {0.25,0.5,0.75,1d,1.25,1.5,2d,3d,4d};

	private CardLayout cardLayout;
	private JPanel pagePanel;
	private DefaultListModel listModel;
	private JList tabs;
	
	/**
	 * Originally loaded tests. Must not be null.
	 */
	private List<TestInfo> loaded;
	
	/**
	 * One transformer per page, in page order; setZoom changes them all and getZoom reads only the
	 * first.
	 */
	private List<JXTransformer> transformers = new ArrayList<JXTransformer>();

	/**
	 * MANUAL makes window resizes leave the zoom alone; the fit buttons set WIDTH or PAGE, and the
	 * step zoom actions set it back to MANUAL.
	 */
	private Fit fit = Fit.MANUAL;

	/**
	 * Scroll pane of the visible card, set by focusSelectedCard; null when no visible card is a
	 * scroll pane.
	 */
	private JScrollPane pageScroll;

	/**
	 * Selecting the previous list entry makes the selection listener show its card; at the first
	 * page, or with no selection (-1 becomes -2), nothing happens.
	 */
	final Action prevPageAction = new AbstractAction("Back", prev) {
		public void actionPerformed(ActionEvent e) {
			int n = tabs.getSelectedIndex() -1;
			if (n >= 0) {
				tabs.setSelectedIndex(n);
			}
		}
	};

	/**
	 * With no selection the index -1 becomes 0, so the first page is selected if there is one.
	 */
	private final Action nextPageAction = new AbstractAction("Next", next) {
		public void actionPerformed(ActionEvent e) {
			int n = tabs.getSelectedIndex() +1;
			if (n < listModel.getSize()) {
				tabs.setSelectedIndex(n);
			}
		}
	};

	/**
	 * Page up / page down handler
	 */
	private final Action pageUpAction = new AbstractAction("PageUp") {
		// Scrolls up one visible screenful; JScrollBar clamps a value below its minimum, so a
		// partial screen near the top lands exactly at the top, and only a press while already at
		// the top moves to the previous page.
		public void actionPerformed(ActionEvent e) {
			if (pageScroll == null) return;
			JScrollBar vsb = pageScroll.getVerticalScrollBar();
			if (vsb.getValue() > vsb.getMinimum()) {
				vsb.setValue(vsb.getValue() - vsb.getVisibleAmount());
			} else {
				prevPageAction.actionPerformed(e);
			}
		}
	};

	private final Action pageDownAction = new AbstractAction("PageDown") {
		public void actionPerformed(ActionEvent e) {
			if (pageScroll == null) return;
			JScrollBar vsb = pageScroll.getVerticalScrollBar();
			// The view is at the bottom once value plus visible amount reaches the maximum; only
			// then does the key move on to the next page.
			if (vsb.getValue() + vsb.getVisibleAmount() < vsb.getMaximum()) {
				vsb.setValue(vsb.getValue() + vsb.getVisibleAmount());
			} else {
				nextPageAction.actionPerformed(e);
			}
		}
	};

	/**
	 * Make sure the currently selected card gets the focus. The first visible card is the selected one.
	 * Sets pageScroll to that card if it is a scroll pane.
	 */
	public void focusSelectedCard() {
		// Reset first so the page keys never scroll a pane from a card that is no longer shown.
		pageScroll = null;
		for (Component c : pagePanel.getComponents()) {
			if (! c.isVisible()) continue;
			c.requestFocus();
			if (c instanceof JScrollPane) {
				pageScroll = ((JScrollPane) c);
			}
			break;
		}
	}

	
	/**
	 * Offers to copy the current page or every copyable page; "Copy page" is disabled for pages
	 * whose names mark them as raw data or graphs, and a missing selection counts as page 0.
	 */
	AbstractAction copyAction = new AbstractAction("Copy...", copyAll) {
		public void actionPerformed(ActionEvent e) {
			TButton copyPage = new TButton("Copy page", 'p');
			int selectedIndex = tabs.getSelectedIndex();
			if (selectedIndex < 0) selectedIndex = 0;
			if (! isPageCopyable(selectedIndex)) copyPage.setEnabled(false);
			char answer = TOptionPane.showOptionDialog("Copy the text of the current page or the entire report?\n\n"
					+ "Use the Paste command ("
					+ ((Platform.get() == Platform.MAC)?"Command-V":"Ctrl-V")
					+ ") in your word processor or text editor to paste in the copied report text.", "Copy?",
					new TButton[] {copyPage, new TButton("Copy entire report", 'r'), new TButton("Cancel", 'c')}, 'c', 'c', java.awt.Dialog.ModalityType.DOCUMENT_MODAL);

			StringBuffer any = new StringBuffer();
			switch (answer) {
				case 'p':
					try {
						// Cards were added to pagePanel in list order by loadReport, so the list
						// index picks the matching card.
						collectText(any, pagePanel.getComponents()[selectedIndex]);
					} catch (Exception ex) {
						new ErrorDialog(ex);
					}
					break;
				case 'r':
					boolean first = true;
					try {
						for (int i=0; i < listModel.size(); i++) {
							if (isPageCopyable(i)) {
								// A form feed goes between pages, never before the first one
								// copied.
								if (!first) any.appendCodePoint('\f');
								collectText(any, pagePanel.getComponents()[i]);
								first = false;
							}
						}
					} catch (Exception ex) {
						// After an error the text gathered so far is still put on the clipboard
						// below, since the catch only shows the error and falls through.
						new ErrorDialog(ex);
					}
					break;
				case 'c':
				// Cancel, or any answer other than 'p' or 'r', leaves the clipboard untouched.
				default:
					return;
			}

			StringSelection string = new StringSelection(any.toString());
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(string, string);
		}
	};
	
	/**
	 * Decides by substring of the page name: names containing "Raw Data" or "Graph" are not
	 * copyable.
	 */
	private boolean isPageCopyable(int index) {
		String name = listModel.getElementAt(index).toString();
		return !name.contains("Raw Data") && !name.contains("Graph");
	}

	
	/**
	 * Toolbar icons are loaded as resources relative to USBDSessionFrame's package.
	 */
	private static final Icon save = new ImageIcon(USBDSessionFrame.class.getResource("Save Blue 24 n p.png"));
	private static final Icon printer = new ImageIcon(USBDSessionFrame.class.getResource("Printer 24 n p.png"));
	private static final Icon copyAll = new ImageIcon(USBDSessionFrame.class.getResource("Copy 24 n p.png"));
	
	private static final Icon prev = new ImageIcon(USBDSessionFrame.class.getResource("Back or Previous 24 n p.png"));
	private static final Icon next = new ImageIcon(USBDSessionFrame.class.getResource("Forward or Next 24 n p.png"));
	private static final Icon zoomOut = new ImageIcon(USBDSessionFrame.class.getResource("Zoom Out 24 n p.png"));
	private static final Icon zoomIn = new ImageIcon(USBDSessionFrame.class.getResource("Zoom In 24 n p.png"));
	private static final Icon fitWidth = new ImageIcon(USBDSessionFrame.class.getResource("Fit to Width 2 24 n p.png"));
	private static final Icon fitPage = new ImageIcon(USBDSessionFrame.class.getResource("Fit to Page 24 n p.png"));

	private static final Icon wrench = new ImageIcon(USBDSessionFrame.class.getResource("Options 2 24 n p.png"));
	private static final Icon help = new ImageIcon(USBDSessionFrame.class.getResource("Help Blue 24 n p.png"));
	private static final Icon close = new ImageIcon(USBDSessionFrame.class.getResource("Close X Red 24 n p.png"));


	/**
	 * Load a report. {@link #loaded tests} must be set properly before this is called.
	 * Removes all current pages first.
	 */
	public void loadReport(ReflowableReport report) {
		// All three are cleared together so list entries, cards and transformers stay
		// index-aligned after the rebuild.
		listModel.clear();
		pagePanel.removeAll();
		transformers.clear();
		// Every rebuilt page starts at 1.4 scale, so a reload drops any earlier zoom until a zoom
		// action or resize sets it again.
		AffineTransform tx = AffineTransform.getScaleInstance(1.4,1.4);
		
		try {
			// Identity transform, antialiased, fractional metrics; the same context is given to
			// every page so text measures the same on each.
			FontRenderContext frc = new FontRenderContext(null, true, true);
			Border border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(pageMargin,pageMargin,pageMargin,pageMargin));
			// The line border adds 1 and the empty border 36 on each side, so the target width is
			// 612 - 37 - 37 = 538 points.
			Insets insets = border.getBorderInsets(null);
			Dimension preferredSize = new Dimension(pageWidth, pageHeight);
			// Needs `loaded` to be set, which is why the constructors fill it before calling
			// initReport.
			for (AbstractReflowable page : report.getReportPages(loaded)) {
				LayoutUtils.setFontRenderContext(frc, page);
				page.setBorder(border);
				page.setTargetWidth(preferredSize.width - insets.left - insets.right);
				page.setPreferredSize(preferredSize);

				JXTransformer t = new JXTransformer(page, tx);
				t.setBackground(Color.WHITE);
				transformers.add(t);

				// Trailing glue sits below the page so that extra height in a tall viewport goes
				// below it.
				Box haxContainer = Box.createVerticalBox();
				haxContainer.add(t);
				haxContainer.add(Box.createVerticalGlue());

				// The page name is both the list entry and the card key, and the selection
				// listener shows cards by that name.
				listModel.addElement(page.getName());
				final JScrollPane scroller = new JScrollPane(haxContainer);
				// Plain PageUp/PageDown are bound on each scroll pane while focus is inside it;
				// the shifted keys are bound on pagePanel to jump whole pages.
				scroller.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pageDown");
				scroller.getActionMap().put("pageDown", pageDownAction);
				scroller.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageUp");
				scroller.getActionMap().put("pageUp", pageUpAction);
				pagePanel.add(scroller, page.getName());
			}
		} catch (IOException e) {
			new ErrorDialog(e);
			dispose();
			return;
		}
		tabs.setSelectedIndex(0);
	}

	/**
	 * Appends the copyable text of a component and of all its children.
	 */
	private static void collectText(StringBuffer any, Component component) throws IOException, UnsupportedFlavorException {
		// A Transferable component supplies its own string and its children are not searched;
		// other containers are walked depth-first in child order.
		if (component instanceof Transferable) {
			Transferable copyable = (Transferable)component;
			if (copyable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String s = copyable.getTransferData(DataFlavor.stringFlavor).toString();
				any.append(s);
				// Text ending in a tab gets no blank line, so the next piece continues on the same
				// line after the tab.
				if (!s.endsWith("\t")) any.append("\n\n");
			}
		} else if (component instanceof Container){
			for (Component c : ((Container) component).getComponents()) {
				collectText(any, c);
			}
		}
	}

	/**
	 * Build the page views and toolbar for a report, then show the frame.
	 */
	private void initReport(final ReflowableReport report, AbstractAction customize) {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		cardLayout = new CardLayout();
		pagePanel = new JPanel(cardLayout);
		
		listModel = new DefaultListModel();
		tabs = new JList(listModel);
		// The first load runs before the selection listener exists, so selecting index 0 there
		// fires nothing; the listener's initializer makes up for it.
		loadReport(report);

		tabs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabs.addListSelectionListener(new ListSelectionListener() {
			{
				// Runs once while the listener is created, to show the card already selected by
				// loadReport and set pageScroll for it.
				valueChanged(null);
			}
			public void valueChanged(ListSelectionEvent e) {
				// With no selection no card is switched, but focusSelectedCard still updates
				// pageScroll.
				if (tabs.getSelectedValue() != null) cardLayout.show(pagePanel, tabs.getSelectedValue().toString());
				focusSelectedCard();
			}
		});
		JScrollPane sp = new JScrollPane(tabs);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sp, pagePanel));

		// WHEN_IN_FOCUSED_WINDOW makes these keys work wherever focus is inside this frame.
		InputMap im = pagePanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap am = pagePanel.getActionMap();
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.SHIFT_DOWN_MASK), "nextpage");
		am.put("nextpage", nextPageAction);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.SHIFT_DOWN_MASK), "prevpage");
		am.put("prevpage", prevPageAction);

		Action zoomOutAction = new AbstractAction("Smaller", zoomOut) {
			public void actionPerformed(ActionEvent e) {
				double currentZoom = getZoom();
				int i = zoomSteps.length - 1;
				// Walks down from the largest step to the first one below the current scale: at
				// 1.4 it skips 4, 3, 2 and 1.5 and picks 1.25; at 0.25 or less it returns without
				// changing the zoom or the fit mode.
				while (currentZoom <= zoomSteps[i]) {
					if (i == 0) return;
					i--;
				}
				fit = Fit.MANUAL;
				setZoom(zoomSteps[i]);
			}
		};
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "zoomout");
		am.put("zoomout", zoomOutAction);
		
		Action zoomInAction = new AbstractAction("Larger", zoomIn) {
			public void actionPerformed(ActionEvent e) {
				double currentZoom = getZoom();
				int i = 0;
				// Walks up to the first step above the current scale: at 1.4 it passes 0.25
				// through 1.25 and picks 1.5; at 4 or more it returns unchanged.
				while (currentZoom >= zoomSteps[i]) {
					if (i == zoomSteps.length - 1) return;
					i++;
				}
				fit = Fit.MANUAL;
				setZoom(zoomSteps[i]);
			}
		};
		// Both + and = (with or without Shift) zoom in, since on many keyboards + is typed as
		// Shift and =.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), "zoomin");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0), "zoomin");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.SHIFT_DOWN_MASK), "zoomin");
		am.put("zoomin", zoomInAction);

		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.setRollover(true);

		// One dialog is reused for each save; its directory starts from the remembered preference.
		final FileDialog save = new FileDialog(this, "Save Report", FileDialog.SAVE);
		save.setFilenameFilter(pdfFilter);
		save.setDirectory(Prefs.getPrefs().getFileDialogDirectory());
		JButton but;
		bar.add(but = new JButton(new AbstractAction("Save", ViewReportFrame.save) {
			public void actionPerformed(ActionEvent e) {
				try {
					// Clears the name from the previous save so the dialog opens empty; setVisible
					// blocks until the modal dialog closes.
					save.setFile(null);
					save.setVisible(true);
					String fileName = save.getFile();
					// A null file name means the user cancelled.
					if (fileName == null) return;
					// "report" becomes "report.pdf"; "Report.PDF" is kept as typed.
					if (!fileName.toLowerCase().endsWith(".pdf")) {
						fileName += ".pdf";
					}
					// The directory is remembered only after a file name was actually chosen.
					Prefs.getPrefs().setFileDialogDirectory(save.getDirectory());
					final OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(save.getDirectory(), fileName)));
					try {
						report.runReport(loaded.iterator(), out);
					} finally {
						// The stream is closed even when writing fails; the error then reaches the
						// dialog below.
						out.close();
					}
				} catch (Exception ex) {
					new ErrorDialog(ex);
				}
			}
		}));
		// Toolbar buttons show only icons: the action name moves to the tooltip and the mnemonic
		// still works.
		but.setToolTipText(but.getText());
		but.setText("");
		but.setMnemonic(KeyEvent.VK_S);

		final Action printAction = new AbstractAction("Print", printer) {
			public void actionPerformed(ActionEvent e) {
				// When the PDF-reader setting is on, printing goes through a temporary PDF and the
				// desktop instead of Java printing.
				if (SystemPrefs.get().getPDFReaderPrinting()) {
					printPDF(report);
					return;
				}
				try {
					// Print pages are built afresh from `loaded`, apart from the on-screen ones,
					// and the range covers all of them.
					List<AbstractReflowable> pages = report.getReportPages(loaded);
					PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
					attrs.add(new PageRanges(1, pages.size()));
					// Half-inch margins on 8.5 x 11 inch paper leave 7.5 x 10 inches, the same
					// area as pageMargin of 36 points on a 612 x 792 page.
					attrs.add(new MediaPrintableArea(0.5f, 0.5f, 7.5f, 10f, MediaPrintableArea.INCH));
	
					DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
					PrintService[] pservices = PrintServiceLookup.lookupPrintServices(flavor, null);
					PrintService 	dfltPServ= PrintServiceLookup.lookupDefaultPrintService();
					if (pservices.length == 0) {
						JOptionPane.showMessageDialog(ViewReportFrame.this, "You must set up a printer before trying to print.");
						return;
					}
					// Shows the print dialog at a default position; null means the user cancelled.
					PrintService chosen = ServiceUI.printDialog(null, -1, -1, pservices, dfltPServ, flavor, attrs);
					if (chosen == null) return;
					logger.debug("Printing to " + chosen.getName());
	
					DocPrintJob job;
					PageFormat page = PrinterJob.getPrinterJob().getPageFormat(attrs);
					Paper newPaper = new Paper();
					// The imageable area is 36, 36, 540 x 720 points, matching the border margins
					// used on screen.
					newPaper.setImageableArea(pageMargin, pageMargin, pageWidth-2*pageMargin, pageHeight-2*pageMargin);
					page.setPaper(newPaper);
					Pageable pg = PrintReflowable.getPageable(pages, page);
					Doc doc = new SimpleDoc(pg, flavor, null);
					job = chosen.createPrintJob();
					job.print(doc, attrs);
				} catch (Exception ex) {
					new ErrorDialog(ex);
				}
			}
		};
		bar.add(but = new JButton(printAction));
		but.setToolTipText(but.getText());
		but.setText("");
		but.setMnemonic(KeyEvent.VK_P);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "print");
		am.put("print", printAction);

		// The copy action and Ctrl/Cmd-C binding are added only when the report is a TovaPDFReport
		// instance.
		if (report instanceof TovaPDFReport) {
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "copy");
			am.put("copy", copyAction);
			bar.add(but = new JButton(copyAction));
			but.setToolTipText(but.getText());
			but.setText("");
			but.setMnemonic(KeyEvent.VK_O);
		}
		
		bar.addSeparator();
		
		bar.add(but = new JButton(prevPageAction));
		but.setToolTipText(but.getText());
		but.setText("");
		but.setMnemonic(KeyEvent.VK_B);

		bar.add(but = new JButton(nextPageAction));
		but.setToolTipText(but.getText());
		but.setText("");
		but.setMnemonic(KeyEvent.VK_N);
		
		bar.addSeparator();

		bar.add(but = new JButton(zoomOutAction));
		but.setToolTipText(but.getText());
		but.setText("");
		but.setMnemonic(KeyEvent.VK_M);

		bar.add(but = new JButton(zoomInAction));
		but.setToolTipText(but.getText());
		but.setText("");
		but.setMnemonic(KeyEvent.VK_L);
		
		bar.add(but = new JButton(new AbstractAction("Fit to width", fitWidth) {
			public void actionPerformed(ActionEvent e) {
				fit = Fit.WIDTH;
				fitToWindow();
			}
		}));
		but.setToolTipText(but.getText());
		but.setText("");
		but.setMnemonic(KeyEvent.VK_W);

		bar.add(but = new JButton(new AbstractAction("Fit page", fitPage) {
			public void actionPerformed(ActionEvent e) {
				fit = Fit.PAGE;
				fitToWindow();
			}
		}));
		but.setToolTipText(but.getText());
		but.setText("");
		but.setMnemonic(KeyEvent.VK_F);

		// Each resize reapplies the chosen fit; in MANUAL mode fitToWindow returns at once.
		addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {}
			public void componentMoved(ComponentEvent e) {}
			public void componentResized(ComponentEvent e) {
				fitToWindow();
			}
			public void componentShown(ComponentEvent e) {}
		});

		bar.add(Box.createGlue());

		// Only the single-session constructor passes a customize action; the comparison view gets
		// none.
		if (customize != null) {
			customize.putValue(Action.LARGE_ICON_KEY, wrench);
			bar.add(but = new JButton(customize));
			but.setToolTipText(but.getText());
			but.setText("");
			but.setMnemonic(KeyEvent.VK_U);
		}

		/* help */
		but = getHelpButton();
		but.setIcon(help);
		but.setToolTipText(but.getText());
		but.setText("");
		bar.add(but);

		/* close */
		but = new JButton(new DisposeAction(this, "Close report"));
		but.setIcon(close);
		but.setToolTipText(but.getText());
		but.setText("");
		but.setMnemonic(KeyEvent.VK_C);
		bar.add(but);

		add(bar, BorderLayout.PAGE_START);
		pack();
		setVisible(true);
		// Called after the frame is visible, since the focus request needs a shown component.
		focusSelectedCard();
	}
	
	public ViewReportFrame(List<TestInfo> tests) {
		super("Compare Sessions");
		// Each test is replaced by its lazily loaded form before the report reads it.
		loaded = new ArrayList<TestInfo>(tests.size());
		for (TestInfo test : tests) {
			loaded.add(TestInfo.loadLazy(test));
		}
		tests = null;
		initReport(new TovaComparisonReport(), null);
	}

	public ViewReportFrame(TestInfo test) {
		super("View Session");
		// Read from the test as passed, before the lazy load may replace it.
		final boolean screening = test.isScreening();
		/*
		 * Load the test lazily; if that is refused, use the test as passed.
		 */
		try {
			// If lazy loading throws IllegalArgumentException the test as passed is used.
			test = TestInfo.loadLazy(test);
		} catch (IllegalArgumentException e) {
		}

		loaded = Arrays.asList(test);
		test = null;

		// These holders start from the saved preferences and are shared with the customize panel;
		// a change to any of them runs `reload`.
		final ValueModel pages = new ValueHolder(Prefs.getPrefs().getPages(screening));
		final ValueModel hideSubjects = new ValueHolder(Prefs.getPrefs().getHideSubjectsOnReport());
		final ValueModel showSEI = new ValueHolder(Prefs.getPrefs().getShowSEIOnReport());

		final TovaPDFReport report = new TovaPDFReport(pages);
		// Subject fields are hidden when the admin setting forces it or when the user chose to
		// hide them.
		report.setProtect(AdminPrefs.getPrefs().getHideSubjects() || ((Boolean) hideSubjects.getValue()).booleanValue());
		report.setShowSEI(((Boolean)showSEI.getValue()).booleanValue());
		
		// Applies the current choices and rebuilds the pages through loadReport, which resets zoom
		// to 1.4 and selects the first page.
		final PropertyChangeListener reload = new PropertyChangeListener() {
			  public void propertyChange(PropertyChangeEvent evt) {
				  report.setProtect(AdminPrefs.getPrefs().getHideSubjects() || ((Boolean) hideSubjects.getValue()).booleanValue());
				  report.setShowSEI(((Boolean)showSEI.getValue()).booleanValue());
				  loadReport(report);
			}
		};
		pages.addValueChangeListener(reload);
		hideSubjects.addValueChangeListener(reload);
		showSEI.addValueChangeListener(reload);
		// Changes to the chosen subject or session fields in Prefs also rebuild the report.
		Prefs.getPrefs().addPropertyChangeListener("reportSubjectFields", reload);
		Prefs.getPrefs().addPropertyChangeListener("reportSessionFields", reload);
				
		initReport(report, new AbstractAction("Customize") {
			public void actionPerformed(ActionEvent e) {
				// The dialog is modal, so the action returns after the user closes it.
				TDialog customize = new TDialog(ViewReportFrame.this, "Customize Report", true);
				customize.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				customize.add(new ConfigureReportPanel(customize, pages, hideSubjects, showSEI, screening));
				customize.pack();
				customize.setLocationRelativeTo(null);
				customize.setVisible(true);
			}
		});
	}

	/**
	 * @return The zoom level of the first (probably only) page.
	 */
	private double getZoom() {
		// All transformers share one transform after setZoom, so the first page's horizontal scale
		// stands for the whole report.
		return transformers.get(0).getTransform().getScaleX();
	}

	/**
	 * Set the report's zoom to a specific level
	 */
	private void setZoom(double zoom) {
		// One transform instance is set on every page so all pages zoom alike.
		AffineTransform tx = AffineTransform.getScaleInstance(zoom, zoom);
		for (JXTransformer t : transformers) {
			t.setTransform(tx);
		}
	}

	/**
	 * Fit report to window per user's desired fit
	 */
	private void fitToWindow() {
		switch (fit) {
			case MANUAL:
				return;
			case WIDTH:
				// A panel 918 pixels wide gives 918 / 612 = 1.5.
				setZoom((double)pagePanel.getWidth()/pageWidth);
				break;
			case PAGE:
				double zoomX = (double)pagePanel.getWidth()/pageWidth;
				double zoomY = (double)pagePanel.getHeight()/pageHeight;
				// The smaller ratio makes the whole page fit: a 918 x 594 panel gives min(1.5,
				// 0.75) = 0.75.
				setZoom(Math.min(zoomX, zoomY));
				break;
		}
	}
	
	private void printPDF(ReflowableReport report) {
		// The notice is queued to show after this event ends and is modeless, so writing and
		// printing the PDF carry on.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String msg = "Your report should print shortly through your installed PDF reader.";
				msg += " It will print with your default printer and settings.";
				msg += " When it has finished printing, you may need to manually close your PDF reader.";
				TOptionPane.showMessageDialog(ViewReportFrame.this, msg, "Printing Report", Dialog.ModalityType.MODELESS);
			}
		});

		try {
			// The same temp file name is used every time, so each print overwrites the last file.
			final File f = new File(Platform.getTempPath(), "Temporary_PDF_for_printing.pdf");
			final OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
			try {
				report.runReport(loaded.iterator(), out);
			} finally {
				out.close();
			}
			// Hands the file to the desktop's associated application to print with its default
			// settings.
			Desktop.getDesktop().print(f);
		} catch (FileNotFoundException e) {
			new ErrorDialog(e, "PDF export file not found.");
		} catch (IOException e) {
			new ErrorDialog(e, "Temporary PDF could not be created.");
		} catch (Exception e) {
			new ErrorDialog(e, "Unable to export and print the PDF of this report.");
		}
	}

	/**
	 * How zoom follows the window size: not at all, to the panel width, or to the whole page.
	 */
	private enum Fit {
		MANUAL,
		WIDTH,
		PAGE,
	}
}
