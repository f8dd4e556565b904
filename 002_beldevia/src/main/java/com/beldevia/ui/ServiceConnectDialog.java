/*
 * Shows a status dialog while a worker thread sends one command through ServiceConnect. Each time
 * the reply starts with "I/O ERROR", it retries after a ten-second Swing timer. It hides itself
 * when a reply arrives, when retries run out, or when the user cancels. The constructor does all
 * of this work: for a modal dialog, its final setVisible call blocks until one of those paths
 * hides the window. send() builds a modal instance, disposes it once the constructor returns, and
 * reports commandSucceeded, opening an ErrorDialog with the last response on failure. Only replies
 * of DONE, TRUE or FALSE, in any case, count as success.
 */
package com.beldevia.ui;

import com.beldevia.util.ServiceConnect;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

/** 
 * A single-use dialog that sends a command to the PTE service. If the command fails,
 * it will be retried. When the service connect command returns, or if it ultimately
 * fails, this dialog will be closed and its send() method will return quickly.
 */
@SuppressWarnings("serial")
public class ServiceConnectDialog extends TDialog {

	private boolean commandSucceeded = false;
	/**
	 * Counts down once per failed reply. With retryAttempts 3 the command is sent at most four
	 * times; the fourth failure finds it at 0 and closes the dialog.
	 */
	private int attemptsRemaining;
	private static final int delay = 10000; // 10 sec
	private String response = "";
	private Timer retryAfterDelay = null;
	/**
	 * Volatile because Cancel sets it on the event thread while worker threads and the timer read
	 * it.
	 */
	private volatile boolean cancelled = false;
	private final JTextArea status;

	public ServiceConnectDialog(Window parent, final String command, String description, final int retryAttempts, boolean isModal) {
		super(parent, "Service Connect", isModal);
		setLayout(new BorderLayout(0, 5));

		attemptsRemaining = retryAttempts;

		status = new JTextArea(description, 5, 50);
		status.setLineWrap(true);
		status.setWrapStyleWord(true);
		status.setEditable(false);
		JLabel label = new JLabel();
		status.setBackground(label.getBackground());
		status.setFont(label.getFont());
		JScrollPane sp = new JScrollPane(status);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		Border paneEdge = BorderFactory.createEmptyBorder(10,10,10,10);
		sp.setBorder(paneEdge);
		add(sp, BorderLayout.NORTH);
		
		// The bar runs from -1 to retryAttempts and starts empty. Each retry sets it to
		// retryAttempts - attemptsRemaining - 1, so with 3 attempts it shows 0, then 1, then 2.
		final JProgressBar pb = new JProgressBar(-1, retryAttempts);
		pb.setValue(-1);
		add(pb);
		
		JPanel p = new JPanel();
		JButton close = new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				// Stopping the timer drops a pending retry. The flag also makes a send already in
				// flight return without touching the dialog once its reply arrives.
				cancelled = true;
				if (retryAfterDelay != null) 
					retryAfterDelay.stop();
				ServiceConnectDialog dlg = ServiceConnectDialog.this;
				dlg.setVisible(false);
			}
		});
		close.setMnemonic(KeyEvent.VK_C);
		// Cancel is also the default button, so Enter cancels. With DO_NOTHING_ON_CLOSE below, the
		// title-bar close does nothing and Cancel is the only way out.
		getRootPane().setDefaultButton(close);
		p.add(close);
		p.add(getHelpButton());
		add(p, BorderLayout.SOUTH);

		// send command in a background thread
		new Thread("service-connect") {
			@Override
			public void run() {
				sendCommand();	
			}
			
			protected void sendCommand() {
				// Blocks this worker thread until the service replies. The cancelled check
				// afterwards returns before the reply is stored if the user gave up meanwhile.
				String response = ServiceConnect.sendCommand(command);
				if (cancelled)
					return;
				setResponse(response);
				if (response.startsWith("I/O ERROR")) {
					commandSucceeded = false;
					// Post-decrement: the test uses the old count, so 0 remaining means no retry
					// and the counter drops to -1.
					if (attemptsRemaining-- > 0 ) {
						// Swing timers fire on the event dispatch thread, so each retry starts a
						// new worker thread for sendCommand.
						retryAfterDelay = new Timer(delay, new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								if (cancelled)
									return;
								new Thread(new Runnable() {
									public void run() {
										sendCommand();
									}
								}, "service-connect").start();
							}
						});
						
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								pb.setValue(retryAttempts-attemptsRemaining - 1);
								pb.repaint();
								// The + 1 undoes the decrement above, so the count shown includes
								// the send just scheduled: with 3 attempts the first failure
								// reports 3.
								setStatus("Please wait while the T.O.V.A. starts up. " +
									"The T.O.V.A. is waiting for the PTE Activation service " +
									"to start and will retry " + (attemptsRemaining + 1) + " more times.");
							}
							});
					
						// One-shot: a further retry is scheduled only if that next send also
						// fails.
						retryAfterDelay.setRepeats(false);
						retryAfterDelay.start();
					} else {
							commandSucceeded = false;
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									ServiceConnectDialog dlg = ServiceConnectDialog.this;
									dlg.setVisible(false);
								}
							});
					}
				} else {
					// don't know if it's really good yet, but we should stop
					commandSucceeded = response.compareToIgnoreCase("DONE") == 0
						|| response.compareToIgnoreCase("FALSE") == 0
						|| response.compareToIgnoreCase("TRUE") == 0;
					// close the dialog on the Swing thread
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ServiceConnectDialog dlg = ServiceConnectDialog.this;
							dlg.setVisible(false);
						}
					});
				}
			}
		}.start();

		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// If the worker has already recorded success, the dialog is never shown. Otherwise a modal
		// dialog blocks here until a hide path runs.
		setVisible(!commandSucceeded);
	}
	
	private void setStatus(String line) {
		status.setText(line);
	}

	private void setResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
	
	public static boolean send(Window parent, String command, String description, String failureMsg) {
		return send(parent, command, description, failureMsg, 0);
	}
	
	public static boolean send(Window parent, String command, String description, String failureMsg, int retryAttempts) {
		ServiceConnectDialog scd = new ServiceConnectDialog(parent, command, description, retryAttempts, true);
		// The modal constructor has returned, so the command has succeeded, failed for good, or
		// been cancelled. A cancel before any reply leaves commandSucceeded false and so also
		// opens the ErrorDialog.
		scd.dispose();
		if (!scd.commandSucceeded) { new ErrorDialog(failureMsg, scd.response); }
		return scd.commandSucceeded;
	}
	
	/**
	 * For a non-modal instance this can be read before the worker finishes, and stays false until
	 * a DONE, TRUE or FALSE reply.
	 */
	public boolean succeeded() {
		return commandSucceeded;
	}
}
