package com.beldevia.ui;

import com.beldevia.usbd.OrderingManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Provides a user-friendly window that can contact our credit server
 * to gather their response with credits purchased.
 */
@SuppressWarnings("serial")
public class OnlineOrderingWindow extends TDialog {
	private static final Logger logger = Logger.getLogger(OnlineOrderingWindow.class);
	
	private final WindowAdapter	closeListener;
	private boolean				goingOffline;
	private final JLabel		status = new JLabel("Connecting to T.O.V.A. credit server...");
	
	/**
	 * @param parent the main System Status window, to listen for window close
	 * 			   events
	 * @param om   the ordering manager this ordering is associated with
	 */
	public OnlineOrderingWindow(final JFrame parent, final OrderingManager om) {
		super(parent, "Online Ordering", true);
		
		add(status, BorderLayout.CENTER);
		
		// the window close button does nothing; the buttons below cancel the order
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		final SwingWorker<List<String>, String> worker =
				om.createSyncingWorker(new OnlineOrderingUI() {
			public void reportFirewallErrors(Exception e) {
				// The cause is examined when there is one; otherwise the exception itself is used.
				Throwable t = e.getCause();
				if (t == null)
					t = e;
				// Unknown-host and socket errors mean no connection, so they are only logged.
				// Other failures also get an error dialog. Either way the order then moves
				// offline.
				if ((t instanceof UnknownHostException) || (t instanceof SocketException))
					logger.error("Could not communicate with the T.O.V.A. credit server.", t);
				else
					new ErrorDialog(t, "Could not communicate with the T.O.V.A. credit server.");
				// The flag must be set before orderCanceled, which opens the offline window
				// instead of closing the parent.
				goingOffline = true;
				orderCanceled();
			}
			public void updateResponseStatus(String message) {
				status.setText(message);
			}
			public void orderCanceled() {
				if (goingOffline) {
					dispose();
					new OfflineOrderingWindow(parent, om);
				} else
					parent.dispose();
			}
		});
		
		// Closing the main window cancels the worker.
		closeListener = new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				worker.cancel(true);
			}
		};
		parent.addWindowListener(closeListener);
		
		JPanel	p;
		add(p = new JPanel(), BorderLayout.SOUTH);
		p.add(new JButton(new AbstractAction("Order offline") {
			public void actionPerformed(ActionEvent e) {
				// The flag is set before cancelling so that orderCanceled, when it runs, opens the
				// offline window.
				goingOffline = true;
				worker.cancel(true);
			}
		}));
		p.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				worker.cancel(true);
			}
		}));
		
		worker.execute();
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
