/*
 * Builds and shows a dialog that reports a Throwable in two tabs: one with the optional
 * description, a low-heap warning and the message, and one with the class name, message and stack
 * frames. Each tab gets its own text area and button row. Retry runs USBDCommands.user through
 * USBD.run and appends the outcome to that tab's area. The support button hands specialDescription
 * and details to TechSupportFrame. The constructor shows the dialog and then logs the error.
 */
package com.beldevia.ui;

import com.beldevia.usbd.BootloaderCommand;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * Dialog that reports an exception. It offers to retry the device command
 * or to send the report to technical support, and has a tab with the
 * exception details.
 */
public class RetryException extends TDialog {

    private static final Logger        logger = Logger.getLogger(RetryException.class);
	/**
	 * The description plus any memory warning, without the exception message; this is what the
	 * support button sends.
	 */
	private final String specialDescription;
	private final String details;
	private JTextArea thisArea;

	/**
	 * Implements both command interfaces so that USBD.run accepts it, and delegates to
	 * USBDCommands.user.
	 */
	private class RunCommand implements USBDCommand, BootloaderCommand {
		public void run(USBD device) throws USBDException, IOException {
			USBDCommands.user.run(device);
		}
	}

	/**
	 * A USBDException goes to the three-argument ExceptionDialog with an empty description and
	 * true; any other throwable uses the one-argument form.
	 */
	public void handle(Throwable t) {
		if (t instanceof USBDException) {
			new ExceptionDialog(t, "", true);
		} else {
			new ExceptionDialog(t);
		}
	}

	public RetryException(Throwable t) {
		this(t, "");
	}

	public RetryException(Throwable t, String s) {
		this(t, s, false);
	}

    public RetryException(Throwable t, String description, boolean modal) {
		// The superclass receives the caller's description before the memory warning is appended.
		super(null,description,modal);
		setTitle("Exception Occurred");
		setSize(650, 375);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		String msg = t.getMessage();
		// Treats both a missing message and the literal text "null" as having no message.
		if (msg == null || msg.equals("null")) {
			msg = "There was no message associated with this error.";
		}

		Runtime runtime = Runtime.getRuntime();

		// Collects garbage before sampling, so reclaimable objects count as free memory.
		runtime.gc();
		long maxMemory    =  runtime.maxMemory();
		// Heap not yet claimed from the OS (max minus total) also counts as free. Example: max
		// 1000 MB, total 990 MB, free 40 MB gives 50 MB, which is 5.0%, so the warning is added.
		long totalFreeMemory = runtime.freeMemory() + (maxMemory - runtime.totalMemory());
		float percentFree  = (Math.round(totalFreeMemory / (float) maxMemory * 10000)) / 100f;

		if (percentFree < 10) {
			description += "\n\nWarning! You have only " + percentFree + "% of your JVM memory remaining. This could be a factor in this error.";
			description += "\nFree memory: " + displaySize(totalFreeMemory) + "/" + displaySize(maxMemory);
		}
		specialDescription = description;

		if (!description.equals("")) {
			msg = description + "\n\n" + msg;
		}

		Box messageBox = addTab("Exception Message:", msg);

		StringBuilder fullst = new StringBuilder();
		// Uses the raw message here, so a missing one prints as "null".
		fullst.append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\n");
		for(StackTraceElement ste : t.getStackTrace()) {
			fullst.append("\t").append(ste.toString()).append("\n");
		}
		details = fullst.toString();

		Box detailsBox = addTab("Exception Details:", details);

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Exception Message", messageBox);
		tabbedPane.addTab("Details", detailsBox);

		add(tabbedPane);
		setVisible(true);

		logger.error(description,t);
	}

	public static String displaySize(long size){

		long ONE_KB = 1024;
		long ONE_MB = ONE_KB * ONE_KB;
		long ONE_GB = ONE_KB * ONE_MB;

		String displaySize;

		// Integer division truncates, so 1,572,864 bytes shows as "1 MB" and 1023 shows as "1023
		// bytes".
		if (size / ONE_GB > 0L)
			displaySize = String.valueOf(size / ONE_GB) + " GB";
		else if (size / ONE_MB > 0L)
			displaySize = String.valueOf(size / ONE_MB) + " MB";
		else if (size / ONE_KB > 0L)
			displaySize = String.valueOf(size / ONE_KB) + " KB";
		else
			displaySize = String.valueOf(size) + " bytes";

		return displaySize;
	}


	private Box addTab(String shortmsg, String longmsg) {
		Box box = Box.createVerticalBox();

		box.add(Box.createRigidArea(new Dimension(0, 20)));

		JLabel label = new JLabel(shortmsg);
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		box.add(label);

		box.add(Box.createRigidArea(new Dimension(0, 20)));

		thisArea = new JTextArea(longmsg);
		// The final copy binds each tab's Retry button to its own area, because thisArea is
		// overwritten by the next call.
		final JTextArea area = thisArea;
		thisArea.setEditable(false);
		box.add(new JScrollPane(thisArea,
								JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
								JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));

		box.add(Box.createRigidArea(new Dimension(0, 20)));

		JButton button;

		Box buttonPanel = Box.createHorizontalBox();

		buttonPanel.add(button = new JButton(new AbstractAction("Refresh"){
			public void actionPerformed(ActionEvent e) {
				try {
					// Any exception from the retry is reported only as a failure line; its details
					// are not shown or logged.
					USBD.run(new RunCommand());
					area.append("\n\nRetry: Succeeded!");
				} catch (Exception e1) {
					area.append("\n\nRetry: Command failed.");
				}
			}
		})); button.setMnemonic(KeyEvent.VK_R);

		JButton firmwareButton = new JButton();

		firmwareButton.setAction(new AbstractAction("Update Firmware"){
			public void actionPerformed(ActionEvent e) {
			}
		}); buttonPanel.add(firmwareButton);firmwareButton.setMnemonic(KeyEvent.VK_F);

		buttonPanel.add(button = new JButton(new AbstractAction("Send to Technical Support"){
			public void actionPerformed(ActionEvent e) {
				new TechSupportFrame(specialDescription,details);
			}
		})); button.setMnemonic(KeyEvent.VK_S);

		buttonPanel.add(button = new JButton(new DisposeAction(this, "Cancel")));
                button.setMnemonic(KeyEvent.VK_C);
		// This runs once per tab, so the Cancel button of the last tab built stays the Enter-key
		// default.
		getRootPane().setDefaultButton(button);

		box.add(buttonPanel);

		box.add(Box.createRigidArea(new Dimension(0, 10)));

		return box;
	}


	/**
	 * Returns only the indented frames, without the class-and-message header that details has.
	 */
	public static String getStackTraceString(Exception ex){
		StringBuilder sb = new StringBuilder();
		for(StackTraceElement ste : ex.getStackTrace()){
			sb.append("\t").append(ste.toString()).append("\n");
		}
		return sb.toString();
	}

}
