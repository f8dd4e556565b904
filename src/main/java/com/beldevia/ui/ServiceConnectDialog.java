package com.beldevia.ui;

import com.beldevia.util.ServiceMonitor;

import java.awt.BorderLayout;
import java.awt.Dialog;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * Modal status dialog that sends one command to the PTE service from inside its constructor. The
 * constructor returns only after a reply, a give-up or Cancel hides the dialog. Callers then read
 * succeeded() and getResponse().
 */
public class ServiceConnectDialog extends TDialog {
	private boolean commandSucceeded = false;
	private int attemptsRemaining;
	/**
	 * Milliseconds between retries.
	 */
	private static final int delay = 10000;
	
	private String response = "";
	private Timer retryAfterDelay = null;
	private volatile boolean cancelled = false;
	
	private final JTextArea status;
	
	/**
	 * Send a command to the PTE service and get the result.  Display a status
	 * dialog while we're working.
	 * 
	 * @param parent the parent window
	 * @param command the command for the service
	 * @param description Status message to display while we send the command
	 * @param retryAttempts how many times to retry if the service can't be reached
	 */
	
	public ServiceConnectDialog(final Window parent, final String command, String description, final int retryAttempts, boolean isModal){
		
		super(parent, "Service Connect", Dialog.ModalityType.APPLICATION_MODAL);
		setLayout(new BorderLayout(0, 5));

		attemptsRemaining = retryAttempts;
 
		status = new JTextArea(description, 5, 50);
		status.setLineWrap(true);
		status.setWrapStyleWord(true);
		status.setEditable(false);
	    JLabel label = new JLabel();
	    status.setBackground(label.getBackground());
	    status.setFont(label.getFont());

	    final JScrollPane sp = new JScrollPane(status);
	    
	    sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
	    Border paneEdge = BorderFactory.createEmptyBorder(10,10,10,10);
	    sp.setBorder(paneEdge);
		add(sp,BorderLayout.NORTH);
		
		// Range runs from -1 to retryAttempts and starts at -1. After each failed try the value
		// becomes retryAttempts - attemptsRemaining - 1. With 3 retries, the first failure leaves
		// attemptsRemaining at 2, the value at 0, and the text says "3 more times".
		final JProgressBar pb = new JProgressBar(-1, attemptsRemaining);
	    pb.setValue(-1);
		add(pb);
		
		JPanel p = new JPanel();
		JButton close = new JButton(new AbstractAction("Cancel"){
			public void actionPerformed(ActionEvent e) {
				cancelled = true;
				if (retryAfterDelay != null){
					retryAfterDelay.stop();
				}
				setVisible(false);
			}
		});
		close.setMnemonic(KeyEvent.VK_C);
		getRootPane().setDefaultButton(close);
		p.add(close);
		p.add(getHelpButton());
		add(p,BorderLayout.SOUTH);

		// The Swing timer fires on the event thread, which starts a worker thread for sendCommand
		// so the dialog and Cancel keep responding.
		Timer t = new Timer(500, new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				if (cancelled)
					return;
				new Thread("service-connect") {
					public void run() {
						sendCommand();
					}
				}.start();
			}
			/**
			 * Send the command, and schedule a retry if the service can't be reached yet.
			 */
			protected void sendCommand(){
				String reply = ServiceMonitor.sendCommand(command);
				if (cancelled)
					return;
				response = reply;
				
				//I/O connect exception when PTE service starting up and some success response strings

				if (response.contains("Couldn't get I/O for the connection")){
					commandSucceeded = false;
					//Schedule command to go after a time
					if (attemptsRemaining-- > 0){
						retryAfterDelay = new Timer(ServiceConnectDialog.delay, this);
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								pb.setValue(retryAttempts - attemptsRemaining - 1);
								pb.repaint();
								setStatusText("Please wait while the T.O.V.A. starts up. The T.O.V.A. is waiting for the PTE Activation service to start and will retry " 
										+ (attemptsRemaining + 1) + " more times.");
							}
						});
						// Each retry is a fresh single-shot timer. The field holds the latest one
						// so Cancel can stop it.
						retryAfterDelay.setRepeats(false);
						retryAfterDelay.start();
					}else{
						commandSucceeded = false;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setVisible(false);
							}
						});
					}
				}else{
				    // Success means the service answered with one of these four words, ignoring
				    // case. "FALSE" counts as a valid answer, and callers inspect getResponse for
				    // its meaning.
				    commandSucceeded = response.compareToIgnoreCase("DONE") == 0 || 
					response.compareToIgnoreCase("PERMANENTLY") == 0 ||
					response.compareToIgnoreCase("TRUE") == 0 ||
					response.compareToIgnoreCase("FALSE") == 0;	
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setVisible(false);
					    }
				     });
				}
			}
		});
		t.setRepeats(false);
		retryAfterDelay = t;
		pack();
		setLocationRelativeTo(null);
		
		// The window close button does nothing; the dialog is left through Cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		//Send the command shortly. If it doesn't work retry.  
		t.start();
		// Blocks here because the dialog is modal. The timer was started first so the command is
		// sent while the dialog is up.
		setVisible(true);
	}
	
	
	private void setStatusText(String line) {
		status.setText(line);
	}

	public String getResponse() {
		return response;
	}
	
	public static boolean send(Window parent, String tell, String status, String errorMessage) {
		// No retries: a single attempt.
		return ServiceConnectDialog.send(parent, tell, status, errorMessage, 0);
	}

	/**
	 * Sends a command to the service if enabled, bringing up a dialog to let the user know
	 * there may be a delay. If the service isn't enabled then shows an error and returns false.
	 * If the service can't be reached, retries up to retryAttempts times.
	 * @param parent Window where the dialog should show up
	 * @param tell String command for service
	 * @param status Status message for user
	 * @param errorMessage user friendly error message
	 * @param retryAttempts number of retries
	 * 
	 * @return success
	 */
	public static boolean send(Window parent, String tell, String status, String errorMessage, int retryAttempts) {

		if ( !ServiceMonitor.isEnabled()){
			new ErrorDialog("The operation cannot be performed because the service is disabled in your T.O.V.A. preferences.");
			return false; 
		}
		ServiceConnectDialog scd = new ServiceConnectDialog(parent, tell, status, retryAttempts, true);
		scd.dispose();
		// Also false after Cancel. The error then shows whatever response was last received, "" if
		// none.
		if(!scd.commandSucceeded) {
				new ErrorDialog(errorMessage, scd.response);
		}
		return scd.commandSucceeded;
	}

	public boolean succeeded() {
		return commandSucceeded;
	}
}
