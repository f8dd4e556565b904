package com.beldevia.ui;

import com.ftdichip.ftd2xx.FTD2xxException;
import com.beldevia.usbd.USBD;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * Error dialog showing the caller's message, a low-memory warning, known-problem tips and an
 * expandable details area. Every constructor ends by showing the dialog, so creating one is enough
 * to display it.
 */
public class ErrorDialog extends TDialog {

	public static void main(String[] args)
	{
		new ErrorDialog("This is an error.");
	}

	/**
	 * Builds a USB handler that opens a non-modal error dialog with the given message each time
	 * the connection is lost.
	 */
	public static USBD.ExceptionHandler usbdHandler(final String msg) {
		return new USBD.ExceptionHandler() {
			@Override
			public void lostConnection(Exception e) {
				new ErrorDialog(e, msg);
			}
		};
	}

	private static final Logger logger = Logger.getLogger(ErrorDialog.class);
	private final String fullStackTrace;
	
	// in system mode the error is only logged, otherwise it is shown in a dialog
	public static void reportErrorSafely(final Throwable t)
	{
		if (UI.isSystemMode())
		{
			logger.error(t);
		}
		else
		{
			new ErrorDialog(t);
		}
	}
	
	public static void customerServiceError(String s) {
		// csrMode true routes the send button to customer service instead of technical support.
		new ErrorDialog(null, null, s, "", true, true);
	}
	
	public static void dialogWithHelpKey(final String msg, String helpKey)
	{
		ErrorDialog dialog = new ErrorDialog(null, msg, false);
		dialog.setHelpKey(helpKey);
        // The constructor has already shown the dialog, but it is non-modal here, so construction
        // returns and the help key and modality can still be set.
        dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

	}		

	public ErrorDialog(String s) 
	{
		this(null, null, s, true);
	}
	
	public ErrorDialog(String s, String longMsg) 
	{
		this(null, null, s, longMsg, true, false);
	}

	public ErrorDialog(Throwable t) 
	{
		this(t, "", false);
	}
	
	public ErrorDialog(Throwable t, String s) 
	{
		this(t, s, false);
	}
	
	public ErrorDialog(Throwable t, String s, boolean modal)
	{
		this(null, t, s, "", modal, false);
	}

	public ErrorDialog(Window owner, String s)
	{
		this(owner, null, s, "", true, false);
	}

	public ErrorDialog(Window owner, Throwable t, String s, boolean modal)
	{
		this(owner, t, s, "", modal, false);
	}

	// reports on either Throwable or msg/stacktrace params
	public ErrorDialog(Window owner, Throwable t, String s, String providedStackTrace, boolean modal, boolean csrMode) {
		// Details come from t's cause chain when t is given, otherwise from providedStackTrace.
		// When modal is true, the dialog blocks at setVisible until it is closed.
		super(owner, "Error Occurred", modal);

		LeftBox panel = new LeftBox(BoxLayout.Y_AXIS);
		add(panel);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// if the error was caused by an exception, copy the exception message and stacktrace
		String simpleErrorMessage = "";
		if (t != null) {
			simpleErrorMessage = t.getMessage();

			StringBuilder fullst = new StringBuilder();
			Throwable throwable = t;
			// Walks the whole cause chain, writing each level's class, message and frames, so
			// wrapped causes appear in the details.
			while (throwable != null) {
				fullst.append(throwable.getClass().getName()).append(": ").append(throwable.getMessage()).append("\n");
				for (StackTraceElement ste : throwable.getStackTrace()) {
					fullst.append("\t").append(ste.toString()).append("\n");
				}
				throwable = throwable.getCause();
			}
			// fullStackTrace is final, so both branches must assign it exactly once.
			fullStackTrace = fullst.toString();
		} else {
			// otherwise rely on strings passed to this method
			fullStackTrace = providedStackTrace;
		}
		
		// The order is the caller's text, then any memory warning, then the exception message,
		// joined by blank lines. Empty parts are dropped.
		String rootMsg = combineText(s, getMemoryDetails());
		String displayedMessage = combineText(rootMsg, simpleErrorMessage);
		if (displayedMessage.isEmpty()) {
			displayedMessage = "There was no message associated with this error.";
		}
		LeftBox msgBox = new LeftBox(BoxLayout.Y_AXIS);
		msgBox.add(NarrowOptionMessage.get(displayedMessage));
		// Besides returning tip text, tipScreening may change the help key.
		String tips = tipScreening(t, simpleErrorMessage, s, providedStackTrace);
		if(!tips.isEmpty()) {
			msgBox.add(Box.createVerticalStrut(5));
			msgBox.add(new JLabel(tips));
		}
		panel.add(msgBox);

		//
		// Dialog buttons
		//
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		JButton okButton = new JButton();
		buttonPanel.add(okButton);
		okButton.setAction(new DisposeAction(this, "OK"));
		okButton.setMnemonic(KeyEvent.VK_O);
		getRootPane().setDefaultButton(okButton);
		
		TButton tsrButton;
		if(csrMode) {
			// The sent report carries the caller's text and memory details plus the full trace,
			// not the exception's short message.
			tsrButton = CustomerServiceFrame.getSendButton(this, combineText(rootMsg, fullStackTrace));
		} else {
			tsrButton = TechSupportFrame.getSendButton(this, combineText(rootMsg, fullStackTrace));
		}
		
		buttonPanel.add(tsrButton);
		

		//
		// insert full debug info into the expandable area of the dialog
		//
		if (!fullStackTrace.isEmpty()) {
			// create a sub-panel up in the info area to hold the stack trace
			//  (this sub-panel will be collapsable so we create it here and then add later)
			final LeftBox detailsBox = new LeftBox(BoxLayout.Y_AXIS);
			detailsBox.add(Box.createVerticalStrut(5));
			detailsBox.add(new JLabel("Details:"));
			detailsBox.add(Box.createVerticalStrut(5));
			JTextArea detailArea = new JTextArea(fullStackTrace, 8, 40);
			detailArea.setEditable(false);
			//todo: choose font that is more suited for displaying stack traces (fixed width)
			detailArea.setLineWrap(true);
			detailArea.setWrapStyleWord(true);
			JScrollPane scrollPane = new JScrollPane(detailArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			detailsBox.add(scrollPane);
			// (hide initially, will be made visible by a button)
			detailsBox.setVisible(false);

			// now create the button that will expand the detail area
			//	(will grey itself out once it is expanded)
			final JButton moreBtn = new JButton();
			moreBtn.setAction(new AbstractAction("More info") {
				public void actionPerformed(ActionEvent arg0) {
					detailsBox.setVisible(true);
					moreBtn.setEnabled(false);
					// Re-packs so the dialog grows to fit the details area that was just revealed.
					pack();
				}
			});
			moreBtn.setMnemonic(KeyEvent.VK_M);
			// now insert the button box into the primary panel
			buttonPanel.add(moreBtn);
			panel.add(detailsBox);
		}

		buttonPanel.add(getHelpButton());
		
		// center the buttons
		JPanel buttonRow = new JPanel();
		buttonRow.add(buttonPanel);
		panel.add(buttonRow);

		logger.error(s, t);
		pack();
		// A null owner centers the dialog on the screen.
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Shown last so the layout is complete first.
		setVisible(true);
	}

	/**
	 * Returns HTML tip text for known failures, or "" when none match. The first match wins: the
	 * USB I/O error, then the activation-service prefix, then the two exact PTE messages.
	 */
	private String tipScreening(Throwable t, String simpleErrorMessage,
			String s, String providedStackTrace) {
		//USB I/O errors get special handling
		if(t instanceof FTD2xxException) {
			// Exact message match. Other FTD2xx messages fall through to the checks below.
			if("An I/O error has occurred.".equals(simpleErrorMessage)) {	
				setHelpKey("usbd_io");
				return "<html><table cellspacing=0 cellpadding=0 width=600><td>" +
					   "<b>Possible causes:</b><ul><li>Sleep mode - You should disable sleep mode on your T.O.V.A. system. " +
					   "If you exit and restart the T.O.V.A., it should clear up this problem." +
					   "<li>USB hub - Do not plug your T.O.V.A. USB device into a USB hub. You should " +
					   "plug your T.O.V.A. USB device directly into a USB port on your system." +
					   "</ul>For more information, choose " +
					   "'Help' (or press 'F1')." +
					   "</td></table>";
			}
		}
		if (providedStackTrace.startsWith("Our attempts to connect to the TOVA 8 PTE Activation service failed.")) {
			setHelpKey("ServiceError");
			return "<html><table cellspacing=0 cellpadding=0 width=600><td>" +
					   "<b>Possible causes:</b><ul><li>The TOVA 8 PTE Activation service may not be running. You should restart the service and make sure that it is set to start automatically." +
					   "<li>Some other software (antivirus, firewall, etc.) may be blocking communication." +
					   "</ul>For more information on resolving this issue, choose " +
					   "'Help' (or press 'F1')." +
					   "</td></table>";
		} else if( s.equals("The T.O.V.A. service failed to prepare this system for the PTE.") || 
				   s.equals("The T.O.V.A. service failed to clean up PTE booting changes.") ) {
			setHelpKey("BootCD");
			return "<html><table cellspacing=0 cellpadding=0 width=600><td>" +
			   	   "<b>Possible cause:</b><br><br>" +
			   	   "The service may not have access to all the files or folders it needs to modify. You may want to consider using the T.O.V.A. CD (or flash drive) to boot the PTE.<br><br>" +
			   	   "Please contact T.O.V.A. technical support for help in resolving this issue and avoiding it in the future. " +
			   	   "For more information on using the T.O.V.A. boot media, choose 'Help' (or press 'F1').</td></table>";
		}
		return "";
	}

	private static boolean ignoreText(String txt) {
		// The text "null", which is how a null value reads once turned into a string, also counts
		// as empty.
		if (txt == null || txt.isEmpty() || txt.equals("null")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Examples: ("a", "b") gives "a\n\nb", (null, "b") gives "b", ("null", "") gives "".
	 */
	public static String combineText(String a, String b) {
		//this functions returns a combination of the two strings, noting if they're empty
		if (ignoreText(a)) {
			if (ignoreText(b)) {
				return "";
			} else {
				return b;
			}
		} else {
			if (ignoreText(b)) {
				return a;
			} else {
				return a + "\n\n" + b;
			}
		}
	}
	
	//This method gets the memory details, to be appended to the error message
	//We only append these details if there is a lack of available memory in the JVM
	//If not, they just add unnecessary noise to the dialog box
	private String getMemoryDetails() {
		//check JVM memory to make sure availablity isn't low
		Runtime runtime = Runtime.getRuntime();
		// Collecting garbage first makes freeMemory include reclaimable space. This can pause the
		// caller.
		runtime.gc();
		long maxMemory = runtime.maxMemory();
		long allocatedMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		// Free heap is the unused part of the allocated heap plus what may still be allocated up
		// to max. With max 1024 MB, total 900 MB and free 50 MB, this is 174 MB.
		long totalFreeMemory = freeMemory + (maxMemory - allocatedMemory);
		// Percent rounded to two decimals: 174/1024 = 0.16992, times 10000 rounds to 1699, which
		// gives 16.99.
		float percentFree = Math.round((float)totalFreeMemory / maxMemory * 10000) / (float)100;
		
		//if we have enough memory, leave it
		if(percentFree > 10) {
			// The warning is added only when 10% or less is free.
			return "";
		}
		
		String warning = new StringBuilder("Warning! You have only ").append(String.valueOf(percentFree))
				.append("% of your JVM memory remaining. This could be a factor in this error.").toString();
		
		//build details
		//append new relevant details as needed
		StringBuilder details = new StringBuilder(warning);
		details.append("\nFree memory: ").append(displaySize(totalFreeMemory)).append("/").append(displaySize(maxMemory));
		
		return details.toString();
	}
	
	/**
	 * Truncates to the largest whole 1024-based unit: 1536 gives "1 KB" and 1073741823 gives "1023
	 * MB". Zero and negative values are shown as bytes.
	 */
	public static String displaySize(long longSize) {
		String displaySize = "";
		
		//compute constants
        long ONE_KB = 1024;
        long ONE_MB = ONE_KB * ONE_KB;
        long ONE_GB = ONE_KB * ONE_MB;
        
        if(longSize / ONE_GB > 0)	//gigabytes
        {
        	displaySize = new StringBuilder(String.valueOf(longSize / ONE_GB)).append(" GB").toString();
        }
        else if(longSize / ONE_MB > 0)	//megabytes
        {
        	displaySize = new StringBuilder(String.valueOf(longSize / ONE_MB)).append(" MB").toString();
        }
        else if(longSize / ONE_KB > 0)	//kilobytes
        {
        	displaySize = new StringBuilder(String.valueOf(longSize / ONE_KB)).append(" KB").toString();
        }
        else	//bytes
        {
        	displaySize = new StringBuilder(String.valueOf(longSize)).append(" bytes").toString();
        }
        
        return displaySize;
	}
	
	//method to obtain the stack trace for an Exception in string form
	public static String getStackTraceString(Exception ex)
	{
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement ste : ex.getStackTrace()) {
			sb.append("\t").append(ste.toString()).append("\n");
		}
		return sb.toString();
	}
}
