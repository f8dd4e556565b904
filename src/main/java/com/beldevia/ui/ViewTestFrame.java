/*
 * Shows one test session's report as a set of zoomable pages: a list on the left picks which card
 * of a CardLayout panel is shown, and each card holds one page inside a JXTransformer. loadReport
 * builds the pages from the report and fills both the list model and the card panel. It runs again
 * whenever the page-list holder or the subject and session field preferences change. Zoom is kept
 * equal across all transformers and read back from the first one; key bindings and buttons step
 * through fixed zoom levels or fit the page to the panel on resize, while Save writes the report
 * to a PDF file and Print sends a pageable to a chosen print service.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.TovaPDFReport;
import com.beldevia.reports.layout.AbstractReflowable;
import com.beldevia.reports.layout.LayoutUtils;
import com.beldevia.reports.layout.PrintReflowable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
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
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swinghelper.transformer.JXTransformer;

public class ViewTestFrame extends TFrame {
	/**
	 * Matches names ending in .pdf in any letter case; installed on the save dialog below.
	 */
	private static FilenameFilter pdfFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".pdf");
		}
	};
	/**
	 * Page size used both to fix each page component's size and as the divisor in fitToWindow; the
	 * margin is applied on all four sides inside the page border.
	 */
	private static final int pageWidth=612, pageHeight=792;
	private static final int pageMargin = 36;
	/**
	 * Must stay in ascending order, because the zoom in and zoom out actions scan it from opposite
	 * ends.
	 */
	private static final double[] zoomSteps = {0.25,0.5,0.75,1.0,1.25,1.5,2.0,3.0,4.0};

	/**
	 * CardLayout keeps only the shown card visible, so the first visible child is the current
	 * page's scroll pane.
	 */
	public void focusSelectedCard() {
		for (Component c: pagePanel.getComponents()) {
			if (c.isVisible()) {
				c.requestFocus();
				break;
			}
		}
	}

	/**
	 * Clears the list, the cards and the transformers first so that a rebuild replaces the pages
	 * rather than appending to them; each page name is both the list entry and the CardLayout key
	 * that selection uses to show it.
	 */
	public void loadReport(final TestInfo test, DefaultListModel l, TovaPDFReport report) {
		l.clear();
		pagePanel.removeAll();
		transformers.clear();

		// Every rebuild starts all pages at 1.5 again, whatever the previous zoom or fit mode,
		// until the next zoom action or resize.
		final AffineTransform zoom = AffineTransform.getScaleInstance(1.5, 1.5);

		try {
			// One identity-transform context with antialiasing on and fractional metrics off is
			// shared by every page, so text is measured the same way at any screen zoom.
			FontRenderContext frc = new FontRenderContext(null,true,false);
			{
				// Calculate width available to inner contents of a page
				Border b = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
						BorderFactory.createEmptyBorder(pageMargin, pageMargin, pageMargin, pageMargin));
				// Insets are the one-pixel line plus the 36 margin, 37 per side, so the target
				// width is 612 - 37 - 37 = 538.
				Insets i = b.getBorderInsets(null);
				Dimension d = new Dimension(pageWidth,pageHeight);
				for (AbstractReflowable r: report.getReportPages(Arrays.asList(test))) {
					LayoutUtils.setFontRenderContext(frc, r);
					r.setBorder(b);
					r.setTargetWidth(d.width - i.left - i.right);
					// Setting minimum, preferred and maximum to the same size keeps each page at
					// exactly one page's dimensions.
					r.setMinimumSize(d);
					r.setPreferredSize(d);
					r.setMaximumSize(d);

					JXTransformer trans = new JXTransformer(r, zoom);
					trans.setBackground(Color.WHITE); // Make background color white for scaling
					transformers.add(trans);

					Box b2 = Box.createVerticalBox();
					b2.add(trans);
					// The glue takes up the leftover height so the page sits at the top of its
					// scroll pane.
					b2.add(Box.createVerticalGlue());

					l.addElement(r.getName());
					pagePanel.add(new JScrollPane(b2), r.getName());
				}
				// Needed because children were removed and added while the panel may already be on
				// screen.
				pagePanel.revalidate();
				pagePanel.repaint();
			}
		} catch (IOException ex) {
			// On failure the error is shown, the flag tells the constructor to stop, and the frame
			// is closed; a failed rebuild from a preference change closes the window too.
			new ExceptionDialog(ex);
			loadFailed = true;
			dispose();
		}
	}

	final JPanel pagePanel;
	/**
	 * One transformer per page, in list order; getZoom reads the first, so it needs at least one
	 * page.
	 */
	private final List<JXTransformer> transformers = new ArrayList<JXTransformer>();
	/**
	 * MANUAL leaves the zoom alone on resize; WIDTH and PAGE recompute it from the panel size.
	 */
	private enum Fit {
		MANUAL, WIDTH, PAGE
	}
	private Fit fit = Fit.MANUAL;
	private boolean loadFailed;

	public ViewTestFrame(TestInfo test) {
		super("View Session");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		CardLayout cardLayout = new CardLayout();
		pagePanel = new JPanel(cardLayout);

		DefaultListModel pageListModel = new DefaultListModel();
		final JList pageList = new JList(pageListModel);
		pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pageList.addListSelectionListener(new ListSelectionListener() {
			{ valueChanged(null); }
			public void valueChanged(ListSelectionEvent e) {
				// The selection is null after clear() during a rebuild; nothing is selected at
				// first, so CardLayout shows the first card added.
				if (pageList.getSelectedValue() != null)
					cardLayout.show(pagePanel, pageList.getSelectedValue().toString());
				focusSelectedCard();
			}
		});

		final JScrollPane scroller = new JScrollPane(pageList);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scroller, pagePanel));

		final TestInfo loaded = TestInfo.loadLazy(test);
		test = null; //avoid leaving the un-lazy test laying around.

		// If the report pages or fields change, rebuild the whole view.
		ValueModel pages = new ValueHolder(Prefs.getPrefs().getPages());
		// The same holder is handed to the Customize dialog, so edits made there fire the rebuild
		// listener below.
		final TovaPDFReport report = new TovaPDFReport(pages);
		loadReport(loaded, pageListModel, report);
		// The frame has already been disposed, so no listeners are registered and nothing is
		// shown.
		if (loadFailed)
			return;
		PropertyChangeListener rebuild = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				loadReport(loaded, pageListModel, report);
			}};
			pages.addValueChangeListener(rebuild);
			Prefs.getPrefs().addPropertyChangeListener("Report Subject Fields", rebuild);
			Prefs.getPrefs().addPropertyChangeListener("Report Session Fields", rebuild);

			//////////////////////////////////////////////
			// Key bindings for page navigation and zoom
			InputMap im = pagePanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap am = pagePanel.getActionMap();

			Action nextPage = new AbstractAction("Next") {
				public void actionPerformed(ActionEvent e) {
					// Setting the list selection fires the selection listener, which shows the
					// matching card; the bounds checks stop at the first and last page.
					int i = pageList.getSelectedIndex()+1;
					if (i < pageListModel.getSize())
						pageList.setSelectedIndex(i);
				}
			};
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.SHIFT_DOWN_MASK), "nextpage");
			am.put("nextpage", nextPage);

			Action prevPage = new AbstractAction("Back") {
				public void actionPerformed(ActionEvent e) {
					int i = pageList.getSelectedIndex()-1;
					if (i >= 0)
						pageList.setSelectedIndex(i);
				}
			};
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.SHIFT_DOWN_MASK), "prevpage");
			am.put("prevpage", prevPage);

			Action zoomOut = new AbstractAction("Smaller") {
				public void actionPerformed(ActionEvent e) {
					double z = getZoom();
					int i;
					// Walks down from the largest step while z is at or below it and stops at the
					// first smaller step: z = 1.5 stops at 1.25, and a fitted z = 1.3 also gives
					// 1.25; at z <= 0.25 it reaches index 0 and returns unchanged.
					for (i=zoomSteps.length-1; z<=zoomSteps[i]; i--)
						if (i == 0)
							return;
					// Dropping back to MANUAL stops the next resize from overriding the chosen
					// step.
					fit = Fit.MANUAL;
					setZoom(zoomSteps[i]);
				}
			};
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "zoomout");
			am.put("zoomout", zoomOut);

			Action zoomIn = new AbstractAction("Larger") {
				public void actionPerformed(ActionEvent e) {
					double z = getZoom();
					int i;
					// Finds the first step greater than z: z = 1.5 gives 2.0 and z = 1.3 gives
					// 1.5; at z >= 4.0 it reaches the last index and returns unchanged.
					for (i=0; z>=zoomSteps[i]; i++)
						if (i == zoomSteps.length-1)
							return;
					fit = Fit.MANUAL;
					setZoom(zoomSteps[i]);
				}
			};
			// Plus is bound three ways because it may arrive as VK_PLUS, as plain equals, or as
			// shift plus equals, depending on the keyboard.
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), "zoomin");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0), "zoomin");
			im.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.SHIFT_DOWN_MASK), "zoomin");
			am.put("zoomin", zoomIn);


			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			buttonPanel.add(new JButton(new AbstractAction("Customize") {
				public void actionPerformed(ActionEvent e) {
					// Modal, so this call blocks until the dialog closes; changes to the shared
					// pages holder trigger a rebuild.
					TDialog frame = new TDialog(ViewTestFrame.this, "Customize Report", true);
					frame.setDefaultCloseOperation(TDialog.DISPOSE_ON_CLOSE);
					frame.add(new ConfigureReportPanel(frame, pages,
							new ValueHolder(Prefs.getPrefs().getHideSubjectsOnReport()),
							new ValueHolder(Prefs.getPrefs().getShowSEIOnReport()), loaded.isScreening(),
							new ValueHolder(com.beldevia.data.SystemPrefs.get().getPaperSize())));
					frame.pack();
					frame.setLocationRelativeTo(null);
					frame.setVisible(true);
				}
			}));
			// One dialog is reused for every save; setFile(null) clears the name left from the
			// last use.
			final FileDialog fdlg = new FileDialog(ViewTestFrame.this, "Save Report", FileDialog.SAVE);
			fdlg.setFilenameFilter(pdfFilter);
			buttonPanel.add(new JButton(new AbstractAction("Save") {
				public void actionPerformed(ActionEvent e) {
					try {
						fdlg.setFile(null);
						fdlg.setVisible(true);
						String s = fdlg.getFile();
						// A null name means the user cancelled.
						if (s == null)
							return;
						if (!s.toLowerCase().endsWith(".pdf"))
							s += ".pdf";
						OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(fdlg.getDirectory(),s)));
						try {
							report.runReport(Arrays.asList(loaded).iterator(), out);
						} finally {
							out.close();
						}
					} catch (Exception ex) {
						new ExceptionDialog(ex);
					}
				}
			}));
			buttonPanel.add(new JButton(new AbstractAction("Print") {
				public void actionPerformed(ActionEvent arg0) {
					try {
						// Builds a fresh page set from the report, separate from the bordered,
						// fixed-size components shown on screen.
						final List<AbstractReflowable> pages = report.getReportPages(Arrays.asList(loaded));
						PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
						DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
						PrintService[] services = PrintServiceLookup.lookupPrintServices(flavor,
								null);
								// The dialog fills attr with the user's choices, which then set
								// the page format and go to the print job; it returns null on
								// cancel.
								PrintService service = ServiceUI.printDialog(null, -1, -1, services, null,
										flavor, attr);
								if (service == null)
									return;
								PageFormat pf = PrinterJob.getPrinterJob().getPageFormat(attr);
								Pageable book = PrintReflowable.getPageable(pages, pf);
								Doc doc = new SimpleDoc(book, flavor, null);
								DocPrintJob job = service.createPrintJob();
								job.print(doc, attr);
					} catch (Exception ex) {
						new ExceptionDialog(ex);
					}
				}
			}));
			buttonPanel.add(Box.createHorizontalStrut(10));
			buttonPanel.add(new JButton(prevPage));
			buttonPanel.add(new JButton(nextPage));
			buttonPanel.add(Box.createHorizontalStrut(10));
			buttonPanel.add(new JButton(zoomOut));
			buttonPanel.add(new JButton(zoomIn));
			buttonPanel.add(new JButton(new AbstractAction("Fit to width") {
				public void actionPerformed(ActionEvent e) {
					fit = Fit.WIDTH;
					fitToWindow();
				}
			}));
			buttonPanel.add(new JButton(new AbstractAction("Fit page") {
				public void actionPerformed(ActionEvent e) {
					fit = Fit.PAGE;
					fitToWindow();
				}
			}));
			// Only resizes matter: in WIDTH or PAGE mode the zoom follows the window size.
			addComponentListener(new ComponentListener() {
				public void componentHidden(ComponentEvent e) {}
				public void componentMoved(ComponentEvent e) {}
				public void componentShown(ComponentEvent e) {}
				public void componentResized(ComponentEvent e) {
					fitToWindow();
				}
			});

			JButton close = new JButton(new AbstractAction("Close Report") {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			close.setMnemonic('C');
			JPanel r = new JPanel();
			r.add(close);

			JPanel southPanel = new JPanel(new BorderLayout());
			southPanel.add(buttonPanel, BorderLayout.WEST);
			southPanel.add(r, BorderLayout.EAST);
			getContentPane().add(southPanel, BorderLayout.PAGE_START);

			pack();
			setVisible(true);
	}

	/**
	 * Scales are always uniform, so the x scale alone gives the zoom.
	 */
	private double getZoom() {
		return transformers.get(0).getTransform().getScaleX();
	}
	private void setZoom(double z) {
		// One new transform is applied to every page so all pages stay at the same zoom.
		AffineTransform t = AffineTransform.getScaleInstance(z, z);
		for (JXTransformer trans: transformers)
			trans.setTransform(t);
	}

	private void fitToWindow() {
		switch (fit) {
		case WIDTH:
			// For example, a panel 918 wide gives 918 / 612 = 1.5.
			double z = pagePanel.getWidth() / (double)pageWidth;
			setZoom(z);
			break;
		case PAGE:
			// With the panel at 918 by 792, zx = 1.5 and zy = 1.0, so the smaller value 1.0 makes
			// the whole page fit.
			double zx = pagePanel.getWidth() / (double)pageWidth;
			double zy = pagePanel.getHeight() / (double)pageHeight;
			setZoom(Math.min(zx, zy));
			break;
		default:
			return;
		}
	}
}
