/*
 * Shows a file in a read-only scrolling window, either alone with a Close button or as one step of
 * a wizard built from a static list of pages. Callers fill the list with addPage, then
 * showUpdateWizard stores the UpdateMonitor and opens page 0. Each page's forward button calls
 * nextPage, which disposes the current frame and opens the next; past the last page it runs
 * installUpdate on a background thread behind a progress dialog. Files ending in .rtf are rendered
 * through the RTF editor kit, and anything else is read as UTF-8 plain text. The page list and the
 * monitor are static, so every frame reads the same state.
 */
package com.beldevia.ui;

import com.beldevia.util.FileUtility;
import com.beldevia.util.ProgressDialog;
import com.beldevia.util.UpdateMonitor;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Frame that will display a file's contents for reading.  It can be initialized
 * with a simple file, or as a series of pages for update wizards.  RTF files
 * will be correctly displayed; others will be shown as simple text.
 */
public class FileViewerFrame extends TFrame {
    
    /**
     * Fixed record of one wizard step: the file to show, the frame title, the label text above the
     * file, and whether the step asks for agreement.
     */
    private static class Page {
        
        private final File file;
        private final String title;
        private final String text;
        /**
         * When true, the forward button is relabelled Agree and a Disagree button is added that
         * empties the page list.
         */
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
     * Wizard steps in display order; the index given to the page constructor and to nextPage
     * points into this list.
     */
    public static final ArrayList<Page> pages = new ArrayList<Page>();
    /**
     * Set by showUpdateWizard and read only when nextPage moves past the last page.
     */
    private static UpdateMonitor updater = null;
        
        
    /**
     * Constructor to just show the contents of the specified file.
     */
    private FileViewerFrame(File file, String title) {
        super(title);
        setPreferredSize(new Dimension(800, 600));
        setLayout(new BorderLayout(10, 10));
        
        JScrollPane sp = getFilePane(file);
        // getFilePane returns null after showing its own error, and construction then stops before
        // pack and setVisible, so the frame is never displayed.
        if (sp == null) return;
        add(sp, BorderLayout.CENTER);

        JButton b = new JButton(new DisposeAction(this, "Close"));
        b.setMnemonic(KeyEvent.VK_C);
        
        add(TPanel.wrap(b), BorderLayout.SOUTH);
                
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    /**
     * More complicated constructor for use with a list of pages in
     * the update wizard.
     */
    private FileViewerFrame(final int index) {
        // The call to super must come first, so the page is fetched once for the title and again
        // for the rest.
        super(pages.get(index).getTitle());
        final Page page = pages.get(index);
        
        setPreferredSize(new Dimension(800, 600));
        setLayout(new BorderLayout(10, 10));

        add(new JLabel(page.getText()), BorderLayout.NORTH);

        JScrollPane sp = getFilePane(page.getFile());
        // Same early exit as the single-file constructor: no buttons are added and the frame is
        // not shown.
        if (sp == null) return;
        add(sp, BorderLayout.CENTER);

        
        JButton b;
        
        JPanel buttonPanel = new JPanel(new BorderLayout());
        
        buttonPanel.add(b = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }), BorderLayout.WEST);
        b.setMnemonic(KeyEvent.VK_C);
        
        String caption;
        // The last index gets Install, which makes nextPage run the update; with three pages,
        // index 2 shows Install and indexes 0 and 1 show Next >>.
        if (index >= pages.size() - 1)
            caption = "Install";
        else
            caption = "Next >>";

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(b = new JButton(new AbstractAction(caption) {
            public void actionPerformed(ActionEvent e) {
                nextPage(index);
            }
        }));
        
        if (page.isLicense()) {
            b.setText("Agree");
            b.setMnemonic(KeyEvent.VK_A);
            
            buttonBox.add(b = new JButton(new AbstractAction("Disagree") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JOptionPane.showMessageDialog(FileViewerFrame.this,
                            "You cannot update the T.O.V.A. without agreeing to this license.",
                            "Update Canceled", JOptionPane.INFORMATION_MESSAGE);
                    // Once this list is emptied, addPage must be called again before another
                    // wizard can start.
                    pages.clear();
                    dispose();
                }
            }));
            b.setMnemonic(KeyEvent.VK_D);
        } else {
            b.setMnemonic(KeyEvent.VK_N);
        }
        // b is Disagree on a license page and the forward button otherwise, so pressing Enter
        // triggers that button.
        getRootPane().setDefaultButton(b);
        
        buttonPanel.add(buttonBox, BorderLayout.EAST);
        add(buttonPanel, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    
    private JScrollPane getFilePane(File file) {
        JScrollPane sp;

        // The suffix check is case-sensitive, so a name ending in .RTF is shown as plain text.
        if (file.getName().endsWith(".rtf")) {
            JEditorPane ep = new JEditorPane();
            RTFEditorKit rtf = new RTFEditorKit();
            ep.setEditorKit(rtf);
            
            try {
                FileInputStream fi = new FileInputStream(file);
                try {
                    // Inserts the parsed RTF into the pane's document at offset 0; the stream is
                    // closed in the finally block even if parsing fails.
                    rtf.read(fi, ep.getDocument(), 0);
                } finally {
                    fi.close();
                }
            } catch (BadLocationException ex) {
                new ErrorDialog(ex, "No license agreement found.");
                return null;
            } catch (IOException ex) {
                new ErrorDialog(ex, "No license agreement found.");
                return null;
            }
            
            ep.setEditable(false);
            ep.setCaretPosition(0);

            sp = new JScrollPane(ep);
        } else {
            // Stays null if reading fails; the error dialog is shown and displayText still builds
            // the pane.
            String text = null;
            try {
                text = FileUtility.readString(new FileInputStream(file), "UTF-8");
            } catch (FileNotFoundException e1) {
                new ErrorDialog(e1, "File, '" + file.getAbsolutePath() + "', could not be found.");
            } catch (IOException e1) {
                new ErrorDialog(e1, "Error reading file, '" + file.getAbsolutePath() + "'.");
            }

            sp = displayText(text);
        }
        
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        
        // make sure we see at the top of the text
        JScrollBar verticalScrollBar = sp.getVerticalScrollBar();
        // Scrolls back to the minimum so the view opens at the start of the text.
        verticalScrollBar.setValue(verticalScrollBar.getMinimum());

        return sp;
    }
    
    
    /**
     * Builds a read-only text area wrapped in a scroll pane, with the caret at 0 so the view
     * starts at the top.
     */
    public static JScrollPane displayText(String text) {
        JTextArea ta = new JTextArea();
        ta.setText(text);
        ta.setEditable(false);
        ta.setCaretPosition(0);
        ta.setLineWrap(true);
        // Wraps at word boundaries, so long lines break between words rather than needing a
        // horizontal scrollbar.
        ta.setWrapStyleWord(true);

        JScrollPane sp = new JScrollPane(ta);
        
        return sp;
    }
    
    
    /**
     * Renders an HTML string through the HTML editor kit in a read-only pane whose caret starts at
     * 0.
     */
    public static JScrollPane displayHTML(String text) {
        JEditorPane ep = new JEditorPane();
        HTMLEditorKit html = new HTMLEditorKit();
        ep.setEditorKit(html);
        ep.setText(text);
        ep.setCaretPosition(0);
        ep.setEditable(false);

        JScrollPane sp = new JScrollPane(ep);
        
        return sp;
    }
    
    
    public void nextPage(int index) {
        // The current frame is disposed first on both branches, so the next page or the progress
        // dialog replaces it.
        dispose();
        index++;
        // index has already been incremented, so equality means the finished page was the last;
        // with three pages, leaving index 2 gives 3 == size.
        if (index == pages.size()) {
            // run it!
            final ProgressDialog p = new ProgressDialog(null, "Update");
            p.setMinimumSize(new Dimension(300, 100));
            p.pack();
            p.setNote("Updating...");

            // installUpdate runs off the event thread so the progress dialog stays responsive;
            // p.done() is called once it returns.
            new Thread("prepare-update") {
                public void run() {
                    updater.installUpdate();
                    p.done();
                }
            }.start();
            p.activate();
            
        } else
            new FileViewerFrame(index);
    }

    
    public static void addPage(final File file, final String title, String text, boolean isLicense) {
        // A null file is dropped without any message, so the page count can be lower than the
        // number of calls.
        if (file == null) return;
        pages.add(new Page(file, title, text, isLicense));
    }
    
    
    public static void clearPages() {
        pages.clear();
    }
    
    
    /**
     * Stores the monitor for nextPage and opens page 0; pages must not be empty, or pages.get(0)
     * throws IndexOutOfBoundsException.
     */
    public static TFrame showUpdateWizard(final UpdateMonitor updater) {
        FileViewerFrame.updater = updater;
        
        return new FileViewerFrame(0);
    }
    
    public static void showOneFile(File file, String title) {
        new FileViewerFrame(file, title);
    }

}
