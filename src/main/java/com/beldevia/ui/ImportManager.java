/*
 * Keeps one window that queues files for import, runs a worker thread that hands each queued file
 * to the importer, and shows progress, review tabs, errors and warnings. importFiles either builds
 * the window or adds files to the one already open. The Start/Pause button flips the paused flag,
 * and the worker takes one file at a time through takeNextFile on the event thread, so queue
 * checks line up with the Add and Remove buttons. The importer reports back through addError,
 * addWarning, addProblem and setCountForTab, which post their screen updates to the event thread.
 * Closing asks for confirmation while work remains.
 */
package com.beldevia.ui;

import com.jgoodies.binding.list.ArrayListModel;
import com.beldevia.data.ImportField;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.file.ImportFilesListModel;
import com.beldevia.file.TovaFileImport;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class ImportManager extends TFrame {

	private static final Logger logger = Logger.getLogger(ImportManager.class);

	/**
	 * Shown on the progress tab over filesToImportModel; its selection decides whether Remove is
	 * enabled.
	 */
	private final JList<File> filesToImportList;
	/**
	 * Starts true so nothing imports until Start is pressed; the worker checks it before taking
	 * each file, so a pause takes effect only after the current file is handled.
	 */
	private volatile boolean paused = true;
	/**
	 * Used only on the event thread. The thread that takes queued files, or null when none runs.
	 */
	private Thread importThread = null;
	private final JTabbedPane tabs;
	private final ImportFilesListModel filesToImportModel;
	private final List<ImportTab> importTabs = new ArrayList<ImportTab>();
	private final ImportProgressTab progressTab;
	public final UncreditedFilesTab uninterpTab;
	private final DeduplicateImportedSubjects dupTab;
	private final ImportResultsTab resultsTab;
	private final JButton closeButton;
	/**
	 * Counts files taken by the worker and is raised on the worker thread; it is the numerator in
	 * "(n out of total files)" and in the progress bar.
	 */
	private int fileNumber = 0;
	private final TovaFileImport tfi;
	private JButton startButton;
	/**
	 * Created on the first browse, and title and start directory are set only then; later calls
	 * reuse the same chooser and its last directory.
	 */
	private static JFileChooser fileChooser = null;

	/**
	 * Shared by the advanced dialog and the importer, which are both built with this same list.
	 */
	private final ArrayListModel<ImportField.Defined> definedFields = new ArrayListModel<ImportField.Defined>();

	public static File[] browseForFiles(String currentTarget) {
		String title = "Choose T.O.V.A. files to import";
		return browseForFiles(currentTarget, title);
	}

	/**
	 * currentTarget becomes the approve button's text; returns null when the dialog is dismissed
	 * or nothing is chosen, so callers must accept null.
	 */
	public static File[] browseForFiles(String currentTarget, String title) {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setDialogTitle(title);
			fileChooser.setMultiSelectionEnabled(true);
			fileChooser.setCurrentDirectory(new File(Prefs.getPrefs().getFileDialogDirectory()));
		}
		int result = fileChooser.showDialog(null, currentTarget);
		if (result != JFileChooser.APPROVE_OPTION) return null;
		File[] files = fileChooser.getSelectedFiles();
		// Some choosers leave the multi-selection empty when one file is picked, so the single
		// selection is used as a fallback.
		if (files.length == 0) {
			File file = fileChooser.getSelectedFile();
			if (file == null) return null;
			files = new File[] {file};
		}
		// The directory is remembered only after an approved choice.
		Prefs.getPrefs().setFileDialogDirectory(fileChooser.getCurrentDirectory().getPath());
		return files;
	}
	/**
	 * Grows when files are added and shrinks when they are removed, but not when the worker takes
	 * them, so it stays the total. Example: 5 queued, 2 removed, 1 imported gives "(1 out of 3
	 * files)".
	 */
	private int totalFileCount = 0;

	/**
	 * Built during field setup, before the constructor body runs, with the same definedFields list
	 * the importer gets.
	 */
	private TDialog advancedDialog = new ImportAdvancedDialog(this, definedFields);

	/**
	 * Reached only through importFiles, which keeps the single instance.
	 */
	private ImportManager(File[] files) {
		super("Importing T.O.V.A. Files");
		// Closing the window goes through the same confirmation as the Cancel button;
		// DO_NOTHING_ON_CLOSE below stops the frame from closing before that answer.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelOrClose();
			}
		});

		totalFileCount += files.length;
		tfi = new TovaFileImport(this, definedFields);

		tabs = new JTabbedPane();
		add(tabs, BorderLayout.CENTER);

		// The model must exist before the tabs are built, because the progress tab sizes its bar
		// from getFilesRemainingCount.
		filesToImportModel = new ImportFilesListModel(Arrays.asList(files));
		filesToImportList = new JList<File>(filesToImportModel);

		ImportTab.reset();
		// setMnemonicAt uses each tab's getTabIndex as its position, so those indexes must match
		// the order in which the tabs are added here.
		addTabWithMnemonic(progressTab = new ImportProgressTab(files));
		addTabWithMnemonic(uninterpTab = new UncreditedFilesTab(this, tfi));
		addTabWithMnemonic(dupTab = new DeduplicateImportedSubjects(this));
		addTabWithMnemonic(resultsTab = new ImportResultsTab());
		tabs.setSelectedIndex(0);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(startButton = new JButton(new AbstractAction("Start") {
			public void actionPerformed(ActionEvent e) {
				togglePaused();
			}
		}));
		startButton.setMnemonic(KeyEvent.VK_S);
		buttonPanel.add(closeButton = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent event) {
				cancelOrClose();
			}
		}));
		closeButton.setMnemonic(KeyEvent.VK_C);
		buttonPanel.add(getHelpButton());
		add(buttonPanel, BorderLayout.SOUTH);

		// Fills in the first caption; postPack runs on each tab only after pack has given
		// components their sizes.
		setStatus(null);
		pack();
		for (ImportTab tab : importTabs) tab.postPack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setVisible(true);

	}

	private int getFilesRemainingCount() {
		return filesToImportModel.getSize();
	}


	/**
	 * Titles a tab like "1. Files to Import" and binds the matching digit key: index 0 gets VK_1,
	 * index 3 gets VK_4.
	 */
	private int addTabWithMnemonic(ImportTab tab) {
		importTabs.add(tab);
		int i = tab.getTabIndex();
		tabs.addTab(new StringBuilder().append(i + 1).append(". ").append(tab.getTabCaption()).toString(), tab);
		tabs.setMnemonicAt(i, KeyEvent.VK_1 + i);
		return i;
	}

	public class ImportProgressTab extends ImportTab {

		private final JButton addFiles;
		private final JButton removeFiles;
		private final JButton advanced;
		private final JLabel statusLabel;
		private final JProgressBar progressBar;

		public ImportProgressTab(File[] files) {
			setLayout(new BorderLayout());
			setOpaque(true);
			Box tab = new LeftBox(BoxLayout.Y_AXIS);
			tab.setBorder (BorderFactory.createEmptyBorder(10, 5, 5, 5));

			tab.add(statusLabel = new JLabel());

			// The starting maximum is the initial queue size; updateStatus later resets it to
			// totalFileCount.
			progressBar = new JProgressBar(0, getFilesRemainingCount());
			progressBar.setValue(0);
			progressBar.setStringPainted(true);
			tab.add(progressBar);

			JPanel filesLabelPanel = new JPanel(new BorderLayout());
			filesLabelPanel.add(new JLabel("Files left to import:"), BorderLayout.WEST);

			JPanel filesButtonPanel = new JPanel();
			filesButtonPanel.add(addFiles = new JButton(new AbstractAction("Add") {
				public void actionPerformed(ActionEvent event) {
					File[] files = ImportManager.browseForFiles("Add");
					addFilesToImport(files);
				}
			}));
			addFiles.setMnemonic(KeyEvent.VK_A);
			filesLabelPanel.add(filesButtonPanel, BorderLayout.EAST);

			JPanel filesPanel = new JPanel(new BorderLayout());
			filesPanel.add(filesLabelPanel, BorderLayout.NORTH);
			filesToImportList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			JScrollPane scrollPane = new JScrollPane(filesToImportList);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			filesPanel.add(scrollPane, BorderLayout.CENTER);
			tab.add(filesPanel);

			filesToImportList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					setStatus(null);
					enableAddRemoveButtons();
				}
			});

			filesButtonPanel.add(removeFiles = new JButton(new AbstractAction("Remove") {
				public void actionPerformed(ActionEvent event) {
					// getSelectedIndices is ascending, so rows are removed from the end backward
					// to keep the earlier indexes valid; a selection [1, 3] removes row 3 and then
					// row 1.
					int[] list = filesToImportList.getSelectedIndices();
					int len = list.length;
					totalFileCount -= len;
					for (int i = len - 1; i >= 0; i--) {
						filesToImportModel.remove(list[i]);
					}
					filesToImportList.clearSelection();
					setStatus(null);
					enableAddRemoveButtons();
				}
			}));
			removeFiles.setMnemonic(KeyEvent.VK_R);
			enableAddRemoveButtons();

			filesButtonPanel.add(advanced = new JButton(new AbstractAction("Advanced") {
				public void actionPerformed(ActionEvent event) {
					advancedDialog.setVisible(true);
				}
			}));
			advanced.setMnemonic(KeyEvent.VK_V);

			add(tab, BorderLayout.CENTER);
		}

		/**
		 * Posted with invokeLater because the worker thread calls it too. Add works only while
		 * paused; Remove also needs a non-empty queue and a selected row.
		 */
		private void enableAddRemoveButtons() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addFiles.setEnabled(paused);
					removeFiles.setEnabled(paused && !filesToImportModel.isEmpty() && filesToImportList.getSelectedIndex() > -1);
				}
			});
		}

		/**
		 * A zero count would leave the bar with no range, so it is shown full at 1 of 1, as
		 * happens when every file is removed before any import.
		 */
		public void updateStatus(String caption, int count, int num) {
			statusLabel.setText(caption);
			if (count == 0) {
				progressBar.setMaximum(1);
				progressBar.setValue(1);
			} else {
				progressBar.setMaximum(count);
				progressBar.setValue(num);
			}
		}

		@Override
		public String getTabCaption() {
			return "Files to Import";
		}

		@Override
		public int getIssueCount() {
			return filesToImportModel.getSize();
		}

		@Override
		public boolean isEmpty() {
			return filesToImportModel.isEmpty();
		}

		/**
		 * A null or empty array, as the chooser returns on cancel, changes nothing.
		 */
		protected void addFilesToImport(File[] files) {
			if (files == null || files.length <= 0) return;

			totalFileCount += files.length;
			filesToImportModel.addAll(Arrays.asList(files));
			setStatus(null);
			enableAddRemoveButtons();
		}

	}

	/**
	 * Lists error and warning lines that addError and addWarning append on the event thread.
	 */
	private class ImportResultsTab extends ImportTab {
		private final JLabel errorsLabel = new JLabel("Errors");
		private final JLabel warningsLabel = new JLabel("Warnings");
		private final ArrayListModel<String> errors = new ArrayListModel<String>();
		private final ArrayListModel<String> warnings = new ArrayListModel<String>();

		public ImportResultsTab() {
			setLayout(new BorderLayout());
			Box tab = new LeftBox(BoxLayout.Y_AXIS);
			tab.setBorder (BorderFactory.createEmptyBorder(10, 5, 5, 5));

			tab.add(errorsLabel);
			final JList<String> errorList =  new JList<String>();
			errorList.setModel(errors);
			JScrollPane scrollPane;
			tab.add(scrollPane = new JScrollPane(errorList));
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

			tab.add(Box.createVerticalStrut(20));
			tab.add(warningsLabel);
			final JList<String> warningList = new JList<String>();
			warningList.setModel(warnings);
			tab.add(scrollPane = new JScrollPane(warningList));
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

			JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton button;
			buttonRow.add(button = new JButton(new AbstractAction("Copy messages") {
				public void actionPerformed(ActionEvent event) {
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(getSummaryText()), null);
				}
			}));
			button.setMnemonic(KeyEvent.VK_O);

			buttonRow.add(button = new JButton(new AbstractAction("Save messages...") {
				public void actionPerformed(ActionEvent event) {
					// getFile returns null when the save dialog is cancelled, and nothing is
					// written then.
					FileDialog fileDialog = new FileDialog((Frame)null, "Save", FileDialog.SAVE);
					fileDialog.setVisible(true);
					String filename = fileDialog.getFile();
					if(filename == null)
						return;

					try {
						String text = getSummaryText();
						// The writer is closed in finally; a failure to open, write or close is
						// shown in an error dialog instead of being thrown.
						Writer output = new BufferedWriter(new FileWriter(new File(fileDialog.getDirectory(), filename)));
						try {
							output.write(text);
						} finally {
							output.close();
						}
					} catch (IOException e) {
						new ErrorDialog(e, "Could not save an import summary.");
					}
				}

			}));
			button.setMnemonic(KeyEvent.VK_V);

			add(tab, BorderLayout.CENTER);
			add(buttonRow, BorderLayout.SOUTH);
		}

		/**
		 * Builds the current status line, then an "Errors:" section and a "Warnings:" section with
		 * one message per line.
		 */
		private String getSummaryText() {
			StringBuilder text = new StringBuilder();
			text.append(progressTab.statusLabel.getText());
			text.append("\n\nErrors:");
			for (String line : errors) {
				text.append("\n"+line);
			}
			text.append("\n\nWarnings:");
			for (String line : warnings) {
				text.append("\n"+line);
			}
			return text.toString();
		}

		private void updateStatus() {
			errorsLabel.setText(errors.size() + " import errors have occurred:");
			warningsLabel.setText(warnings.size() + " import warnings have occurred:");
		}

		@Override
		public String getTabCaption() {
			return "Errors and Warnings";
		}

		@Override
		public int getIssueCount() {
			return 0;
		}

		/**
		 * Always empty, so nextTab never switches to this tab.
		 */
		@Override
		public boolean isEmpty() {
			return true;
		}

	}

	private static ImportManager instance = null;

	/**
	 * A second call adds the files to the open window's queue and shows it again; cancelOrClose
	 * clears instance so the next call builds a fresh window.
	 */
	public static ImportManager importFiles(File[] files) {
		if (instance == null) {
			instance = new ImportManager(files);
		} else {
			instance.progressTab.addFilesToImport(files);
			instance.setVisible(true);
		}
		return instance;
	}

	/**
	 * Called by the Start button and by takeNextFile when the queue runs out. With an empty queue
	 * the button is disabled, and from the paused state nothing starts.
	 */
	private void togglePaused() {
		boolean fileListEmpty = filesToImportModel.isEmpty();
		startButton.setEnabled(!fileListEmpty);
		String buttonCaption;
		if (paused) {
			if (fileListEmpty) return;
			paused = false;
			buttonCaption = "Pause";
			startImport();
		} else {
			paused = true;
			buttonCaption = "Start";
			setStatus(null);
		}
		startButton.setText(buttonCaption);
		setStatus(null);
		progressTab.enableAddRemoveButtons();
	}

	/**
	 * If the earlier worker is still handling a file after a quick pause and resume, no second
	 * thread starts: paused is false again, so that worker's next takeNextFile keeps going.
	 */
	private void startImport() {
		paused = false;
		setStatus(null);
		if (importThread != null && importThread.isAlive()) return;
		(importThread = new Thread("import") {
			public void run() {
				File file;
				while ((file = takeNextFile()) != null) {
					fileNumber++;
					setStatus(file.getName());
					progressTab.enableAddRemoveButtons();
					logger.info(new StringBuilder().append("Importing '").append(file.getAbsolutePath()).append("'...").toString());
					// Runs on the worker thread; the importer's callbacks into this class post
					// their screen updates to the event thread.
					tfi.handleFile(file);
				}
				// Once the queue is done or paused, the view moves to the first tab that still
				// needs attention.
				nextTab();
			}
		}).start();
	}

	/**
	 * Called by the import thread. On the event thread, takes the next queued file unless the
	 * queue is empty or the import is paused; then the thread is released and null is returned.
	 * Finishing without a pause flips the state back to paused with a "Start" caption, which makes
	 * the status read "Import finished".
	 */
	private File takeNextFile() {
		// A one-element array carries the taken file out of the runnable.
		final File[] next = new File[1];
		try {
			// invokeAndWait runs the emptiness check and the removal on the event thread, between
			// any Add or Remove edits, and blocks the worker until it is done.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					if (!paused && !filesToImportModel.isEmpty()) {
						next[0] = filesToImportModel.remove(0);
						return;
					}
					// Cleared so the next startImport creates a new thread.
					importThread = null;
					if (paused) setStatus(null);
					else togglePaused();
				}
			});
		} catch (Exception e) {
			// Interruption or a failure inside the runnable is rethrown unchecked, which ends the
			// worker thread.
			throw new RuntimeException(e);
		}
		return next[0];
	}

	/**
	 * While the button reads "Cancel", the import is paused and the user is shown the outstanding
	 * work; stopping, or the "Close" state, clears the singleton and disposes the window.
	 */
	private void cancelOrClose() {
		if (closeButton.getText() == "Cancel") {
			boolean wasPaused = paused;
			paused = true;
			StringBuilder msg = new StringBuilder("<html>The import is not complete:<ul>");
			int i;

			if ((i = dupTab.getImportantProblemCount()) > 0) {
				msg.append(new StringBuilder().append("<li>There are ").append(i)
							.append(" tests that were credited but have potential duplicate subjects. ")
							.append("If you cancel now, those files will not be imported, ")
							.append("and you will have to use additional credits to interpret them again.").toString());
			}
			if ((i = uninterpTab.getIssueCount()) > 0) {
				msg.append(new StringBuilder().append("<li>There are still ").append(i).append(" uncredited tests that need review.").toString());
			}
			if ((i = dupTab.getIssueCount()) > 0) {
				msg.append(new StringBuilder().append("<li>There are still ").append(i)
						   .append(" potential duplicate subjects files that must be resolved.").toString());
			}

			if (getFilesRemainingCount() > 0) {
				msg.append("<li>There are still " + getFilesRemainingCount() + " that have not been imported.");
			}
			msg.append("</ul><br>Are you sure you want to stop the import?");
	 		int ret = TOptionPane.showOptionDialog(
	 				new JLabel(msg.toString()), "Stop import?",
	 				new TButton[] {
	 					new TButton("Resume import", 'r'),
	 					new TButton("Stop import", 's')
	 	 		});
			// Any result other than 's' keeps the window open, and the import restarts only if it
			// was running before the dialog appeared.
			if (ret != 's') {
				if (!wasPaused) startImport();
				return;
			}
		}
		instance = null;
		dispose();
	}

	private String lastFilename = null;

	/**
	 * The filename is recorded on the calling thread and the caption is rebuilt later on the event
	 * thread. Paused with files left reads "Import paused", paused with none left "Import
	 * finished", running with a name "Importing file", and otherwise "Imported file" with the last
	 * name, or "Importing..." before any file. Example: 2 of 5 files and 1 error gives "(2 out of
	 * 5 files), 1 errors...".
	 */
	private void setStatus(final String filename) {
		if (filename != null) lastFilename = filename;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean filesLeft = !filesToImportModel.isEmpty();
				startButton.setEnabled(filesLeft);
				String caption = new StringBuilder().append("(").append(fileNumber).append(" out of ").append(totalFileCount)
					.append(" files)").append(", ").append(resultsTab.errors.size()).append(" errors...").toString();
				if (paused) {
					if (filesLeft) {
						caption = new StringBuilder().append("Import paused ").append(caption).toString();
					} else {
						caption = new StringBuilder().append("Import finished ").append(caption).toString();
					}
				} else {
					if (filename != null) {
						caption = new StringBuilder().append("Importing file '").append(filename).append("' ").append(caption).toString();
					} else if(lastFilename != null){
						caption = new StringBuilder().append("Imported file '").append(lastFilename).append("' ").append(caption).toString();
					} else {
						caption = new StringBuilder().append("Importing... ").append(caption).toString();
					}
				}
				progressTab.updateStatus(caption, totalFileCount, fileNumber);
				resultsTab.updateStatus();
				updateCloseCancelButton();
			}
		});
	}

	public void addProblem(SubjectInfo subject, String source) {
		logger.info(new StringBuilder().append("- Possible duplicate subject for '").append(source).append("'.").toString());
		dupTab.addProblem(subject, source);
	}

	/**
	 * justInterpreted chooses the duplicates tab's addFirstProblem over addProblem.
	 */
	public void addProblem(TestInfo test, boolean justInterpreted) {
		logger.info(new StringBuilder().append("- Possible duplicate subject for '").append(test.getImportFile()).append("'.").toString());
		if(justInterpreted) {
			dupTab.addFirstProblem(test);
		} else {
			dupTab.addProblem(test);
		}
	}

	/**
	 * Safe to call from the worker: the title is rebuilt on the event thread from the tab's index
	 * and current caption, and the Close/Cancel text is refreshed.
	 */
	public void setCountForTab(final ImportTab tab) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int i = tab.getTabIndex();
				tabs.setTitleAt(i, new StringBuilder().append(i + 1).append(". ").append(tab.getTabCaption()).toString());
				updateCloseCancelButton();
			}
		});
	}

	/**
	 * cancelOrClose reads this caption to decide whether to ask; the results tab plays no part in
	 * it.
	 */
	private void updateCloseCancelButton() {
		if (uninterpTab.isEmpty() && dupTab.isEmpty() && progressTab.isEmpty()) {
			closeButton.setText("Close");
		} else {
			closeButton.setText("Cancel");
		}
	}

	public void nextTab() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// If the selected tab has nothing left to do, switch to the first tab that does
				ImportTab tab = importTabs.get(tabs.getSelectedIndex());
				if (tab.isEmpty()) {
					for (ImportTab t : importTabs) {
						if (!t.isEmpty()) {
							tabs.setSelectedIndex(t.getTabIndex());
							return;
						}
					}
				}
			}
		});
	}

	/**
	 * Logged at once on the calling thread; the list entry and the caption's error count change
	 * later on the event thread.
	 */
	public void addError(final String source, final String text) {
		logger.warn(new StringBuilder().append("- Importing '").append(source).append("' failed - ").append(text).toString());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				resultsTab.errors.add(new StringBuilder().append(source).append("   ").append(text).toString());
				setStatus(null);
			}
		});

	}

	public void addWarning(final String source, final String text) {
		logger.info(new StringBuilder().append("- Note while importing '").append(source).append("' - ").append(text).toString());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				resultsTab.warnings.add(new StringBuilder().append(source).append(": ").append(text).toString());
				setStatus(null);
			}
		});
	}

	/**
	 * Only logs; the screen is not changed.
	 */
	public void setFileImported(String source) {
		logger.info(new StringBuilder().append("- Imported '").append(source).append("' successfully.").toString());
	}

	public void setFileDeduped(String source) {
		logger.info(new StringBuilder().append("- Imported and deduplicated '").append(source).append("' successfully.").toString());
	}

}
