/*
 * Builds and shows a window where the user picks one output for a list of sessions: a saved file
 * in one of up to three formats, or a temporary file sent to technical or interpretation support.
 * The chosen format lives in a shared ValueHolder whose value is the Report object itself. The
 * Export action tells the choices apart by reference and opens the output stream on the event
 * thread. A SwingWorker then prepares the report, feeds it sessions one at a time while reporting
 * progress, closes the stream and, for the two support choices, sends the file.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Export;
import com.beldevia.reports.Report;
import com.beldevia.reports.Spreadsheet;
import com.beldevia.reports.TovaPDFReport;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ExportFrame extends TFrame {
	// export ZIP files and send files
	private static final Logger logger = Logger.getLogger(ExportFrame.class);
	
	/**
	 * Shows a save dialog with a timestamped default name and prints what the user picked, then
	 * exits the JVM.
	 */
	public static void main(String[] args) throws Exception {
		FileDialog fd = new FileDialog((Frame)null, "Test", FileDialog.SAVE);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-HH-mm");
		Calendar now = Calendar.getInstance();
		fd.setFile("test_" + 3 + fmt.format(now.getTime()) + ".txt");
		fd.setVisible(true);

		System.out.println("name = '" + fd.getFile() + "'");

		System.exit(0);
	}

	/**
	 * The frame is laid out and made visible inside the constructor. The label wording follows
	 * size: 3 gives "Export 3 sessions to:", while 1 or 0 gives "session to:".
	 */
	public ExportFrame(final List<TestInfo> tests) {
		super("Export");
		Box box = Box.createVerticalBox();
		box.setBorder(new EmptyBorder(6, 6, 6, 6));
		JRadioButton b;

		int size = tests.size();
		String s = "Export " + size + " session" + (size > 1 ? "s to:" : " to:"); 
		box.add(new JLabel(s));

		// format holds whichever Report the selected radio button carries; zip starts on and
		// interp starts off.
		final ValueHolder format = new ValueHolder();
		final ValueHolder zip = new ValueHolder(true);
		final ValueHolder interp = new ValueHolder(false);

		// The modal options dialog is built once and only hidden by Close, so its checkboxes keep
		// writing to zip and interp, which are read when Export is pressed.
		final TDialog tova8options = new TDialog(this, "Options", true);
		Box opbox = Box.createVerticalBox();
		opbox.setBorder(new EmptyBorder(6, 6, 6, 6));
		opbox.add(new JLabel("T.O.V.A. 8 file export options"));
		opbox.add(BasicComponentFactory.createCheckBox(zip, "ZIP compressed"));
		opbox.add(BasicComponentFactory.createCheckBox(interp, "Include interpretation"));
		tova8options.add(opbox, BorderLayout.CENTER);
		JButton closeButton = new JButton(new AbstractAction("Close") {
			@Override
			public void actionPerformed(ActionEvent e) {
				tova8options.setVisible(false);
			}
		});
		closeButton.setMnemonic(KeyEvent.VK_C);
		tova8options.add(TPanel.wrap(closeButton, tova8options.getHelpButton()),
				BorderLayout.SOUTH);
		tova8options.pack();
		tova8options.setLocationRelativeTo(this);

		// The three Export choices are separate instances because the action decides file or send,
		// and zip or not, by comparing format's value with each one by identity.
		final Export tovaExport = new Export();
		Box hbox = Box.createHorizontalBox();
		hbox.setAlignmentX((float) 0.0);
		hbox.add(b = BasicComponentFactory.createRadioButton(format, tovaExport, "T.O.V.A. 8 file"));
		b.setMnemonic(KeyEvent.VK_T);
		JButton oButton = new JButton(new AbstractAction("Options...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				tova8options.setVisible(true);
			}
		});
		oButton.setMnemonic(KeyEvent.VK_O);
		hbox.add(oButton);
		box.add(hbox);

		try {
			// the PDF option is left out if the report can't be created
			TovaPDFReport pdf = new TovaPDFReport(new ValueHolder(Prefs.getPrefs().getPages(false)));
			// Applies the system paper size before the radio button is added; if this or the
			// report constructor throws, the catch below drops the PDF option.
			setPaperSize(pdf);
			box.add(b = BasicComponentFactory.createRadioButton(format, pdf, "PDF report"));
			b.setMnemonic(KeyEvent.VK_P);
		} catch (Exception e) {
		}
		box.add(b = BasicComponentFactory.createRadioButton(format, new Spreadsheet(), "Comma-separated values (spreadsheet)"));
		b.setMnemonic(KeyEvent.VK_M);
		box.add(Box.createVerticalStrut(10));

		s = "Send " + size + " session" + (size > 1 ? "s to:" : " to:");
		box.add(new JLabel(s));

		final Export techSupportExport = new Export();
		box.add(b = BasicComponentFactory.createRadioButton(format, techSupportExport, "Technical support"));
		b.setMnemonic(KeyEvent.VK_E);

		final Export interpretationExport = new Export();
		box.add(b = BasicComponentFactory.createRadioButton(format, interpretationExport, "Interpretation support"));
		b.setMnemonic(KeyEvent.VK_L);

		// Preselects the T.O.V.A. 8 file so format is never empty when Export runs.
		format.setValue(tovaExport);
		
		//~~~~~~~~~~~WARNING: PHI OPTION~~~~~~~~~~~~~~~~~~
		box.add(Box.createVerticalStrut(10));
		final ValueHolder removeIdentification = new ValueHolder(true);
		final JCheckBox removePHI = BasicComponentFactory.createCheckBox(removeIdentification, "Remove Protected Health Information");
		removePHI.setMnemonic(KeyEvent.VK_R);
		box.add(removePHI);
		
		// The instance initializer calls propertyChange(null) once at creation, so the checkbox
		// state is set before the first selection change.
		format.addValueChangeListener(new PropertyChangeListener() {
			{
				propertyChange(null);
			}
			public void propertyChange(PropertyChangeEvent e) {
				removePHI.setEnabled(true);
			}
		});
				
		JPanel buttonPanel = new JPanel();
		JButton ok = new JButton(new AbstractAction("Export") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The frame is disposed first; everything after reads only the captured holders
				// and reports. interp is pushed only into tovaExport.
				dispose();
				tovaExport.setInterpret((Boolean) interp.getValue());
				OutputStream out;
				final Report report = (Report) format.getValue();
				File file;
				// Saved outputs get a file dialog; the two send choices write to a temporary
				// ".tova" file in the platform temp path instead.
				if (report != interpretationExport && report != techSupportExport) {
					FileDialog fd = new FileDialog((Frame)null, (String) getValue(AbstractAction.NAME), FileDialog.SAVE);
					fd.setFilenameFilter(new TovaFileFilter(report));
					fd.setDirectory(Prefs.getPrefs().getFileDialogDirectory());
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
					Calendar now = Calendar.getInstance();
					fd.setFile("tova_export_" + fmt.format(now.getTime()) + report.getExtension());
					int response;

					// Each pass shows the dialog again. A null name means the user cancelled, so
					// the action returns. A name without a dot gets the report's extension
					// appended. A new file leaves the loop. For an existing file, Yes overwrites,
					// No reopens the dialog, and Cancel or closing the prompt aborts.
					do {
						fd.setVisible(true);
						String name = fd.getFile();
						if (name == null) {
							return;
						}
						// add the report's extension if the name has none
						if (!name.contains(".")) {
							name += report.getExtension();
						}
						logger.debug("- name = '" + name + "'");
						file = new File(fd.getDirectory(), name);
						if (file.exists()) {
							logger.debug("- file.getName() = '" + file.getName() + "'");
							response = JOptionPane.showConfirmDialog(null, file.getName() + " exists. Overwrite it?");
							if (response == JOptionPane.CANCEL_OPTION || response == JOptionPane.CLOSED_OPTION) {
								return;
							}
						} else {
							break;
						}
					} while (response == JOptionPane.NO_OPTION);

					logger.debug("fileDialog.getDirectory() = '" + fd.getDirectory() + "'");
					// The directory is remembered only once a file has been accepted.
					Prefs.getPrefs().setFileDialogDirectory(fd.getDirectory());
				} else {
					try {
						file = File.createTempFile("export", ".tova", new File(Platform.getTempPath()));
					} catch (IOException ioe) {
						new ErrorDialog("Couldn't create temporary export file");
						return;
					}
				}

				try {
					OutputStream fos = new FileOutputStream(file);
					// Output is zipped when the T.O.V.A. 8 export has ZIP ticked, and always for
					// both send choices, as a single entry named "export.tova". Any other case
					// writes straight to the file.
					if (((Boolean) zip.getValue() && report == tovaExport) || report == techSupportExport
							|| report == interpretationExport) {
						ZipOutputStream z = new ZipOutputStream(new BufferedOutputStream(fos));
						z.putNextEntry(new ZipEntry("export.tova"));
						out = z;
					} else {
						out = fos;
					}
				} catch (Exception exc) {
					new ErrorDialog(exc);
					return;
				}
				
				final File finalFile = file;
				// The report runs off the event thread. The "note" property and setProgress calls
				// are what the progress monitor below displays.
				SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
					protected Void doInBackground() {
						try {
							firePropertyChange("note", null, new StringBuilder("Generating ").append(report.getDescription()).append("...").toString());
							
							// The iterator stops early once the worker is cancelled. Progress is
							// set before item i loads, so 4 sessions report 0, 25, 50 and 75. Each
							// session is loaded lazily only when the report asks for it.
							Iterator<TestInfo> iterator = new Iterator<TestInfo>() {
								int i = 0;

								public boolean hasNext() {
									return !isCancelled() && i < tests.size();
								}

								public TestInfo next() {
									if (!hasNext()) {
										throw new NoSuchElementException();
									}
									setProgress((int) (100.0 * i / tests.size()));	//progress is determined here
									TestInfo test = TestInfo.loadLazy(tests.get(i));
									i++;
									return test;
								}

								public void remove() {
									throw new UnsupportedOperationException();
								}
							};
							
							//set removal of PHI
							report.setProtect((Boolean) removeIdentification.getValue());
							// prepReport gets a plain iterator over the unloaded list, which is
							// separate from the progress-reporting iterator that runReport
							// consumes next.
							report.prepReport(tests.iterator());
							report.runReport(iterator, out);
							
							//output all done, close the stream
							out.close();

							// send it
							if (report == techSupportExport) {
								// The stream was closed just above, which finishes any zip entry,
								// so the complete file is sent.
								TechSupportFrame.sendExport(finalFile);
							}
							if (report == interpretationExport) {
								InterpretationSupportFrame.sendExport(finalFile);
							}
						} catch (Exception exc) {
							// On any failure the stream is closed without further exceptions and
							// the error is shown in a dialog.
							IOUtils.closeQuietly(out);
							new ErrorDialog(exc);
						}
						return null;
					}
				};

				// The monitor is built around the worker with an "Exporting N session(s)" title
				// before the worker starts.
				new WorkerProgressMonitor(worker, false, null, "Exporting " + size + " session" + (size > 1 ? "s" : ""));
				worker.execute();
			}
		});
		ok.setMnemonic(KeyEvent.VK_X);
		getRootPane().setDefaultButton(ok);

		buttonPanel.add(ok);
		JButton cancel = new JButton(new DisposeAction(this, "Cancel"));
		cancel.setMnemonic(KeyEvent.VK_C);
		buttonPanel.add(cancel);
		buttonPanel.add(getHelpButton());

		// main layout
		setLayout(new BorderLayout(5, 5));
		add(box, BorderLayout.NORTH);
		add(buttonPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Letter is 612 by 792 points (8.5 by 11 inches at 72 per inch) and A4 is 595 by 842, both
	 * with 36 as the third value. Any other setting leaves the report's own page size.
	 */
	private void setPaperSize(TovaPDFReport pdf) {
		String paperSize = SystemPrefs.get().getPaperSize();
		if (paperSize.equals("LETTER")) {
			pdf.setPageDimensions(612, 792, 36);
		} else if (paperSize.equals("A4")) {
			pdf.setPageDimensions(595, 842, 36);
		}
	}

	/**
	 * Lets the save dialog list only names ending with the selected report's extension.
	 */
	private class TovaFileFilter implements FilenameFilter {
		private final String extension;

		TovaFileFilter(Report report) {
			this.extension = report.getExtension();
		}

		public boolean accept(File dir, String name) {
			return name.endsWith(extension);
		}
	}
}
