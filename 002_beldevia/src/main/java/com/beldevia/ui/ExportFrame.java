/*
 * Builds an export window for the given sessions and, on Export, writes them to one user-chosen
 * file. The format radio buttons share one ValueHolder whose value is the Report object itself, so
 * the selected object decides the extension, the file filter and how output is written. The Export
 * action disposes the frame, asks for a file until one is accepted, and opens the stream, adding a
 * ZIP layer only for the T.O.V.A. 8 file. A SwingWorker then calls setProtect, prepReport and
 * runReport in that order. Any failure is shown in an ErrorDialog.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;
import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Export;
import com.beldevia.reports.Report;
import com.beldevia.reports.Spreadsheet;
import com.beldevia.reports.TovaPDFReport;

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

/**
 * Frame for single or multiple export options.
 */
public class ExportFrame extends TFrame {

	/**
	 * Create export frame.
	 * 
	 * @param tests
	 *            to export
	 */
	public ExportFrame(final List<TestInfo> tests) {
		super("Export");

		final Box fields = Box.createVerticalBox();
		fields.setBorder(new EmptyBorder(6, 6, 6, 6));

		// With 3 tests the label reads "Export 3 sessions to:"; with 1 (or 0) it uses the singular
		// "session".
		final int size = tests.size();
		// Start with number selected.
		final String summary = "Export " + size + " session"
				+ (size > 1 ? "s to:" : " to:");
		fields.add(new JLabel(summary));

		// Choose output type
		final ValueHolder format = new ValueHolder();

		// PDF
		try {
			// If building the PDF report throws, its radio button is never added and PDF cannot be
			// chosen.
			final TovaPDFReport pdf = new TovaPDFReport(new ValueHolder(Prefs
					.getPrefs().getPages(false)));
			fields.add(BasicComponentFactory.createRadioButton(format, pdf,
					"PDF report"));
		} catch (final Exception ex) {
			// PDF Export will not be available
		}

		// Both option values are read only when Export is pressed, so changes made in the options
		// dialog up to that moment apply.
		final ValueHolder zip = new ValueHolder(true);
		final ValueHolder interp = new ValueHolder(false);
		// The modal options dialog is built once, in an instance initializer. Close only hides it,
		// so reopening it shows the same bound checkboxes.
		@SuppressWarnings("serial")
		final TDialog tova8options = new TDialog(this, "Options", true) {
			{
				final Box options = Box.createVerticalBox();
				options.setBorder(new EmptyBorder(6, 6, 6, 6));
				options.add(new JLabel("T.O.V.A. 8 file export options"));
				options.add(BasicComponentFactory.createCheckBox(zip,
						"ZIP compressed"));
				options.add(BasicComponentFactory.createCheckBox(interp,
						"Include interpretation"));
				add(options, BorderLayout.CENTER);
				final JButton close = new JButton(new AbstractAction("Close") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						setVisible(false);
					}
				});
				close.setMnemonic(KeyEvent.VK_C);
				add(TPanel.wrap(close, getHelpButton()), BorderLayout.SOUTH);
				pack();
				setLocationRelativeTo(ExportFrame.this);
			}
		};
		// This instance's identity matters later: the ZIP branch compares the chosen report with
		// it using ==.
		final Export xml = new Export();
		final Box tova8 = Box.createHorizontalBox();
		tova8.setAlignmentX(LEFT_ALIGNMENT);
		JRadioButton tova8Radio;
		tova8.add(tova8Radio = BasicComponentFactory.createRadioButton(format,
				xml, "T.O.V.A. 8 file"));
		tova8Radio.setMnemonic(KeyEvent.VK_T);
		JButton optionsButton;
		tova8.add(optionsButton = new JButton(new AbstractAction("Options...") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				tova8options.setVisible(true);
			}
		}));
		optionsButton.setMnemonic(KeyEvent.VK_O);
		fields.add(tova8);

		JRadioButton csvRadio;
		fields.add(csvRadio = BasicComponentFactory.createRadioButton(format,
				new Spreadsheet(), "Comma Separated Values (spreadsheet)"));
		csvRadio.setMnemonic(KeyEvent.VK_M);
		// The T.O.V.A. 8 file format is selected by default; this runs after all the radio buttons
		// exist.
		format.setValue(xml);

		// Checkbox to remove PHI
		fields.add(Box.createVerticalStrut(10));
		final ValueHolder removeIdentification = new ValueHolder(true);
		final JCheckBox removePHI = BasicComponentFactory.createCheckBox(
				removeIdentification, "Remove Protected Health Information");
		removePHI.setMnemonic(KeyEvent.VK_R);
		fields.add(removePHI);

		// PHI checkbox stays enabled whichever format is chosen
		format.addValueChangeListener(new PropertyChangeListener() {
			{
				// The initializer runs the handler once with a null event. This is harmless
				// because the handler ignores its argument.
				propertyChange(null);
			}

			@Override
			public void propertyChange(final PropertyChangeEvent e) {
				removePHI.setEnabled(true);
			}
		});

		// Export/Cancel
		final JPanel buttons = new JPanel();
		JButton exportButton;
		buttons.add(exportButton = new JButton(new AbstractAction("Export") {
			@SuppressWarnings("synthetic-access")
			@Override
			public void actionPerformed(final ActionEvent e) {
				ExportFrame.this.dispose();
				// The interpretation flag is set on the XML export whatever format was chosen;
				// other reports do not read it.
				xml.setInterpret((Boolean) interp.getValue());
				final Report report = (Report) format.getValue();

				final FileDialog fileDialog = new FileDialog((Frame) null,
						getValue(NAME).toString(), FileDialog.SAVE);
				fileDialog.setFilenameFilter(new TovaFileFilter(report));

				final Prefs prefs = Prefs.getPrefs();
				fileDialog.setDirectory(prefs.getFileDialogDirectory());
				// The default name is tova_export_ followed by the date and time as
				// yyyy-MM-dd_HH-mm-ss, plus the report's extension.
				final String filename = "tova_export_"
						+ new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")
								.format(Calendar.getInstance().getTime());
				fileDialog.setFile(filename + report.getExtension());

				int option;
				boolean next = false;
				File file;
				// A cancelled file dialog (null name) aborts the export. A name without a dot gets
				// the extension, so "results" becomes "results" plus the report's extension. For
				// an existing file, Yes accepts it, No reopens the dialog, and Cancel or closing
				// aborts.
				do {
					fileDialog.setVisible(true);
					String name = fileDialog.getFile();
					if (name == null) {
						return;
					}
					if (!name.contains(".")) {
						name += report.getExtension();
					}
					file = new File(fileDialog.getDirectory(), name);
					if (file.exists()) {
						option = JOptionPane
								.showConfirmDialog(null, file.getName()
										+ " exists. Overwrite it?");
						if (option == JOptionPane.CANCEL_OPTION
								|| option == JOptionPane.CLOSED_OPTION) {
							return;
						} else if (option == JOptionPane.YES_OPTION) {
							next = true;
						} else {
							next = false;
						}
					} else {
						next = true;
					}
				} while (!next);

				// The directory is remembered only once a file has been accepted.
				prefs.setFileDialogDirectory(fileDialog.getDirectory());

				OutputStream out;
				try {
					OutputStream fileOut = new FileOutputStream(file);
					// Only the T.O.V.A. 8 file with ZIP checked is compressed, as a single entry
					// named export.tova. PDF and CSV are written uncompressed even if the box is
					// checked.
					if ((Boolean) zip.getValue() && (report == xml)) {
						final ZipOutputStream zipStream = new ZipOutputStream(
								new BufferedOutputStream(fileOut));
						zipStream.putNextEntry(new ZipEntry("export.tova"));
						// Insert optional zip stream in front of the file
						// output stream
						fileOut = zipStream;
					}
					out = fileOut;
				} catch (final Exception exc) {
					// If the file cannot be opened, an error is shown and no worker is started.
					new ErrorDialog(exc);
					return;
				}

				final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() {
						try {
							firePropertyChange("note", null, "Generating "
									+ report.getDescription() + "...");

							// Progress is set before each test loads, so 4 tests report 0, 25, 50
							// and 75. hasNext turns false once the worker is cancelled, which ends
							// the report early.
							final Iterator<TestInfo> iterator = new Iterator<TestInfo>() {
								int i = 0;

								@Override
								public boolean hasNext() {
									return !isCancelled() && i < tests.size();
								}

								@Override
								public TestInfo next() {
									if (!hasNext()) {
										throw new NoSuchElementException();
									}
									setProgress((int) (100.0 * i / tests.size()));
									final TestInfo test = TestInfo
											.loadLazy(tests.get(i));
									i++;
									return test;
								}

								@Override
								public void remove() {
									throw new UnsupportedOperationException();
								}
							};

							// prepReport receives the plain list iterator, while runReport
							// receives the iterator that loads each test and updates progress.
							report.setProtect((Boolean) removeIdentification
									.getValue());
							report.prepReport(tests.iterator());
							report.runReport(iterator, out);
							// Need close for ZIP streams
							out.close();
						} catch (final Exception exc) {
							// The stream is closed even on failure, and a close error is ignored
							// so the original exception is the one shown.
							try {
								out.close();
							} catch (final Exception closeExc) {
								// The original failure is the one reported
							}
							new ErrorDialog(exc);
						}
						return null;
					}
				};

				// The progress monitor is attached before execute starts the worker.
				new WorkerProgressMonitor(worker, false, null,
						"Exporting " + size + " session" + (size > 1 ? "s" : ""));
				worker.execute();
			}
		}));
		exportButton.setMnemonic(KeyEvent.VK_X);
		getRootPane().setDefaultButton(exportButton);
		JButton cancelButton;
		buttons.add(cancelButton = new JButton(new DisposeAction(this, "Cancel")));
		cancelButton.setMnemonic(KeyEvent.VK_C);
		buttons.add(getHelpButton());

		setLayout(new BorderLayout(5, 5));
		add(fields, BorderLayout.NORTH);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	@SuppressWarnings("hiding")
	private class TovaFileFilter implements FilenameFilter {

		/**
		 * The extension is captured once, when the filter is built, from the report chosen at
		 * export time.
		 */
		private final String extension;

		TovaFileFilter(final Report report) {
			extension = report.getExtension();
		}

		@Override
		public boolean accept(File dir, String name) {
			// The match is a plain, case-sensitive suffix test on the file name.
			return (name.endsWith(extension));
		}
	}
}
