/*
 * Shows a generated PDF report in an embedded viewer and lets the user save the same report to a
 * file. On construction and on each refresh, one thread writes the report into a pipe while a
 * second thread loads the viewer from the other end. A loading panel with an indeterminate
 * progress bar fills the centre until the viewer has read the whole pipe. The selected page set
 * lives in a value holder that is passed to the report.
 */
package com.beldevia.ui;

import com.qoppa.pdf.PDFException;
import com.qoppa.pdfViewer.PDFToolbar;
import com.qoppa.pdfViewer.PDFViewerBean;
import com.jgoodies.binding.value.ValueHolder;
import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.TovaPDFReport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.IOUtils;

public class ReportPanel extends JPanel {
	private final JFileChooser filechooser = new JFileChooser();
	private final Collection<TestInfo> tests;
	private final TovaPDFReport report;
	/**
	 * The report is built with this holder, and setPages replaces its value.
	 */
	private final ValueHolder pageModel = new ValueHolder();
	private final Box loadingPanel = Box.createVerticalBox();
	private final PDFViewerBean bean = new PDFViewerBean();

	static {
		// Set in the static initializer, so the key is in place before any instance creates its
		// viewer bean.
		PDFViewerBean.setKey("YOUR_PDF_VIEWER_KEY");
	}

	private static final FileFilter pdf = new SimpleFileFilter("PDF file","pdf");

	public ReportPanel(TestInfo test) {
		this(Arrays.asList(test));
	}

	public void setPages(Set<Prefs.Page> pages) {
		pageModel.setValue(pages);
	}

	/**
	 * Matches and fixes file names by one lower-cased extension, with a leading dot added.
	 */
	private static class SimpleFileFilter extends FileFilter {
		public final String desc, ext;

		public SimpleFileFilter(String desc, String ext) {
			this.desc = desc;
			this.ext = "." + ext.toLowerCase();
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public boolean accept(File file) {
			// Case does not matter, so both "report.pdf" and "REPORT.PDF" pass.
			return file.getName().toLowerCase().endsWith(ext);
		}

		/**
		 * Appends the extension to the whole path: "report.txt" becomes "report.txt.pdf".
		 */
		public File correctExtension(File file) {
			String name = file.getPath() + ext;
			return new File(name);
		}
	}

	public ReportPanel(Collection<TestInfo> tests) {
		setLayout(new BorderLayout());
		this.tests = tests;

		// PDF is the only filter offered, so the cast in saveReport always sees a
		// SimpleFileFilter.
		filechooser.setAcceptAllFileFilterUsed(false);
		filechooser.addChoosableFileFilter(pdf);
		filechooser.setFileFilter(pdf);

		loadingPanel.add(Box.createVerticalGlue());
		JLabel l = new JLabel("Loading Test Info");
		l.setAlignmentX(0.5f);
		loadingPanel.add(l);
		loadingPanel.add(Box.createRigidArea(new Dimension(0,10)));
		Box p = Box.createHorizontalBox();
		p.add(Box.createHorizontalGlue());
		JProgressBar progress = new JProgressBar(0,100);
		progress.setIndeterminate(true);
		p.add(progress);
		p.add(Box.createHorizontalGlue());
		loadingPanel.add(p);
		loadingPanel.add(Box.createVerticalGlue());

		// The report must exist before initReportPanel, whose thread calls it.
		report = new TovaPDFReport(pageModel);
		setPages(Prefs.getPrefs().getPages());
		initReportPanel();
		final PDFToolbar pdft = bean.getToolbar();
		// Hides the viewer's own open button, so the toolbar shows only this panel's report.
		pdft.getjbOpen().setVisible(false);
		
		JButton saveButton = new JButton(new AbstractAction("",
				new ImageIcon(ReportPanel.class.getResource("SaveIcon.png"))) {
			public void actionPerformed(ActionEvent event) {
				saveReport();
			}
		});
		saveButton.setToolTipText("Save");
		saveButton.setRolloverEnabled(true);
		saveButton.setFocusPainted(false);
		saveButton.setRequestFocusEnabled(false);
		saveButton.setFocusable(false);
		Dimension saveButtonDimension = new Dimension(38, 30);
		saveButton.setMinimumSize(saveButtonDimension);
		saveButton.setPreferredSize(saveButtonDimension);
		saveButton.setMaximumSize(saveButtonDimension);
		pdft.add(saveButton, 0);

		add(pdft,BorderLayout.PAGE_START);
	}

	private void initReportPanel() {
		add(loadingPanel,BorderLayout.CENTER);
		// A piped stream pair must be used from two threads; one thread alone could block forever
		// once the pipe's buffer is full.
		final PipedInputStream in = new PipedInputStream();
		final PipedOutputStream out = new PipedOutputStream();
		try {
			out.connect(in);
		}
		catch(IOException ioe) {
			new ExceptionDialog(ioe);
		}
		// Producer thread: streams every test's report into the pipe and closes its end even on
		// failure.
		new Thread("run-report") {
			@Override
			public void run() {
				try {
					report.runReport(tests.iterator(),out);
				}
				catch(Exception e) {
					new ExceptionDialog(e);
				}
				finally {
					// the viewer reads until the pipe is closed
					IOUtils.closeQuietly(out);
				}
			}
		}.start();

		new Thread("display-report") {
			@Override
			public void run() {
				bean.clearDocument();
				try {
					 // Blocks while reading until the writer closes its end of the pipe.
					 bean.loadPDF(in);
				}
				catch(PDFException pdfe) {
					new ExceptionDialog(pdfe);
				}
				// The loading panel is swapped for the viewer only after loading ends, whether it
				// succeeded or failed.
				remove(loadingPanel);
				add(bean,BorderLayout.CENTER);
				bean.setSplitVisible(true, true);
				// Proportional, so the side pane gets 23% of the split width.
				bean.getSplitPane().setDividerLocation(0.23);
				validate();

				bean.setZoomMode(1);
			}
		}.start();
	}

	private void saveReport() {
		int result = filechooser.showSaveDialog(null);
		if(result != JFileChooser.APPROVE_OPTION)
			return;
		File file = filechooser.getSelectedFile();
		// The selected filter is the PDF filter, so a name without ".pdf" gets that extension
		// added.
		SimpleFileFilter type = (SimpleFileFilter)filechooser.getFileFilter();
		if(!type.accept(file))
			file = type.correctExtension(file);
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			// Runs the report again straight into the chosen file, on the calling thread, instead
			// of reusing the viewer's copy.
			report.runReport(tests.iterator(),out);
			out.close();
		}
		catch(Exception e) {
			new ExceptionDialog(e);
		}
	}

	/**
	 * Removes the viewer and regenerates the report, showing the loading panel again until it is
	 * done.
	 */
	public void refresh() {
		remove(bean);
		initReportPanel();
	}
}
