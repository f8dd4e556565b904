package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Export;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDRequest;
import com.beldevia.util.ContactAttachment;
import com.beldevia.util.FileAttachment;
import com.beldevia.util.MultipartFileUpload;
import com.beldevia.util.Platform;
import com.beldevia.util.UpdateMonitor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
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
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public abstract class ContactFrame extends TFrame
{
	/** Logger functionality.
	 */
	private static final Logger	logger	= Logger.getLogger(ContactFrame.class);

	/** The data entry fields listed after the system information. Subclasses may add more.
	 */
	protected final ArrayList<EntryField> textFields = new ArrayList<EntryField>();
	protected final ArrayList<EntryField> contactFields = new ArrayList<EntryField>();

	protected final JPanel centerPanel = new JPanel(new BorderLayout());
	protected final LeftBox lowerPanel = new LeftBox(BoxLayout.Y_AXIS);
	private SelectSessionsDialog attachmentsDialog = null;

	/** Window to display while waiting for upload or preview information to collect.
	 */
	private final TFrame waitFrame;
	/**
	 * An alias for this, for use inside the anonymous classes, where this refers to the inner
	 * object.
	 */
	protected final TFrame parentFrame = this;
	/** The collect or upload thread now running. A cancelled or replaced one is no longer it and stops. */
	private volatile Thread worker;
	private final JLabel statusLabel = new JLabel("Beginning process", SwingConstants.CENTER);
	protected JTextArea taDetails;

	/* URL the request is uploaded to */
	private final String sendURL;

	/** When initialized, provides the screen shot we will show, and include.
	 */
	protected Screenshot screenshot = null;

	private final Box buttonPanel = Box.createHorizontalBox();
	protected final JPanel attachmentsPanel = new JPanel();
	private final List<ContactAttachment> attachments = new ArrayList<ContactAttachment>();
	private final PresentationModel<Prefs> prefsModel;
	private final JButton attachSessions;
	protected final static Icon tick = new ImageIcon(USBDSessionFrame.class.getResource("Green Checkmark 16 n p.png"));
	private final JTextField serialNumber;

	/** This is where we collect the request. The strings are sent as text,
	 * and the files get zipped.
	 */
	private final LinkedHashMap<String,String> textPieces = new LinkedHashMap<String,String>();
	private final LinkedHashMap<String,File> filePieces = new LinkedHashMap<String,File>();
	private final JTextField contactName;
	private final JTextField contactPhone;
	private final JTextField contactEmail;

	private final OrderingKeysPanel okp = new OrderingKeysPanel();
	protected Window errorWindow = null;
	private final boolean hasExportedAttachments;

	/**
	 * Set by the Preview and Save actions before waitForCollection, and read by the title and by
	 * activityReady.
	 */
	private Activities waitingForWhat;

	/** Simple fixed attachment for the contact fields, system info and entered details.
	 */
	private final ContactAttachment fieldInfo = new ContactAttachment("Basic information")
	{
		@Override
		public String getText()
		{
			String text = "";
			for (EntryField field : contactFields)
			{
				String text2 = field.getField().getText().trim();
				text += "* " + field.getTitle();
				if (text2.contains("\n"))
				{
					// Contact fields that span several lines get a blank line after the title, and
					// each line is indented. Every line ends in two spaces before the newline.
					text += ":\n\n   " + text2.replaceAll("\n", "  \n   ");
				}
				else
					text += " = " + text2;
				text += "  \n";
			}
			text += "* JUI Version = " + UpdateMonitor.getInstalledVersion();
			SystemPrefs prefs = SystemPrefs.get();
			text += "\n* Launch option = " + prefs.getLaunchOption().name();
			text += "\n* Last Used PTE Version = " + prefs.getPTEVersion();
			text += "\n* OS Version = " + Platform.getOSInfo();
			if (Platform.get() == Platform.WINDOWS)
			{
				// Determine if this system is running 32-bit or 64-bit Windows,
				// and what patch level (if applicable), regardless of whether
				// the JVM is 32 or 64-bit.
				String arch = System.getenv("PROCESSOR_ARCHITECTURE");
				String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
				// Under WOW64 a 32-bit JVM sees PROCESSOR_ARCHITECTURE as "x86", while
				// PROCESSOR_ARCHITEW6432 holds the real value. For example, "x86" with "AMD64"
				// reports 64-bit.
				String realArch = (arch.endsWith("64") || (wow64Arch != null && wow64Arch.endsWith("64"))) ? "64" : "32";
				text += realArch + "-bit";
				String patch = System.getProperty("sun.os.patch.level");
				if (!patch.isEmpty())
				{
					text += ", " + patch;
				}
			}
			text += "\n* Make/Model = " + Platform.getModelInfo();
			text += "\n";
			for (EntryField field : textFields)
			{
				String text2 = field.getField().getText().trim();
				text += "* " + field.getTitle();
				if (text2.contains("\n"))
				{
					// Unlike the contact fields, there is no blank line after the title here. For
					// example, Details "a\nb" gives "* Details:\n   a  \n   b  \n".
					text += ":\n   " + text2.replaceAll("\n", "  \n   ");
				}
				else
					text += " = " + text2;
				text += "  \n";
			}
			// && binds tighter than ||, so previously exported sessions count even when no dialog
			// exists.
			if (attachmentsDialog != null && attachmentsDialog.areAnySessionsSelected() || hasExportedAttachments)
			{
				text += "\n* Session(s) attached.";
			}
			return text;
		}
	};

	/** Uses the Ordering Keys Panel object.
	 */
	private final ContactAttachment orderingKeys = new ContactAttachment("Ordering Keys")
	{
		@Override
		public String getText()
		{
			updateStatusLabel("Collecting ordering keys panel info");
			return okp.getText();
		}
	};

	/** Exports the selected sessions into a file, if called during collection.
	 */
	private final ContactAttachment sessions = new FileAttachment("Attached sessions")
	{
		@Override
		public File getFile() throws Exception
		{
			updateStatusLabel("Collecting selected sessions, if any");
			List<TestInfo> tests = getAttachedSessionsList();
			if (tests == null) return null; // No attachment

			// Generate the file, so it can be cleaned up with the other attachments
			updateStatusLabel("Exporting selected sessions");
			file = Platform.createTempFile("support", ".tova");
			Export report = new Export();
			// attachmentsDialog is not null here, because tests is null whenever the dialog is
			// missing.
			report.setProtect(attachmentsDialog.isPHIRemoved());
			ZipOutputStream zipStream =
				new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try
			{
				// The export is wrapped as a single entry, "export.tova", inside the zip that is
				// written to the temp file.
				zipStream.putNextEntry(new ZipEntry("export.tova"));
				report.runReport(tests.iterator(), zipStream);
			}
			finally
			{
				zipStream.close();
			}
			return file;
		}
	};

	/** Reports USB device info, or the last saved values if the device can't be queried.
	 * It has no file attached.
	 */
	ContactAttachment USBInfo = new ContactAttachment("USB Device Info")
	{
		private final USBDRequest<String> getDeviceInfo = new USBDRequest<String>()
		{
			@Override
			public String run(USBD device) throws USBDException, IOException
			{
				StringBuilder text = new StringBuilder();
				text.append("\nReport type: ").append(USBDCommands.user.run(device));
				text.append("\nSerial number: ").append(USBDCommands.serial.run(device));
				text.append("\nCredits Remaining: ").append(USBDCommands.credit.run(device));
				text.append("\nDevice version(s): ");
				for (USBDCommands.DeviceVersion version : USBDCommands.versions.run(device))
					text.append("\n").append(version);
				text.append("\nHardware Errors: ");
				for (String status : device.request("getstatus", null))
					text.append("\n").append(status);
				return text.toString();
			}
		};

		private String savedDeviceInfo()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("\n(Last report type: ");
			sb.append(Prefs.getPrefs().getLastReportType()).append(')');
			sb.append("\n(Last serial number: ");
			sb.append(Prefs.getPrefs().getLastSerialNumber()).append(')');
			return sb.toString();
		}

		@Override
		public String getText()
		{
			try 
			{
				// Waits at most 5 seconds for the device. Every failure path still appends the
				// saved report type and serial number, and a missing device gets a shorter message
				// without the exception text.
				return USBD.queue(USBD.IGNORE_EXCEPTIONS, getDeviceInfo).get(5, TimeUnit.SECONDS);
			}
			catch (ExecutionException e) 
			{
				Throwable t = e.getCause();
				if (t instanceof USBDDeviceMissingException)
					return new StringBuilder("No T.O.V.A. device detected.")
									.append(savedDeviceInfo()).toString();
				else
					return new StringBuilder("Error retrieving USB device info.")
									.append(savedDeviceInfo())
									.append("\n\n").append(t.toString()).toString();
			}
			catch (TimeoutException e)
			{
				return new StringBuilder("Attempt to get USB device info timed out.")
								.append(savedDeviceInfo()).toString();
			}
			catch (Exception e) 
			{
				return new StringBuilder("Error retrieving USB device info.")
								.append(savedDeviceInfo())
								.append("\n\n").append(e.toString()).toString();
			}
		}
	};

	public ContactFrame(String title, String defaultDetails, String detailsLabelText, 
		boolean acceptAttachments, boolean hasExportedAttachments, String sendURL)
	{
		super("Contact " + title);
		this.hasExportedAttachments = hasExportedAttachments;
		// The serial number in the URL is the one stored when the frame is built. Later edits to
		// the Serial Number field do not change it.
		this.sendURL = sendURL + "?sn=" + Prefs.getPrefs().getLastSerialNumber();

		// Start by setting up normal frame features.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Invoke methods to collect attachments to be included, subclass can attach more
		attach(fieldInfo);
		attach(orderingKeys);
		attach(sessions);
		setPreferredSize(new Dimension(500, 500));

		// Contact information rows
		JPanel contactInfo = new JPanel();
		contactInfo.setLayout(new BoxLayout(contactInfo, BoxLayout.X_AXIS));
		contactInfo.setAlignmentX(0);
		
		// The contact fields are bound to buffered models, so typing does not change Prefs until
		// triggerCommit. triggerFlush discards any uncommitted edits.
		prefsModel = new PresentationModel<>(Prefs.getPrefs());

		JLabel label;
		contactInfo.add(label = new JLabel("Name"));
		{
			contactInfo.add(Box.createRigidArea(new Dimension(5, 0)));
			ValueModel valueModel = prefsModel.getBufferedModel("contactName");
			contactName = BasicComponentFactory.createTextField(valueModel);
			contactName.setColumns(40);
			contactName.setToolTipText("Whom we should contact regarding this issue--please include any preferred title");
			label.setLabelFor(contactName);
			contactInfo.add(contactName);
			contactFields.add(new EntryField("Name", contactName));
		}
		{
			contactInfo.add(Box.createRigidArea(new Dimension(20, 0)));
			contactInfo.add(label = new JLabel("Phone"));
			contactInfo.add(Box.createRigidArea(new Dimension(5, 0)));
			ValueModel valueModel = prefsModel.getBufferedModel("contactPhone");
			contactPhone = BasicComponentFactory.createTextField(valueModel);
			contactPhone.setColumns(15);
			contactPhone.setToolTipText("A phone number where you can be reached");
			label.setLabelFor(contactPhone);
			contactInfo.add(contactPhone);
			contactFields.add(new EntryField("Phone", contactPhone));
		}
		
		JPanel contactInfo2 = new JPanel();
		contactInfo2.setLayout(new BoxLayout(contactInfo2, BoxLayout.X_AXIS));
		contactInfo2.setAlignmentX(0);
		contactInfo2.add(label = new JLabel("Email"));
		{
			contactInfo2.add(Box.createRigidArea(new Dimension(5, 0)));
			ValueModel valueModel = prefsModel.getBufferedModel("contactEmail");
			contactEmail = BasicComponentFactory.createTextField(valueModel);
			contactEmail.setColumns(30);
			contactEmail.setToolTipText("An email address where you can be reached");
			label.setLabelFor(contactEmail);
			contactInfo2.add(contactEmail);
			contactFields.add(new EntryField("Email", contactEmail));
		}
		{
			contactInfo2.add(Box.createRigidArea(new Dimension(20, 0)));
			contactInfo2.add(label = new JLabel("Serial Number"));
			contactInfo2.add(Box.createRigidArea(new Dimension(5, 0)));
			// The serial field is not bound to Prefs. It is prefilled with the last saved serial
			// number, and the queued USB query replaces that value when the device answers. A lost
			// connection is only logged, so the prefilled value stays.
			serialNumber = new JTextField(15);
			serialNumber.setToolTipText("If this does not fill in automatically, the serial number "
							+ "can be found on the bottom of the T.O.V.A. USB device");
			label.setLabelFor(serialNumber);
			contactInfo2.add(serialNumber);
			contactFields.add(new EntryField("Serial", serialNumber));
			// Grab the serial number from the USB_D if it is in a queryable state:
			serialNumber.setText(Prefs.getPrefs().getLastSerialNumber());

			USBD.queue(new USBD.ExceptionHandler() {
				@Override
				public void lostConnection(Exception cause) {
					logger.info("Failed to retrieve serial number from USB device.");
				}
			},
			new USBDCommand()
			{
				@Override
				public void run(USBD device) throws USBDException, IOException
				{
					serialNumber.setText(USBDCommands.serial.run(device));
				}
			});
		}

		JPanel contactInfo3 = new JPanel();
		contactInfo3.setLayout(new BoxLayout(contactInfo3, BoxLayout.X_AXIS));
		contactInfo3.setAlignmentX(0);
		contactInfo3.add(label = new JLabel("Attention"));
		{
			contactInfo3.add(Box.createRigidArea(new Dimension(5, 0)));
			JTextField attn = new JTextField(30);
			attn.setToolTipText("The case number, if this is for an existing case, or the name of "
							+ "a support person you already worked with on this issue");
			label.setLabelFor(attn);
			contactInfo3.add(attn);
			// ATTN goes into textFields, so it is listed after the system information, while Name,
			// Phone, Email and Serial are listed before it.
			textFields.add(new EntryField("ATTN", attn));
		}
 
		Box upperPanel = Box.createVerticalBox();
		upperPanel.setBorder(BorderFactory.createTitledBorder("Your contact information"));
		upperPanel.add(contactInfo);
		upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		upperPanel.add(contactInfo2);

		centerPanel.setBorder(BorderFactory.createTitledBorder(title + " details"));
		Box lowerUpperPanel = Box.createVerticalBox();
		lowerUpperPanel.add(contactInfo3);
		lowerUpperPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		lowerUpperPanel.add(new JLabel(detailsLabelText));
		centerPanel.add(lowerUpperPanel, BorderLayout.NORTH);

		// Add a scroll pane and details text area
		JScrollPane scrollPane;
		centerPanel.add(scrollPane = new JScrollPane(taDetails = new JTextArea(defaultDetails)), BorderLayout.CENTER);
		centerPanel.setAlignmentX(0);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setAlignmentX(0);
		taDetails.setLineWrap(true);
		taDetails.setWrapStyleWord(true);
		taDetails.setRows(8);
		textFields.add(new EntryField("Details", taDetails));

		// Optional button for attaching sessions to the request
		if (acceptAttachments)
		{
			attachmentsDialog = new SelectSessionsDialog(this, "Select sessions to attach");
			attachmentsPanel.add(attachSessions = new JButton());
			attachSessions.setAction(new AbstractAction("Attach sessions")
			{
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					attachmentsDialog.setVisible(true);
					// This check runs after setVisible returns. Both branches keep the same text;
					// only the tick icon shows whether anything is selected.
					if (attachmentsDialog.areAnySessionsSelected())
					{
						attachSessions.setText("Attach sessions");
						attachSessions.setIcon(tick);
					}
					else
					{
						attachSessions.setText("Attach sessions");
						attachSessions.setIcon(null);
					}
				}
			});
			attachSessions.setMnemonic(KeyEvent.VK_A);
			attachSessions.setToolTipText("Attach the specific sessions about which you have questions--personal info is removed by default");
			// We disable this control if the caller already exported something. This prevents
			// user from selecting something at time of request, but we can add what they
			// previously told us was related.
			if (hasExportedAttachments)
			{
				attachSessions.setEnabled(false);
				attachSessions.setIcon(tick);
			}
		}
		else
			attachSessions = null;
		lowerPanel.add(attachmentsPanel);

		// Lay out all of the action buttons:
		JButton button;
		buttonPanel.add(button = new JButton(new AbstractAction("Preview")
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				waitingForWhat = Activities.PREVIEW;
				// Preview commits the contact fields without checking the required ones; Send and
				// Save check first, and return before committing if a field is missing.
				prefsModel.triggerCommit();
				waitForCollection();
			}
		}));
		button.setMnemonic(KeyEvent.VK_P);
		button.setToolTipText("Display what information will be sent to us");
		buttonPanel.add(button = new JButton(new AbstractAction("Send")
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!checkRequiredFields()) return;
				prefsModel.triggerCommit();
				waitForUpload();
			}
		}));
		button.setMnemonic(KeyEvent.VK_E);
		button.setToolTipText("Upload the support request to us");
		buttonPanel.add(button = new JButton(new AbstractAction("Save")
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!checkRequiredFields()) return;
				prefsModel.triggerCommit();
				waitingForWhat = Activities.SAVE;
				waitForCollection();
			}
		}));
		button.setMnemonic(KeyEvent.VK_V);
		button.setToolTipText("Save the support request, with attached information and logs, to a zip file");
		buttonPanel.add(button = new JButton(new AbstractAction("Cancel")
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				// dispose() fires windowClosed but not windowClosing, so the triggerFlush below
				// runs only when the window is closed from its title bar.
				parentFrame.dispose();
			}
		}));
		button.setMnemonic(KeyEvent.VK_C);
		buttonPanel.add(getHelpButton()); // Our help button
		JPanel buttonRow = new JPanel();
		buttonRow.add(buttonPanel);
		lowerPanel.add(buttonRow);

		// Put everything into the frame given subclass contributions
		add(upperPanel, BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
		add(lowerPanel, BorderLayout.SOUTH);

		// Setup the collection frame displays
		waitFrame = new TFrame("Support request");
		waitFrame.setLayout(new BorderLayout());
		waitFrame.add(statusLabel, BorderLayout.CENTER);
		waitFrame.setPreferredSize(new Dimension(350, 100));
		waitFrame.add(new JButton(new AbstractAction("Cancel")
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelThread();
			}
		}), BorderLayout.SOUTH);

		// Attach a window listener to ensure we clean up any loose resources when it dies.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				if (errorWindow != null) errorWindow.dispose();
			}
			@Override
			public void windowClosing(WindowEvent e)
			{
				prefsModel.triggerFlush();
			}
		});
	}

	private boolean checkRequiredFields()
	{
		// The checks run in this order, and the first empty field gets focus. Text is not trimmed
		// here, so a field holding only spaces passes. Either a phone number or an email address
		// is enough.
		if (contactName.getText().isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Please enter a contact name.");
			contactName.requestFocusInWindow();
			return false;
		}
		else
		if (contactPhone.getText().isEmpty() && contactEmail.getText().isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Please enter a contact phone or email.");
			contactEmail.requestFocusInWindow();
			return false;
		}
		else
		if (serialNumber.getText().isEmpty())
		{
			String text = "Please enter your serial number. It can be found on the bottom of your T.O.V.A. USB device (the black box).";
			JOptionPane.showMessageDialog(this, text);
			serialNumber.requestFocusInWindow();
			return false;
		}
		else
		if (taDetails.getText().isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Please enter the details of your problem or question.");
			taDetails.requestFocusInWindow();
			return false;
		}
		return true;
	}

	/** Allow the subclasses to attach data once basic window has been setup. This class
	 * always adds the basic info, ordering keys and sessions attachments. Adding is done
	 * before starting collection.
	 * @param attachment Item to include in the report.
	 */
	protected void attach(ContactAttachment attachment)
	{
		attachments.add(attachment);
	}

	/** Runs through attachments, writing them into filePieces, or text into textPieces.
	 */
	private void collectRequestPieces()
	{
		// Collect the data from each attachment, bail if cancelled, or skip if excluded.
		filePieces.clear();
		textPieces.clear();
		// Attachments are read in the order they were attached, and cancellation is checked only
		// between them, so a slow getFile or getText runs to completion. A piece that throws
		// becomes a text piece holding the message and stack trace, so one failure never drops the
		// others. Two attachments with the same description share one key, so the later value
		// replaces the earlier one but keeps its position.
		for (ContactAttachment a : attachments)
		{
			if (isThreadInterrupted()) return;
			if (!a.include()) continue;
			String title = a.getDescription();
			try
			{
				updateStatusLabel("Reading " + title + "...");
				// A few files may need to be upload as files in the zip
				File file;
				// A null file makes the attachment fall back to getText. A null text means the
				// attachment contributes nothing at all.
				if ((file = a.getFile()) == null)
				{
					String text2 = a.getText();
					if (text2 == null)
						continue;
					// The string is added to the resulting upload, for display in web request
					textPieces.put(title, text2);
				}
				else
				if (file.exists())
					// Only existing files get added to the web request as files
					filePieces.put(title, file);
				else
				// This text gets added to the upload, for display in the web request
				textPieces.put(title, "\n\n'" + file.getAbsolutePath() + "' was not found.");
			}
			catch (Exception e)
			{
				logger.error("Unable to include piece: ", e);
				textPieces.put(title, "Unable to include " + a.getDescription() 
					+ "\n\n" + e.getMessage() 
					+ "\n" + ErrorDialog.getStackTraceString(e));
			}
		}
	}

	/** We may have none, one, or many TestInfo requests to add.
	 * @return List of TestInfo's built on selected sessions, or null if none.
	 */
	protected List<TestInfo> getAttachedSessionsList()
	{
		if (attachmentsDialog == null)
		{
			return null;
		}
		List<TestInfo> sessions = attachmentsDialog.getSelectedSessions();
		if (sessions == null || sessions.isEmpty())
		{
			logger.debug("No sessions selected.");
			return null; // No attachment
		}
		
		List<TestInfo> loaded = new ArrayList<TestInfo>();
		for (TestInfo t : sessions)
		{
			loaded.add(TestInfo.loadLazy(t));
			logger.info("Found selected session - " + t.getSubject().getSubjectNumber() + "-" + t.getSubject().getLastName() 
				+ ", " + t.getSession() + "-" + t.getTestType() + ":" + t.getTester());
		}
		return loaded;
	}

	/** Setup and launch a collection thread to get all info we can from the
	 * attachments, then preview or save it.
	 */
	protected synchronized void waitForCollection()
	{
		// Setup up to do the collection, called from button on main screen
		waitFrame.setTitle("Collecting Information to " + waitingForWhat.toString());
		statusLabel.setText("Beginning process");
		waitFrame.pack();
		waitFrame.setLocationRelativeTo(null);
		waitFrame.setVisible(true);
		parentFrame.setVisible(false);
		// Collect on a background thread
		worker = new Thread("collect-info")
		{
			@Override
			public void run()
			{
				collectRequestPieces();
				// We potentially could be informed of cancellation during one
				// of the collection steps, so as a safety, we bail:
				if (isThreadInterrupted())
				{
					cleanUpAttachments();
					return;
				}

				// Return to the main thread once collection is complete.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						activityReady();
						cleanUpAttachments();
					}
				});
			}
		};
		worker.start();
	}

	/** Displays collected preview in a new dialog.
	 */
	private void previewContent()
	{
		// Paste the text into the preview
		String text = "";
		for (String key : textPieces.keySet())
			text += key + "\n\n" + textPieces.get(key) + "\n\n-----------------\n";

		for (String key : filePieces.keySet())
		{
			text += key + " - '" + filePieces.get(key).getAbsolutePath() + "'";
			text += "\n\n-----------------\n";
		}

		// Setup the preview window with our ContactFrame as parent
		final TDialog previewFrame = new TDialog(this, "Preview support request", Dialog.ModalityType.APPLICATION_MODAL);
		final JTextArea ta = new JTextArea(40, 100);
		ta.setEditable(false);
		ta.setText(text);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.setCaretPosition(0); // Set cursor on first line--just looks better.

		final JScrollPane sp = new JScrollPane(ta);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		previewFrame.add(sp);

		// Show the preview
		previewFrame.setSize(300, 300);
		previewFrame.pack();
		previewFrame.setLocationRelativeTo(null);
		previewFrame.setVisible(true);
	}

	/** Handles asking the user for a filename, and writing the zip file.
	 */
	private File saveContent()
	{
		// Have the user pick a filename
		FileDialog fileDialog = new FileDialog(this, "Save", FileDialog.SAVE);

		String sNumString = serialNumber.getText() + "-";
		// Serial "12345" gives "tova-support-12345-" followed by the yyyy-MM-dd-HHmmss stamp. An
		// empty or blank serial leaves just "-" after trimming, so that part is dropped.
		if (sNumString.trim().equals("-")) sNumString = "";
		String fileName = "tova-support-" + sNumString 
						+ new SimpleDateFormat("yyyy-MM-dd-HHmmss")
						.format(Calendar.getInstance().getTime()) + ".zip";

		fileDialog.setFile(fileName);
		OutputStream fileStream = null;
		File file = null;
		// The dialog is shown again until a file can be opened for writing; cancelling the dialog
		// returns null. The suffix check ignores case, so "Report.ZIP" is kept as it is, while
		// "report" becomes "report.zip".
		do
		{
			fileDialog.setVisible(true);
			fileName = fileDialog.getFile();
			if (fileName == null) return null;

			if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".zip"))
				fileName += ".zip";
			try
			{
				file = new File(fileDialog.getDirectory(), fileName);
				fileStream = new FileOutputStream(file);
			}
			catch (FileNotFoundException e)
			{
				JOptionPane.showMessageDialog(null, "Can't save to " + fileName + ": "
						+ e.getMessage(), "Unusable filename", JOptionPane.WARNING_MESSAGE);
			}
		} while (fileStream == null);

		// Actually write the zip file
		ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileStream));
		byte[] buffer = new byte[1024];
		for (String key : filePieces.keySet())
		{
			// Add the file to the zip stream
			try
			{
				File f = filePieces.get(key);
				if (!f.exists()) continue;
				zipStream.putNextEntry(new ZipEntry(key));
				FileInputStream in = new FileInputStream(f);
				int len;
				while ((len = in.read(buffer)) > 0)
				{
					zipStream.write(buffer, 0, len);
				}
				in.close();
			}
			catch (Exception ex)
			{
				new ErrorDialog(ex, "Failed to write '" + key + "' to SR .zip file, '"
					+ file.getAbsolutePath() + "'.");
			}
		} // All the data was written.

		// Always provide the text at the end:
		String title = "None";
		try {
			for (String key : textPieces.keySet())
			{
				title = key;
				zipStream.putNextEntry(new ZipEntry(key));
				// getBytes() uses the platform default charset.
				zipStream.write(textPieces.get(key).getBytes());
			}

			zipStream.close();
			return file;
		}
		catch (Exception ex)
		{
			IOUtils.closeQuietly(zipStream, closeEx -> logger.debug("Unable to close SR .zip file", closeEx));
			IOUtils.closeQuietly(fileStream, closeEx -> logger.debug("Unable to close SR .zip file", closeEx));
			new ErrorDialog(ex, "Failed to write '" + title + "' to SR .zip file, '"
				+ file.getAbsolutePath() + "'.");
		}
		// A null return makes activityReady show the form again.
		return null;
	}

	private enum Activities
	{
		/**
		 * The labels appear in the wait frame title and, lowercased, in the status text.
		 */
		PREVIEW("Preview"), SAVE("Save");

		public String activities;
		Activities(String label)
		{
			activities = label;
		}

		@Override
		public String toString()
		{
			return activities;
		}
	}

	private synchronized void activityReady()
	{
		updateStatusLabel("Ready to " + waitingForWhat.toString().toLowerCase(Locale.ENGLISH) + " information...");

		switch(waitingForWhat)
		{
			case PREVIEW:
				waitFrame.setVisible(false);
				parentFrame.setVisible(true);
				previewContent();
				break;
			case SAVE:
				File file;
				// saveContent runs on the event thread and blocks there while its dialogs are
				// open. The form comes back only when nothing was saved.
				if ((file = saveContent()) == null)
				{
					parentFrame.setVisible(true);
				}
				else
				{
					parentFrame.dispose();
					TOptionPane.showMessageDialog("The contact request was saved successfully.\n\n"
									+ "You can now copy the file, '" + file.getAbsolutePath() 
									+ "', to a flash drive "
									+ "or email it to Acme Diagnostics (support@acme-diagnostics.example).",
									"Request saved");
				}
				waitFrame.setVisible(false);
				break;
		}
	}

	/** Sets up the form and actually upload the information.
	 */
	protected synchronized void waitForUpload()
	{
		waitFrame.setTitle("Support Request");
		statusLabel.setText("Beginning process");
		waitFrame.pack();
		waitFrame.setLocationRelativeTo(null);
		waitFrame.setVisible(true);
		parentFrame.setVisible(false);

		worker = new Thread("upload-support")
		{
			private MultipartFileUpload m;
			private Exception uploadFailure;

			@Override
			public void run()
			{
				collectRequestPieces();

				// Bail if there's nothing to send
				if (textPieces.isEmpty()) cancelThread();

				// We potentially could be informed of cancellation during one
				// of the collection steps, so as a safety, we bail:
				if (isThreadInterrupted())
				{
					cleanUpAttachments();
					return;
				}

				// This is the actual upload process
				updateStatusLabel("Uploading request...");
				m = new MultipartFileUpload();
				uploadFailure = m.upload(sendURL, textPieces, filePieces);
				String response = m.getResponse();
				// Attachment files are cleaned up only after a successful upload. On failure they
				// are left in place, and the form reappears so the user can retry.
				if (m.isSucceeded())
				{
					logger.info(response);
					cleanUpAttachments();
				}
				else
					logger.error(response);

				// Inform user of final status
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						waitFrame.dispose();
						JOptionPane.showMessageDialog(parentFrame, 
							m.getMessage(), "Contact", m.getIcon());
						// Whether the form closes depends on the exception returned by upload, not
						// on isSucceeded; only a null failure disposes it.
						if (uploadFailure == null)
							parentFrame.dispose();
						else
							parentFrame.setVisible(true);
					}
				});
			}
		};
		worker.start();
	}

	/** Clean up as much as we can, if needed.
	 */
	private void cleanUpAttachments()
	{
		// Cleanup runs on its own thread and skips excluded attachments. A failing cleanup is
		// reported, and the loop goes on to the next attachment.
		new Thread("Clean up attachment files")
		{
			@Override
			public void run()
			{
				for (ContactAttachment a : attachments)
				{
					try
					{
						if (!a.include()) continue;
						a.cleanup();
					}
					catch (Exception ex)
					{
						new ErrorDialog(ex, "Failed to clean up attachment '" + a.getDescription());
					}
				}
			}
		}.start();
	}

	/** Inform the waiting thread that the user has cancelled the operation.
	 */
	private void cancelThread()
	{
		worker = null;
		parentFrame.setVisible(true);
		waitFrame.setVisible(false);
	}

	/** Update the status, as we process, with some context. This also re-packs this frame.
	 * @param status Displays the text in the wait frame's status control (Beginning..., Processing...
	 * etc.).
	 */
	protected void updateStatusLabel(final String status)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				logger.debug("- Request collection status - " + status);
				statusLabel.setText(status + "...");
				pack();
			}
		});
	}

	/** This call allows the subclass to add a read-only text area, with a title,
	 * to the bottom of the details panel. Its text is included in the request.
	 * @param specialTitle  Title for the panel.
	 * @param specialTextAttachment Text to add to the field.
	 */
	public void addSpecialAttachment(String specialTitle, String specialTextAttachment)
	{
		// An empty text adds nothing. BorderLayout holds one component per region, so a second
		// call replaces the first panel on screen, while the first text still stays in textFields
		// and is still sent.
		if (specialTextAttachment.isEmpty()) return;
		// Adds a scroll pane and text area customized to that control only
		LeftBox p = new LeftBox(BoxLayout.Y_AXIS);
		centerPanel.add(p, BorderLayout.SOUTH);

		JTextArea ta;
		final JScrollPane scrollPane = new JScrollPane(ta = new JTextArea());
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setAlignmentX(0);

		ta.setEditable(false);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.setRows(4);
		ta.setText(specialTextAttachment);

		textFields.add(new EntryField(specialTitle, ta));
		p.add(Box.createVerticalStrut(5));
		JLabel label;
		// The indexes put the label and scroll pane ahead of the strut that was added first.
		p.add(label = new JLabel(specialTitle), 0);
		label.setAlignmentX(0);
		p.add(scrollPane, 1);
		scrollPane.setAlignmentX(0);

		// Scroll back to the top
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
				verticalScrollBar.setValue(verticalScrollBar.getMinimum());
			}
		});
	}

	private boolean isThreadInterrupted()
	{
		return Thread.currentThread() != worker;
	}

	/** Class provides data and label associations from entry field (JTextField
	 * or JTextArea) to the label that describes it. It is placed in the
	 * sent zip/upload.
	 */
	class EntryField
	{
		private final String title;
		private final JTextComponent field;

		public EntryField(String title, JTextComponent field)
		{
			this.title = title;
			this.field = field;
		}

		public JTextComponent getField()
		{
			return field;
		}

		public String getTitle()
		{
			return title;
		}
	}
}
