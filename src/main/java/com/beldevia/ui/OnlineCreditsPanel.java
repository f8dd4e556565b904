/*
 * Orders credits from the credit server. The constructor builds a query from the serial, order
 * number and device codes. A SwingWorker then reads the HTTPS response line by line off the event
 * thread while the panel shows status text. When the worker finishes, each line becomes an
 * OrderingProtocolMessage handed to the parent. A failure switches the parent to offline ordering,
 * and a cancel either goes offline or disposes the parent, depending on goingOffline. While the
 * request runs, the window's close action cancels the worker instead of closing, and done()
 * restores the previous close behaviour.
 */
package com.beldevia.ui;

import com.beldevia.usbd.OrderingProtocolMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * UI to allow ordering credits when online
 */
public class OnlineCreditsPanel extends JPanel {
	private static final Logger logger = Logger.getLogger(OnlineCreditsPanel.class);

	private final WindowAdapter closeListener;
	/**
	 * Set by "Order offline" before it cancels the worker, so done() can tell this from a plain
	 * cancel or a window close.
	 */
	private boolean goingOffline;

	public OnlineCreditsPanel(final CreditsFrame parent) {
		super(new BorderLayout());

		String serial = parent.getSerial();
		JLabel status = new JLabel("Connecting to T.O.V.A. credit server...");
		add(status, BorderLayout.CENTER);

		StringBuffer buf = new StringBuffer(
		"//www.vendor.example/scripts/order-credits?serial=").append(serial).append("&offset=").append(parent.getServerOffset());

		for (OrderingProtocolMessage code: parent.getDeviceMessages()) {
			buf.append("&code=").append(code.toString());
		}

		final String query = buf.toString(); // For inner class

		logger.info("Trying query '" + query + "'");

		// Closing is suppressed while the request runs: closeListener cancels the worker instead,
		// and done() restores the saved operation.
		final int oldCloseOperation = parent.getDefaultCloseOperation();
		parent.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		final SwingWorker<List<String>, String> worker = new SwingWorker<List<String>, String>() {
			@Override
			protected List<String> doInBackground() throws Exception {
				List<String> responses = new ArrayList<String>();

				BufferedReader response = new BufferedReader(new InputStreamReader(getInputStream(HTTPS + query)));

				publish("Getting response...");

				try { // Separate try block so the reader is always closed
					String line;
					while ((line = response.readLine()) != null) {
						responses.add(line);
					}
				} finally {
					response.close();
				}
				publish("Processing responses...");

				return responses;
			}

			@Override
			protected void process(List<String> chunks) {
				if (!chunks.isEmpty()) {
					status.setText(chunks.get(chunks.size() - 1));
				}
			}

			@Override
			protected void done() {
				parent.setDefaultCloseOperation(oldCloseOperation);
				// closeListener is assigned in the constructor before execute(), so it is set by
				// the time done() runs.
				parent.removeWindowListener(closeListener);
				// After a cancel, get() would throw, so the result is never read.
				if (isCancelled()) {
					if (goingOffline){
						parent.tryOffline();
					} else {
						parent.dispose();
					}
					return;
				}
				List<OrderingProtocolMessage> responses = new ArrayList<OrderingProtocolMessage>();
				try {
					// get() wraps a background failure in an ExecutionException, which is
					// unwrapped to its cause below. A response line that fails to parse also lands
					// in this handler.
					for (String response: get()) {
						responses.add(new OrderingProtocolMessage(response));
					}
				} catch (Exception e) {
					Throwable t = e.getCause();
					if (t == null)
						t = e;
					if (t instanceof UnknownHostException || t instanceof SocketException) {
						// occurs when user is switched off network
						logger.error("Could not communicate with the T.O.V.A. credit server.", t);
					} else {
						// Other failures, including the HTTP error exception built by
						// getInputStream, are shown to the user.
						new ErrorDialog(t, "Could not communicate with the T.O.V.A. credit server.");	
					}
					// Every failure falls back to offline ordering.
					parent.tryOffline();
					return;
				}
				// The parent is told all messages were sent before it handles the server's
				// replies.
				parent.setAllMessagesSent();
				parent.handleServerMessages(responses);
			}
		};
		closeListener = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				worker.cancel(true);
			}
		};
		parent.addWindowListener(closeListener);

		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Order offline") {
			public void actionPerformed(ActionEvent e) {
				goingOffline = true;				
				worker.cancel(true);
			}
		}));
		buttons.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				worker.cancel(true);
			}
		}));
		add(buttons, BorderLayout.SOUTH);

		worker.execute();
	}

	private static final String HTTPS = "HTTPS:";

	/**
	 * Get a stream for reading server response.
	 * 
	 * The query string should be provided with the protocol at the beginning.
	 */
	private static InputStream getInputStream(String query) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(query).openConnection();

		int code = conn.getResponseCode();
		// A status of 400 or above becomes a RuntimeException that carries the response body when
		// it can be read. getInputStream usually throws IOException for such codes, so the error
		// stream is tried next. If that stream is null or unreadable, the original IOException
		// becomes the cause.
		if (code >= 400) {

			String msg = "Credit server error response code " + code;
			RuntimeException exc;

			try {
				exc = new RuntimeException(msg + '\n' + readAll(conn.getInputStream()));
			} catch (IOException e) {
				try {
					InputStream err = conn.getErrorStream();
					exc = (err == null) ? new RuntimeException(msg, e)
							: new RuntimeException(msg + '\n' + readAll(err));
				} catch (IOException e1) {
					exc = new RuntimeException(msg, e);
				}
			}
			throw exc;
		}
		return conn.getInputStream();
	}


	/**
	 * Reads the stream to its end in 4096-char chunks using the platform default charset, and
	 * closes it even when reading fails.
	 */
	private static String readAll(InputStream in) throws IOException {
		Reader reader = new InputStreamReader(in);
		StringBuilder all = new StringBuilder();

		char[] chunk = new char[4096];
		int count;
		try {
			while ((count = reader.read(chunk)) != -1) {
				all.append(chunk, 0, count);
			}
		} finally {
			reader.close();
		}
		return all.toString();
	}
}
