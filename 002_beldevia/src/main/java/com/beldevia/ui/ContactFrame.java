/*
 * Builds a Swing window where a user enters contact details and a problem description, then
 * previews, saves or uploads a support request assembled from a list of ContactAttachment objects.
 * Preview and Save start a background thread that runs collectInfo. collectInfo calls
 * collectRequestPieces to fill the shared textPieces and filePieces maps, and the result then goes
 * to activityReady on the event thread. Send runs collectRequestPieces on its own thread and posts
 * both maps to sendURL. The volatile worker field marks the single live background thread, and
 * isThreadInterrupted lets each step stop once that thread is cancelled or replaced, while a
 * separate wait frame shows progress text in place of the hidden main frame.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.Prefs;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Export;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;
import com.beldevia.util.ContactAttachment;
import com.beldevia.util.DownloadUpdate;
import com.beldevia.util.MultipartFileUpload;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Of the WindowListener callbacks only windowClosing does anything; the others are empty.
 */
public abstract class ContactFrame extends TFrame implements WindowListener {

    private final static Logger logger = Logger.getLogger(ContactFrame.class);

    /**
     * Names the action the collect thread is preparing for; toString gives the verb shown to the
     * user, e.g. PREVIEW gives the wait title 'Collecting information for Previewing' and the
     * status 'Previewing information'.
     */
    private static enum Activities {
        PREVIEW("Previewing"), SAVE("Saving");
        public String activities;

        Activities(String string) {
            this.activities = string;
        }

        public String toString() {
            return activities;
        }
    }

    /**
     * Pairs a label with the text component whose current text is copied into the Basic
     * information attachment as 'title = text'.
     */
    class EntryField {
        private final String title;
        private final JTextComponent field;

        public EntryField(String title, JTextComponent field) {
            this.title = title;
            this.field = field;
        }

        public JTextComponent getField() {
            return field;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Filled by the constructor in the order Name, Phone, Email, Serial, ATTN, Details, which is
     * also the line order of the Basic information text.
     */
    private final ArrayList<EntryField> textFields = new ArrayList<EntryField>();
    protected JPanel lowerPanel = new JPanel();

    private SelectSessionsDialog attachmentsDialog = null;

    private final TFrame waitFrame;
    /**
     * Result of the last collectInfo run, read by preview and save; it keeps this placeholder
     * until a collect thread finishes.
     */
    private String collectedText = "No information collected.";

    /**
     * Refers to this frame so that inner classes and worker threads can hide, show or dispose the
     * main window.
     */
    protected final TFrame parentFrame = this;
    /** The collect or upload thread now running. A cancelled or replaced one is no longer it and stops. */
    private volatile Thread worker;
    /**
     * Progress text in the wait frame; updateStatusLabel changes it on the event thread.
     */
    final JLabel statusLabel = new JLabel("Beginning process", JLabel.CENTER);

    protected JTextArea taDetails;
    private final String sendURL;
    protected Screenshot screenshot = null;

    private final Box buttonPanel = Box.createHorizontalBox();

    protected final JPanel attachmentsPanel = new JPanel();

    /**
     * Processed in insertion order by collectRequestPieces; the constructor adds Basic information
     * first and Attached sessions second.
     */
    private final List<ContactAttachment> attachments = new ArrayList<ContactAttachment>();

    /**
     * Wraps the shared Prefs so the name, phone and email fields edit buffered copies; values
     * reach Prefs only when triggerCommit runs on Send or Save.
     */
    private final PresentationModel<Prefs> prefsModel;

    private final JButton attachSessions;

    private static final Icon tick = new ImageIcon(USBDSessionFrame.class.getResource("tick.png"));

    public final JTextField serialNumber;

    /**
     * Maps each description to its text from the last collection, in attachment order; a second
     * attachment with the same description replaces the first.
     */
    private final LinkedHashMap<String, String> textPieces = new LinkedHashMap<String, String>();

    /**
     * Maps each description to its file from the last collection; only files that existed when
     * read are stored here.
     */
    private final LinkedHashMap<String, File> filePieces = new LinkedHashMap<String, File>();

    /**
     * Set on the event thread before waitForCollection, then read again by activityReady to choose
     * between preview and save.
     */
    private Activities waitingForWhat;

    /**
     * Reads the live field contents each time it is collected, one 'title = text' line per field,
     * then appends the application version and the OS name, version and architecture, e.g. 'OS
     * Version = Linux(5.4) amd64'.
     */
    private final ContactAttachment fieldInfo = new ContactAttachment("Basic information") {
        @Override
        public String getText() {
            // Get system info plus info box after field entry
            String text = "";
            for (EntryField field: textFields) {
                text += field.getTitle() + " = " + field.getField().getText() + "\n";
            }
            text += "JUI Version = " + DownloadUpdate.getCurrentVersion();
            text += "\nOS Version = " + System.getProperty("os.name") +
            	"(" + System.getProperty("os.version") + ") " +
                System.getProperty("os.arch");
            // Only Windows adds the service pack level from the sun.os.patch.level property.
            if (Platform.get() == Platform.WINDOWS) {
                text += ", " + System.getProperty("sun.os.patch.level");
            }
            return text;
        }
    };

    /**
     * Exports the sessions chosen in the attach dialog into a temporary zip and returns that file,
     * so collectRequestPieces records it as a file piece.
     */
    private final ContactAttachment sessions = new ContactAttachment("Attached sessions") {
        @Override
        public File getFile() throws Exception {
            updateStatusLabel("Checking for selected sessions");
            List<TestInfo> tests = getAttachedSessionsList();
            // Null covers both a frame built without attachments and an empty selection;
            // collectRequestPieces then asks for text instead.
            if (tests == null) {
                return null;
            }
            updateStatusLabel("Exporting selected sessions");
            File file = Platform.createTempFile("support", ".tova");
            Export report = new Export();
            // Passes the dialog's PHI-removal choice to the exporter; in the shown
            // getAttachedSessionsList a non-null list means the dialog exists.
            report.setProtect(attachmentsDialog.isPHIRemoved());
            // The zip holds one entry, export.tova; closing it in finally releases the file even
            // when the export throws, and that exception then reaches collectRequestPieces.
            ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try {
                zipStream.putNextEntry(new ZipEntry("export.tova"));
                report.runReport(tests.iterator(), zipStream);
            } finally {
                zipStream.close();
            }
            return file;
        }
    };


    /**
     * Builds three rows of contact fields, the details area, the optional attach button and the
     * action buttons, then prepares the hidden wait frame used by the background work.
     */
    public ContactFrame(String title, boolean acceptAttachments, String sendURL) {
        super("Contact " + title);
        this.sendURL = sendURL;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Registration order decides the order of pieces in the preview text, the saved zip and
        // the upload.
        attach(fieldInfo);
        attach(sessions);

        setPreferredSize(new Dimension(500, 500));

        // Set up basic contact info
        JPanel contactInfo = new JPanel();
        contactInfo.setLayout(new BoxLayout(contactInfo, BoxLayout.X_AXIS));
        contactInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
        prefsModel = new PresentationModel<Prefs>(Prefs.getPrefs());

        JLabel l;
        contactInfo.add(l = new JLabel("Name"));
        contactInfo.add(Box.createRigidArea(new Dimension(5,0)));
        // Each buffered model is bound to a Prefs property by name, so the field starts with the
        // stored value and edits stay local until committed.
        ValueModel valueModel = prefsModel.getBufferedModel("contactName");
        JTextField contactName = BasicComponentFactory.createTextField(valueModel);
        contactName.setColumns(40);
        l.setLabelFor(contactName);
        contactInfo.add(contactName);
        textFields.add(new EntryField("Name", contactName));
        contactInfo.add(Box.createRigidArea(new Dimension(20,0)));

        contactInfo.add(l = new JLabel("Phone"));
        contactInfo.add(Box.createRigidArea(new Dimension(5,0)));
        valueModel = prefsModel.getBufferedModel("contactPhone");
        JTextField contactPhone = BasicComponentFactory.createTextField(valueModel);
        contactPhone.setColumns(15);
        l.setLabelFor(contactPhone);
        contactInfo.add(contactPhone);
        textFields.add(new EntryField("Phone", contactPhone));

        JPanel contactInfo2 = new JPanel();
        contactInfo2.setLayout(new BoxLayout(contactInfo2, BoxLayout.X_AXIS));
        contactInfo2.setAlignmentX(Component.LEFT_ALIGNMENT);
        contactInfo2.add(l = new JLabel("Email"));
        contactInfo2.add(Box.createRigidArea(new Dimension(5, 0)));
        valueModel = prefsModel.getBufferedModel("contactEmail");
        JTextField contactEmail = BasicComponentFactory.createTextField(valueModel);
        contactEmail.setColumns(30);
        l.setLabelFor(contactEmail);
        contactInfo2.add(contactEmail);
        textFields.add(new EntryField("Email", contactEmail));
        contactInfo2.add(Box.createRigidArea(new Dimension(20, 0)));

        contactInfo2.add(l = new JLabel("Serial Number"));
        contactInfo2.add(Box.createRigidArea(new Dimension(5, 0)));
        serialNumber = new JTextField(15);
        l.setLabelFor(serialNumber);
        contactInfo2.add(serialNumber);
        textFields.add(new EntryField("Serial", serialNumber));

        // Start with the last known serial number, then try the USB device
        serialNumber.setText(Prefs.getPrefs().getLastSerialNumber());

        // Asks the USB device for its serial through the USBD queue; on success the field is
        // overwritten, and on a lost connection the stored serial stays and only a log line is
        // written.
        USBD.queue(new USBD.ExceptionHandler() {
            public void lostConnection(Exception e) {
                logger.info("Failed to retrieve serial number from USB device.");
            }
        }, new USBDCommand() {
            public void run(USBD device) throws USBDException, IOException {
                serialNumber.setText(USBDCommands.serial.run(device));
            }
        });

        JPanel contactInfo3 = new JPanel();
        contactInfo3.setLayout(new BoxLayout(contactInfo3, BoxLayout.X_AXIS));
        contactInfo3.setAlignmentX(Component.LEFT_ALIGNMENT);
        contactInfo3.add(l = new JLabel("Attention"));
        contactInfo3.add(Box.createRigidArea(new Dimension(5, 0)));
        JTextField attn = new JTextField(30);
        l.setLabelFor(attn);
        contactInfo3.add(attn);
        // The Attention field is a plain field not backed by Prefs, so it starts empty each time.
        textFields.add(new EntryField("ATTN", attn));

        // Set up upper panel of dialog
        Box upperPanel = Box.createVerticalBox();
        upperPanel.setBorder(BorderFactory.createTitledBorder("Your Contact Information"));
        upperPanel.add(contactInfo);
        upperPanel.add(Box.createRigidArea(new Dimension(0,5)));
        upperPanel.add(contactInfo2);

        // Set up center panel of dialog
        JPanel centerPanel = new JPanel();
        centerPanel.setBorder(BorderFactory.createTitledBorder("Technical Support Details"));
        centerPanel.setLayout(new BorderLayout());

        JScrollPane scrollPane;

        Box lowerUpperPanel = Box.createVerticalBox();
        lowerUpperPanel.add(contactInfo3);
        lowerUpperPanel.add(Box.createRigidArea(new Dimension(0,10)));
        lowerUpperPanel.add(new JLabel("<html>Please give us as much information as you can, including error messages, background, history, theories, etc.</html>"));
        centerPanel.add(lowerUpperPanel, BorderLayout.NORTH);

        // The details area is the last EntryField, so its text ends the list of field lines.
        centerPanel.add(scrollPane = new JScrollPane(taDetails = new JTextArea()), BorderLayout.CENTER);

        centerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        taDetails.setLineWrap(true);
        taDetails.setWrapStyleWord(true);
        taDetails.setRows(8);
        textFields.add(new EntryField("Details", taDetails));

        // Set up lower panel
        lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.Y_AXIS));

        // Without attachments the sessions button is never created and attachSessions stays null.
        if (acceptAttachments) {
            attachmentsDialog = new SelectSessionsDialog(this, "Select sessions to attach");
            attachmentsPanel.add(attachSessions = new JButton(new AbstractAction("Attach sessions") {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // The icon is refreshed from the dialog's selection right after setVisible
                    // returns: a tick when at least one session is selected, no icon otherwise.
                    attachmentsDialog.setVisible(true);
                    // Icon - (green) check mark for attached sessions
                    if (attachmentsDialog.getSelectedSessions().isEmpty()) {
                        attachSessions.setIcon(null);
                    } else {
                        attachSessions.setIcon(tick);
                    }
                }
            }));
            attachSessions.setMnemonic('A');
        } else {
            attachSessions = null;
        }

        lowerPanel.add(attachmentsPanel);

        // Set up button panel
        JButton b;
        buttonPanel.add(b = new JButton(new AbstractAction("Preview") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Preview sets the mode but does not commit the buffered preferences, unlike Save
                // and Send.
                waitingForWhat = Activities.PREVIEW;
                waitForCollection();
            }
        }));
        b.setMnemonic('P');

        buttonPanel.add(b = new JButton(new AbstractAction("Send") {
            @Override
            public void actionPerformed(ActionEvent e) {
                prefsModel.triggerCommit(); // Make sure preferences get updated.
                waitForUpload();
            }
        }));
        b.setMnemonic('E');

        buttonPanel.add(b = new JButton(new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                prefsModel.triggerCommit(); // Make sure preferences get updated.
                waitingForWhat = Activities.SAVE;
                waitForCollection();
            }
        }));
        b.setMnemonic('V');

        buttonPanel.add(b = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                // Disposes without committing, so buffered contact edits do not reach Prefs.
                parentFrame.dispose();
            }
        }));
        b.setMnemonic('C');

        buttonPanel.add(getHelpButton());

        lowerPanel.add(buttonPanel);

        add(upperPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(lowerPanel, BorderLayout.SOUTH);

        // Set up wait screen
        waitFrame = new TFrame();
        // One wait frame is reused for every collect and upload run; its Cancel clears worker, so
        // the running thread sees itself as replaced.
        waitFrame.setLayout(new BorderLayout());
        waitFrame.add(statusLabel, BorderLayout.CENTER);
        waitFrame.setPreferredSize(new Dimension(350, 100));
        waitFrame.add(new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent arg0) {
                // The workers see the cancel only between attachments, so an attachment already
                // being read or exported runs to completion. The main frame is restored here,
                // which is why the workers return without touching the UI.
                worker = null;
                waitFrame.setVisible(false);
                parentFrame.setVisible(true);
            }
        }), BorderLayout.SOUTH);


    }

    @Override
    public void windowActivated(WindowEvent arg0) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * triggerFlush drops buffered edits that were never committed, so closing the window leaves
     * Prefs at its last committed values.
     */
    public void windowClosing(WindowEvent e) {
        prefsModel.triggerFlush();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Adds an attachment to the support request.
     */
    protected void attach(ContactAttachment a) {
        // Attachments are kept in call order and are read again on every collection.
        attachments.add(a);
    }

    /**
     * Method to set display that sessions have been successfully attached. Generally from external
     * contact frames.
     *
     * @param areAttached
     */
    public void setSessionsAttached(boolean areAttached) {
        // Sets the same tick icon the attach button handler uses; it reads attachSessions, which
        // is created only when the frame was built with attachments.
        if (areAttached) {
            attachSessions.setIcon(tick);
        } else {
            attachSessions.setIcon(null);
        }
    }

    /**
     * Method to collect all ContactAtachments and assemble into one text.
     *
     * @return String with text results
     */
    protected String collectInfo() {
        // Checked before and after collection, so on any thread other than the current worker this
        // returns an empty string, and a cancelled run hands back no stale text.
        if (isThreadInterrupted()) {
            return "";
        }
        collectRequestPieces();
        String text = "";
        // Each text piece becomes its title, a blank line, the text and a dashed separator, e.g.
        // 'Basic information', a blank line, 'Name = ...', then the dashes.
        for (String key: textPieces.keySet()) {
            text += key + "\n\n" + textPieces.get(key) + "\n\n-----------------\n";
        }
        // Files appear here by path only; their contents go into the zip or the upload, not into
        // this text.
        for (String key: filePieces.keySet()) {
            text += key + " - '" + filePieces.get(key).getAbsolutePath() + "'";
            text += "\n\n-----------------\n";
        }
        if (isThreadInterrupted()) {
            return "";
        }
        return text;
    }

    /**
     * Method to collect all ContactAtachments into text or file representations.
     *
     * @return true if not interrupted
     */
    protected boolean collectRequestPieces() {
        // Both maps are cleared at the start, so partly filled maps left by a cancelled run are
        // discarded by the next run.
        filePieces.clear();
        textPieces.clear();
        for (ContactAttachment a: attachments) {
            if (isThreadInterrupted()) {
                return false;
            }

            // include() lets an attachment opt out before it is asked for a file or text.
            if (!a.include()) {
                continue;
            }
            String title = a.getDescription();
            try {
                updateStatusLabel("Reading " + title + "...");
                // Check if there is a file, text area or if the user has opted out
                File file = a.getFile();
                // A null file means the attachment offers text instead; if the text is null too,
                // the attachment contributes nothing.
                if (file == null) {
                    String text2 = a.getText();
                    if (text2 == null) {
                        continue;
                    }
                    textPieces.put(title, text2);
                } else if (file.exists()) {
                    // Only an existing file becomes a file piece; a missing one is recorded as a
                    // text piece naming its path.
                    filePieces.put(title, file);
                } else {
                    textPieces.put(title, "\n\n'" + file.getAbsolutePath() + "' was not found.");
                }
            } catch (Exception e) {
                // If we can't include the info, we still keep going
                logger.error(e);
                // A failing attachment becomes a text piece carrying the message and stack trace,
                // so one failure does not stop the others.
                textPieces.put(title, "Unable to include " + a.getDescription() + "\n\n" +
                    e.getMessage() + "\n" + ExceptionDialog.getStackTraceString(e));
            }
        }
        if (isThreadInterrupted()) {
            return false;
        }
        return true;

    }

    /**
     * Opens a new read-only, word-wrapped window centred on screen; each call creates a separate
     * window.
     */
    protected void displayText(String title, String text) {
        TFrame previewFrame  = new TFrame(title);
        JTextArea ta = new JTextArea(40, 100);
        ta.setEditable(false);
        ta.setText(text);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        JScrollPane sp = new JScrollPane(ta);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        previewFrame.add(sp);
        previewFrame.setSize(300, 300);
        previewFrame.pack();
        previewFrame.setLocationRelativeTo(null);
        previewFrame.setVisible(true);
    }

    /**
     * Returns null, not an empty list, when there is no dialog or nothing is selected, which the
     * sessions attachment treats as having no file.
     */
    protected List<TestInfo> getAttachedSessionsList() {
        if (attachmentsDialog == null) {
            return null;
        }

        // Check if there are selected sessions, if not return null
        List<TestInfo> sessions = attachmentsDialog.getSelectedSessions();
        if (sessions == null || sessions.isEmpty()) {
            logger.debug("No sessions selected.");
            return null;
        }

        List<TestInfo> loaded = new ArrayList<TestInfo>();
        // Session(s) selected, load each one and log a summary
        for (TestInfo t: sessions) {
            // Each selected entry is passed through TestInfo.loadLazy; the log line reads its
            // subject, session, test type and tester from the selected entry.
            loaded.add(TestInfo.loadLazy(t));
            logger.info("Found selected session - " + t.getSubject().getSubjectNumber() + '-' +
                    t.getSubject().getLastName() + ", " +
                    t.getSession() + '-' + t.getTestType() + ':' + t.getTester());
        }
        return loaded;
    }

    /**
     * Must run after waitingForWhat is set, since the wait title reads it; hides the main frame,
     * then starts a new worker whose result goes to activityReady on the event thread.
     */
    protected synchronized void waitForCollection() {
        waitFrame.setTitle("Collecting information for " + waitingForWhat.toString());
        statusLabel.setText("Beginning process");
        waitFrame.pack();
        waitFrame.setLocationRelativeTo(null);
        waitFrame.setVisible(true);
        parentFrame.setVisible(false);
        // Only the thread started here counts as running, so a cancel from an earlier run cannot
        // abort this one, and a cancelled earlier worker stays cancelled.
        worker = new Thread("collect-info") {
            public void run() {
                // collectInfo runs entirely on the worker, so isThreadInterrupted stays false for
                // it until it is cancelled or replaced.
                collectedText = collectInfo();
                // A cancelled run returns here without scheduling activityReady; the wait frame's
                // Cancel has already restored the main frame.
                if (isThreadInterrupted()) {
                    return;
                }
                // Redo anything on UI thread
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        activityReady();
                    }
                });
            }
        };
        worker.start();
    }

    /**
     * Shows whatever collectedText holds from the last finished collection.
     */
    private void previewContent() {
        displayText("Preview support request", collectedText);
    }

    /**
     * Asks for a zip file name and writes every collected file plus details.txt; returns false if
     * the user cancels the dialog or writing the text fails.
     */
    private boolean saveContent() {
        FileDialog fileDialog = new FileDialog(this, "Save", FileDialog.SAVE);
        String sNumString = serialNumber.getText() + "-";
        // With a blank serial the string is just '-' after trimming, so the prefix is dropped;
        // serial 12345 gives 'tova-support-12345-' followed by the timestamp.
        if (sNumString.trim().equals("-")) {
            sNumString = "";
        }
        // The timestamp pattern yyyy-MM-dd-HHmmss gives each default name a new value every
        // second.
        String fileName = "tova-support-" + sNumString + (new SimpleDateFormat("yyyy-MM-dd-HHmmss")).format(Calendar.getInstance().getTime()) + ".zip";
        fileDialog.setFile(fileName);
        OutputStream fileStream = null;
        // Repeats the dialog until a stream opens; a null file name means the user cancelled.
        do {
            fileDialog.setVisible(true);
            fileName = fileDialog.getFile();
            if (fileName == null) {
                return false;
            }
            // The extension check ignores case, so 'Report.ZIP' is kept as it is and 'report'
            // becomes 'report.zip'.
            if (!fileName.toLowerCase().endsWith(".zip")) {
                fileName += ".zip";
            }
            try {
                // A path that cannot be opened shows a warning and leaves fileStream null, which
                // loops back to the dialog.
                fileStream = new FileOutputStream(new File(fileDialog.getDirectory(), fileName));
            } catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog(null,
                    "Can't save to " + fileName + ": " + e.getMessage(),
                    "Unusable filename",
                    JOptionPane.WARNING_MESSAGE);
            }
        } while (fileStream == null);

        // Save zip - including text and any filePieces
        ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileStream));
        // Files are copied in 1024-byte chunks, in filePieces order.
        byte[] buffer = new byte[1024];
        
        // A file deleted since collection is skipped, and any other failure on one file is shown
        // in an ExceptionDialog while the remaining files are still written.
        for (File f : filePieces.values()) {
            try {
                if (!f.exists()) {
                    continue;
                }
                // Entries use only the file name, so two files with the same name make
                // putNextEntry throw a duplicate-entry ZipException, which is handled like any
                // other failure here.
                zipStream.putNextEntry(new ZipEntry(f.getName()));
                FileInputStream in = new FileInputStream(f);
                try {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zipStream.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                new ExceptionDialog(ex);
            }
        }
        
        try {
            zipStream.putNextEntry(new ZipEntry("details.txt"));
            // getBytes uses the platform default charset; close also writes the zip directory and
            // closes fileStream beneath it.
            zipStream.write(collectedText.getBytes());
            zipStream.close();
            return true;
        } catch (Exception ex) {
            new ExceptionDialog(ex);
            // On failure the two streams are closed separately, so an error while closing the zip
            // still lets the file stream be closed.
            try {
                zipStream.close();
            } catch (IOException closeEx) {
                logger.error(closeEx);
            }
            try {
                fileStream.close();
            } catch (IOException closeEx) {
                logger.error(closeEx);
            }
            return false;
        }
    }

    /**
     * Runs on the event thread after a collect thread finishes; the switch on waitingForWhat has
     * no default, so only PREVIEW and SAVE act.
     */
    private synchronized void activityReady() {
        updateStatusLabel(waitingForWhat.toString() + " information...");
        switch (waitingForWhat) {
        case PREVIEW:
            waitFrame.setVisible(false);
            parentFrame.setVisible(true);
            previewContent();
            break;
        case SAVE:
            // A saved request closes the contact frame; a cancelled or failed save brings it back
            // for another try.
            if (saveContent()) {
                parentFrame.dispose();
            } else {
                parentFrame.setVisible(true);
            }
            waitFrame.setVisible(false);
            break;
        }

    }

    /**
     * Unlike Preview and Save, Send skips collectInfo and uploads the two piece maps directly, so
     * no combined text is built.
     */
    protected synchronized void waitForUpload() {
        waitFrame.setTitle("Uploading support request...");
        statusLabel.setText("Beginning process");
        waitFrame.pack();
        waitFrame.setLocationRelativeTo(null);
        waitFrame.setVisible(true);
        parentFrame.setVisible(false);
        worker = new Thread("upload-support") {
            public void run() {
                collectRequestPieces();
                // A cancelled run, or one that gathered no text pieces, returns to the main frame
                // without uploading.
                if (isThreadInterrupted() || textPieces.isEmpty()) {
                    cancelThread();
                    return;
                }
                // Now submit to server
                updateStatusLabel("Uploading request.");
                MultipartFileUpload m = new MultipartFileUpload();
                // upload posts the text and file maps to sendURL; its response is logged at info
                // level on success and at error level on failure.
                final boolean uploadSent = m.upload(sendURL, textPieces, filePieces);
                if (uploadSent) {
                    logger.info(m.getResponse());
                } else {
                    logger.error(m.getResponse());
                }
                final String msg;
                final int icon;
                // The icon values are the JOptionPane message types INFORMATION_MESSAGE (1) and
                // ERROR_MESSAGE (0).
                if (uploadSent) {
                    msg = "Contact request succeeded.";
                    icon = 1;
                } else {
                    msg = "Contact request failed.";
                    icon = 0;
                }
                
                // Redo anything on UI thread
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The wait frame is disposed, not hidden; the contact frame closes only
                        // after a successful upload and is otherwise shown again so the user can
                        // retry.
                        waitFrame.dispose();
                        JOptionPane.showMessageDialog(parentFrame, msg, "Contact", icon);
                        if (uploadSent) {
                            parentFrame.dispose();
                        } else {
                            parentFrame.setVisible(true);
                        }
                    }
                });
            }
        };
        worker.start();
    }

    /**
     * Restores the main frame and hides the wait frame.
     */
    private void cancelThread() {
        parentFrame.setVisible(true);
        waitFrame.setVisible(false);
    }

    /**
     * Posts the change to the event thread so worker threads can call it; three dots are appended,
     * so 'Exporting selected sessions' shows as 'Exporting selected sessions...', and pack()
     * resizes this contact frame, not the wait frame.
     */
    protected void updateStatusLabel(final String status) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusLabel.setText(status + "...");
                pack();
            }
        });
    }

    /**
     * Any thread other than the current worker counts as interrupted, including the event thread
     * and a worker whose field was cleared by Cancel or replaced by a newer run.
     */
    protected boolean isThreadInterrupted() {
        return Thread.currentThread() != worker;
    }
}
