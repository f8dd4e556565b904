package com.beldevia.ui;

import com.ftdichip.ftd2xx.FTD2xxException;
import com.beldevia.usbd.USBD;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * A simple error dialog that prints the stack trace and provides the ability to
 * use the T.O.V.A. Technical Support frame.
 */
public class ErrorDialog extends TDialog {
	/**
	 * Created in the field initializer so it exists before the constructor body runs; tipScreening
	 * may change its help key before the user can press it.
	 */
	private final HelpButton helpButton = getHelpButton();

	/**
	 * Demo
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		new ErrorDialog("This is an error.");
	}

	/**
	 * Each lost connection opens a new non-modal dialog showing the cause with the same fixed
	 * message.
	 */
	public static USBD.ExceptionHandler usbdHandler(final String msg) {
		return new USBD.ExceptionHandler() {
			@Override
			public void lostConnection(Exception cause) {
				new ErrorDialog(cause, msg);
			}
		};
	}

	/**
	 * This static logger hides an inherited field of the same name, so entries are logged under
	 * the ErrorDialog category.
	 */
	@SuppressWarnings("hiding")
	private static final Logger logger = Logger.getLogger(ErrorDialog.class);
	/**
	 * Holds the trace built from the cause, or the caller's text when there is no cause; it must
	 * not be null because isEmpty() is called on it later.
	 */
	private final String fullStackTrace;

	/**
	 * Shortcut for showing a basic message (no more details available) without
	 * a Throwable.
	 * 
	 * @param message
	 *            is the message
	 */
	public ErrorDialog(String message) {
		// A message-only error is modal, so this call blocks until the dialog is closed.
		this(null, message, true);
	}

	/**
	 * Shortcut for error window with short and extended messages.
	 * 
	 * @param shortErrorMsg
	 * @param expandedDetails
	 */
	public ErrorDialog(final String shortErrorMsg,
			final String expandedDetails) {
		this(null, null, shortErrorMsg, expandedDetails, true);
	}

	/**
	 * Shortcut to show error with a throwable, but no additional message.
	 * 
	 * @param e
	 *            cause of the error
	 */
	public ErrorDialog(final Throwable e) {
		this(e, "", false);
	}

	/**
	 * Shortcut to show error with both a throwable and a message.
	 * 
	 * @param throwable
	 *            cause of the error
	 * @param message
	 *            message to be shown
	 */
	public ErrorDialog(final Throwable throwable, final String message) {
		this(throwable, message, false);
	}

	/**
	 * Shortcut to show modal error with both a throwable and a message.
	 * 
	 * @param cause
	 *            cause of the error
	 * @param message
	 *            message to be shown
	 */
	public ErrorDialog(final Throwable cause, final String message,
			final boolean modal) {
		this(null, cause, message, "", modal);
	}

	/**
	 * Shortcut to show error with both a throwable and a message.
	 * 
	 * @param owner
	 *            of the window
	 * @param cause
	 *            cause of the error
	 * @param message
	 *            message to be shown
	 */
	public ErrorDialog(final Window owner, final Throwable cause,
			final String message, final boolean modal) {
		this(owner, cause, message, "", modal);
	}

	/**
	 * Initializes the interface to show an error message and allow access to
	 * tech support.
	 * 
	 * @param owner
	 *            the owning Window or null if nothing else visible from the GUI
	 *            should matter to asking questions.
	 * @param cause
	 *            the Throwable (Exception/Error) that lead to this error if
	 *            available
	 * @param providedMessage
	 *            is the message
	 * @param providedStackTrace
	 *            is a stack trace if no Exception was provided
	 * @param modal
	 *            is true if the window should be modal
	 */
	public ErrorDialog(final Window owner, final Throwable cause,
			final String providedMessage, final String providedStackTrace,
			final boolean modal) {
		// The constructor shows the dialog itself; when modal is true it does not return until the
		// dialog is closed.
		super(owner, "Error Occurred", modal);
		String simpleErrorMessage;

		final LeftBox panel = new LeftBox(BoxLayout.Y_AXIS);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(panel);

		if (cause != null) {
			simpleErrorMessage = cause.getMessage();
			final StringBuilder stackTraceBuilder = new StringBuilder();
			// Writes a "ClassName: message" header and then one tab-indented line per frame. Only
			// this throwable's own frames are included; its causes are not.
			stackTraceBuilder.append(cause.getClass().getName()).append(": ")
					.append(cause.getMessage()).append("\n");
			for (final StackTraceElement element : cause.getStackTrace()) {
				stackTraceBuilder.append("\t").append(element.toString())
						.append("\n");
			}
			fullStackTrace = stackTraceBuilder.toString();
		} else {
			fullStackTrace = providedStackTrace;
			simpleErrorMessage = "";
		}

		// The low-memory warning follows the caller's message after a blank line and is left out
		// when memory is not low.
		final String rootMsg = combineText(providedMessage, getMemoryDetails());
		// The exception's own message comes last. Null, empty or "null" parts are dropped by
		// combineText.
		String displayedMessage = combineText(rootMsg, simpleErrorMessage);
		if (displayedMessage.isEmpty()) {
			displayedMessage = "There was no message associated with this error.";
		}
		final LeftBox msgBox = new LeftBox(BoxLayout.Y_AXIS);
		msgBox.add(NarrowOptionMessage.get(displayedMessage));

		// Besides returning a tip, this may point the help button at a more specific topic.
		final String tips = tipScreening(cause, simpleErrorMessage,
				providedMessage);
		if (!tips.isEmpty()) {
			msgBox.add(Box.createVerticalStrut(5));
			msgBox.add(new JLabel(tips));
		}

		panel.add(msgBox);

		// Buttons
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,
				10, 10));

		final JButton okButton = new JButton(new DisposeAction(this, "OK"));
		okButton.setMnemonic(KeyEvent.VK_O);
		buttonPanel.add(okButton);
		// Pressing Enter activates OK.
		getRootPane().setDefaultButton(okButton);

		// Tech Support
		buttonPanel.add(TechSupportFrame.getSendButton(this,
				combineText(rootMsg, fullStackTrace)));

		// The details area and the More info button exist only when there is trace text to show.
		if (!fullStackTrace.isEmpty()) {
			/* Show extra details */
			final LeftBox detailsBox = new LeftBox(BoxLayout.Y_AXIS);

			detailsBox.add(Box.createVerticalStrut(5));
			detailsBox.add(new JLabel("Details:"));
			detailsBox.add(Box.createVerticalStrut(5));
			final JTextArea longMsgLabel = new JTextArea(fullStackTrace, 8, 40);
			longMsgLabel.setEditable(false);
			longMsgLabel.setLineWrap(true);
			longMsgLabel.setWrapStyleWord(true);
			detailsBox.add(new JScrollPane(longMsgLabel,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
			// Starts hidden. The button reveals it once, disables itself because the step cannot
			// be undone, and calls pack() so the window grows to fit.
			detailsBox.setVisible(false);

			// Button
			final JButton moreBtn = new JButton();
			moreBtn.setAction(new AbstractAction("More info") {
				@Override
				public void actionPerformed(ActionEvent event) {
					detailsBox.setVisible(true);
					moreBtn.setEnabled(false);
					pack();
				}
			});
			moreBtn.setMnemonic(KeyEvent.VK_M);
			buttonPanel.add(moreBtn);
			panel.add(detailsBox);
		}

		// Help
		buttonPanel.add(helpButton);
		final JPanel buttonWrapper = new JPanel();
		buttonWrapper.add(buttonPanel);
		panel.add(buttonWrapper);

		// Write to log
		logger.error(providedMessage, cause);

		pack();
		// A null reference centres the dialog on the screen, whatever its owner is.
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * Determine if there's <b>more specific</b> help that can be offered.
	 * 
	 * @param cause
	 * @param simpleErrorMessage
	 * @param providedMessage
	 * @return an HTML string, or empty if the default help is good enough
	 */
	private String tipScreening(final Throwable cause,
			final String simpleErrorMessage, final String providedMessage) {
		// Matching uses exact string equality, so any change to these messages turns the tips off.
		// When the first test fails, providedMessage must not be null.
		if (cause instanceof FTD2xxException
				&& "An I/O error has occurred.".equals(simpleErrorMessage)) {
			helpButton.setKey("usbd_io");
			// The fixed table width makes the JLabel wrap its HTML instead of growing to one long
			// line.
			return "<html><table cellspacing=0 cellpadding=0 width=600><td><b>Possible causes:</b>"
					+ "<ul>"
					+ "<li>Sleep mode - You should disable sleep mode on your T.O.V.A. system. If you exit and restart the T.O.V.A., "
					+ "it should clear up this problem.<br><br>"
					+ "<li>USB hub - Do not plug your T.O.V.A. USB device into a USB hub. You should plug your T.O.V.A. USB "
					+ "device directly into a USB port on your system."
					+ "</ul>"
					+ "For more information, choose 'Help' (or press 'F1').</td></table>";
		} else if ((providedMessage
				.equals("Our attempts to connect to the \"TOVA 8 PTE Activation\" service failed. It may have been stopped or failed to start and may be needed to boot to the PTE."))
				|| (providedMessage
						.equals("The T.O.V.A. service failed to prepare this system for the PTE."))) {
			helpButton.setKey("ServiceError");
			return "<html><table cellspacing=0 cellpadding=0 width=600><td><b>Possible causes:</b>"
					+ "<ul>"
					+ "<li>The TOVA 8 PTE Activation service may not be running. You should restart the service and make sure "
					+ "that it is set to start automatically.<br><br>"
					+ "<li>Some other software (antivirus, firewall, etc.) may be blocking communication."
					+ "<li>The service may not have access to all the files or folders it needs to modify."
					+ "</ul>"
					+ "For more information on resolving this issue, choose 'Help' (or press 'F1').</td></table>";
		} else if (providedMessage
				.equals("The T.O.V.A. service failed to clean up PTE booting changes.")) {
			helpButton.setKey("ServiceError");
			return "<html><table cellspacing=0 cellpadding=0 width=600><td><b>Possible cause:</b><br><br>"
					+ "Some files necessary for booting to the PTE may not be fully "
					+ "accessible to the T.O.V.A. service, because it could not clear "
					+ "them away. Please contact T.O.V.A. technical support for help "
					+ "in resolving this issue and avoiding it in the future.</td></table>";
		}

		return "";
	}

	/**
	 * The literal "null" counts as empty too, which covers text built by concatenating a null
	 * value.
	 */
	private static boolean ignoreText(final String str) {
		if ((str == null) || str.isEmpty() || str.equals("null")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Examples: ("a", null) gives "a"; (null, "null") gives ""; ("a", "b") gives "a\n\nb".
	 */
	public static String combineText(final String first, final String second) {
		if (ignoreText(first)) {
			if (ignoreText(second)) {
				return "";
			} else {
				return second;
			}
		} else {
			if (ignoreText(second)) {
				return first;
			} else {
				return first + "\n\n" + second;
			}
		}
	}

	/**
	 * @return the total amount of free memory as a display string, or an empty
	 *         string if memory isn't low
	 */
	private String getMemoryDetails() {
		final Runtime appRuntime = Runtime.getRuntime();
		// Collect garbage first so free memory includes what can be reclaimed; this can pause the
		// caller.
		appRuntime.gc();

		final long maxMemory = appRuntime.maxMemory();
		// Heap the JVM has not yet claimed also counts as free. With max 256 MB, total 200 MB and
		// free 10 MB, the result is 10 + 56 = 66 MB.
		final long totalFreeMemory = appRuntime.freeMemory()
				+ (maxMemory - appRuntime.totalMemory());
		// Rounds to two decimal places: 66/256 = 0.2578125, times 10000 is 2578.125, which rounds
		// to 2578, and /100 gives 25.78.
		final float percentFree = Math
				.round(((float) totalFreeMemory / maxMemory) * 10000) / 100.0F;

		// Only give memory details if it's low
		if (percentFree > 10.0F) {
			return "";
		} else {
			return "Warning! You have only " + String.valueOf(percentFree)
					+ "% of your JVM memory remaining. This could be a factor in this error."
					+ "\nFree memory: " + displaySize(totalFreeMemory) + "/"
					+ displaySize(maxMemory);
		}
	}

	/**
	 * Takes a number representing bytes and turns it to a digestible string.
	 * 
	 * @param size
	 * @return bytes, KB, MB, or GB as a String
	 */
	public static String displaySize(final long size) {
		String displaySize;

		final long ONE_KB = 1024;
		final long ONE_MB = ONE_KB * ONE_KB;
		final long ONE_GB = ONE_KB * ONE_MB;

		// Integer division truncates, so 1536 bytes shows as "1 KB" and 1.9 GB as "1 GB". Zero or
		// negative sizes fall through to the bytes branch.
		if (size / ONE_GB > 0) {
			displaySize = String.valueOf(size / ONE_GB) + " GB";
		} else if (size / ONE_MB > 0) {
			displaySize = String.valueOf(size / ONE_MB) + " MB";
		} else if (size / ONE_KB > 0) {
			displaySize = String.valueOf(size / ONE_KB) + " KB";
		} else {
			displaySize = String.valueOf(size) + " bytes";
		}
		return displaySize;
	}

	/**
	 * Formats the stack trace elements of an Exception into a String, one
	 * tab-indented line per element.
	 * 
	 * @param ex
	 *            Exception that has a stack trace
	 * @return stack trace as a String
	 */
	public static String getStackTraceString(Exception ex) {

		// Unlike the trace built in the constructor, this has no "ClassName: message" header line.
		StringBuilder sb = new StringBuilder();

		for (StackTraceElement element : ex.getStackTrace()) {
			sb.append("\t").append(element.toString()).append("\n");
		}

		return sb.toString();
	}
}
