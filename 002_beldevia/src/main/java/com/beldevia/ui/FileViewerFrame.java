package com.beldevia.ui;

import com.beldevia.util.DownloadUpdate;
import com.beldevia.util.FileUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * A basic GUI that displays the contents of a file graphically, so that it is
 * easier to read. The text will scale to match the window size instead of
 * limiting.
 */
public class FileViewerFrame extends TFrame {
	/**
	 * A page that should be displayed by the FileViewerFrame
	 */
	private static class Page {
		/**
		 * A license page replaces Next with Agree and Disagree.
		 */
		private final File file;
		private final String title;
		private final String text;
		private final boolean isLicense;

		public Page(File file, String title, String text, boolean isLicense) {
			this.file = file;
			this.title = title;
			this.text = text;
			this.isLicense = isLicense;
		}

		public File getFile() {
			return file;
		}

		public String getTitle() {
			return title;
		}

		public String getText() {
			return text;
		}

		public boolean isLicense() {
			return isLicense;
		}
	}

	/**
	 * Shared by all wizard frames; order of addition is display order. Disagree and clearPages
	 * empty it.
	 */
	public static final ArrayList<Page> pages = new ArrayList<Page>();
	/** null if not currently updating download, otherwise set before wizard starts */
	private static DownloadUpdate updater = null;
	
	/**
	 * Initializes the interface to display the file in the pane.
	 * 
	 * @param file
	 *            to be viewed
	 * @param title
	 *            for the frame
	 */
	private FileViewerFrame(final File file, final String title) {
		super(title);
		setPreferredSize(new Dimension(800, 600));
		setLayout(new BorderLayout(10, 10));

		// File area
		final JScrollPane sp = getFilePane(file);
		// If the file cannot be read, the frame is constructed but never sized or shown.
		if (sp == null)
			return;
		add(sp, BorderLayout.CENTER);

		// Close button
		final JButton closeButton = new JButton(new DisposeAction(this, "Close"));
		closeButton.setMnemonic(KeyEvent.VK_C);
		add(TPanel.wrap(closeButton), BorderLayout.SOUTH);

		// Initialize the interface
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Initializes the interface to display a friendly introduction before the
	 * file contents is shown.
	 * 
	 * WARNING! Buttons are hard-coded - All pages except the last should have a
	 * 'Next >>' button, and the last page should have an 'Install' button that
	 * starts the updates. If that changes, this method will need to be changed.
	 * 
	 * @param index
	 *            which page is currently being displayed
	 */
	private FileViewerFrame(int index) {
		// The page must exist; an index outside pages throws before anything is shown.
		super(pages.get(index).getTitle());
		final Page page = pages.get(index);

		setPreferredSize(new Dimension(800, 600));
		setLayout(new BorderLayout(10, 10));
		add(new JLabel(page.getText()), BorderLayout.NORTH);
		JButton button;

		// File area
		final JScrollPane sp = getFilePane(page.getFile());
		if (sp == null)
			return;
		add(sp, BorderLayout.CENTER);

		// Buttons
		final JPanel buttonPanel = new JPanel(new BorderLayout());

		// Cancel
		buttonPanel.add(button = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				dispose();
			}
		}), BorderLayout.WEST);
		button.setMnemonic(KeyEvent.VK_C);

		// Next / Install / Agree / Disagree
		final Box nextBox = Box.createHorizontalBox();
		String caption;
		// The last page gets Install, which starts the update through nextPage.
		if (index >= pages.size() - 1) {
			caption = "Install";
		} else {
			caption = "Next >>";
		}
		nextBox.add(button = new JButton(new AbstractAction(caption) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				nextPage(index);
			}
		}));

		// Only the label changes; Agree keeps the Next/Install action, so agreeing on the last
		// page starts the update.
		if (page.isLicense()) {
			button.setText("Agree");
			button.setMnemonic(KeyEvent.VK_A);
			nextBox.add(button = new JButton(new AbstractAction("Disagree") {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Software update cancelled
					JOptionPane
							.showMessageDialog(
									FileViewerFrame.this,
									"You cannot update the T.O.V.A. without agreeing to this license.",
									"Update Canceled",
									JOptionPane.INFORMATION_MESSAGE);
					// Emptying the list means a later wizard starts with no leftover pages.
					pages.clear();
					dispose();
				}
			}));
			button.setMnemonic(KeyEvent.VK_D);
		} else {
			button.setMnemonic(KeyEvent.VK_N);
		}
		// The default button is the last one added: Disagree on license pages, Next/Install
		// otherwise.
		getRootPane().setDefaultButton(button);

		buttonPanel.add(nextBox, BorderLayout.EAST);
		add(buttonPanel, BorderLayout.SOUTH);

		// Initialize the interface
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * @param file
	 * @return the scroll pane to display the file contents
	 */
	private JScrollPane getFilePane(final File file) {
		JScrollPane sp;
		// The extension check is case-sensitive, so ".RTF" files are shown as plain text.
		if (file.getName().endsWith(".rtf")) {
			/* Special handling for RTF */
			final JEditorPane ep = new JEditorPane();
			final RTFEditorKit rtf = new RTFEditorKit();
			ep.setEditorKit(rtf);
			try (final FileInputStream fi = new FileInputStream(file)) {
				rtf.read(fi, ep.getDocument(), 0);
			} catch (final BadLocationException ex) {
				new ErrorDialog(ex, "No license agreement found.");
				return null;
			} catch (final IOException ex) {
				new ErrorDialog(ex, "No license agreement found.");
				return null;
			}
			ep.setEditable(false);
			ep.setCaretPosition(0);
			sp = new JScrollPane(ep);
		} else {
			/* All other file types processed as regular text */
			final JTextArea ta = new JTextArea();
			// On a read error a message is shown and an empty text area is still returned, so the
			// frame opens blank.
			try {
				ta.setText(FileUtility.readString(new FileInputStream(file),
						"UTF-8"));
			} catch (final FileNotFoundException e) {
				new ErrorDialog(e, "File, '" + file.getAbsolutePath()
						+ "', could not be found.");
			} catch (final IOException e) {
				new ErrorDialog(e, "Error reading file, '"
						+ file.getAbsolutePath() + "'.");
			}
			ta.setEditable(false);
			ta.setCaretPosition(0);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			sp = new JScrollPane(ta);
		}
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		// Make sure the window doesn't start at the bottom of the text area
		final JScrollBar vertical = sp.getVerticalScrollBar();
		vertical.setValue(vertical.getMinimum());

		return sp;
	}
	
	/**
	 * Called when the 'next' button is pressed. If this is the last page,
	 * it starts the update process.
	 * 
	 * @param index of the current page
	 */
	public void nextPage(int index) {
		// After the last page the update starts and this frame stays open; updater must have been
		// set by showUpdateWizard.
		index++;

		// Start updates if that's what needs to happen
		if (index == pages.size()) {
			updater.update();
		} else {
			// Move to the next page
			dispose();
			new FileViewerFrame(index);
		}
	}

	/**
	 * Will be displayed in order added.
	 * 
	 * @param file
	 * @param title
	 * @param text
	 * @param isLicense
	 */
	public static void addPage(File file, String title, String text,
			boolean isLicense) {
		// A null file is ignored, so no page is added for it.
		if (file == null)
			return;
		pages.add(new Page(file, title, text, isLicense));
	}

	/**
	 * Remove all pages that were saved to be displayed.
	 */
	public static void clearPages() {
		pages.clear();
	}

	/**
	 * Show a small wizard (text area plus a few buttons) that displays the
	 * pages one at a time and starts the update after the last page.
	 * 
	 * @param download
	 * @return FileViewerFrame showing the first page
	 */
	public static TFrame showUpdateWizard(DownloadUpdate download) {
		// At least one page must have been added, or getting page 0 throws.
		updater = download;
		return new FileViewerFrame(0);
	}
	
	/**
	 * Show a file in a basic window
	 * 
	 * @param file
	 * @param title
	 */
	public static void showOneFile(final File file, final String title) {
		new FileViewerFrame(file, title);
	}
}
