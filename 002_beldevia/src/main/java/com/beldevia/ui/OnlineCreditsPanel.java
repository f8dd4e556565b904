/*
 * Builds an order-credits request from the frame's serial, server offset and device messages,
 * fetches it on a SwingWorker, and hands the server's reply lines back to the CreditsFrame or
 * falls back to offline ordering. While the request runs, the frame's close operation is set to do
 * nothing. A window listener then cancels the worker instead, as the Cancel button does, and the
 * Order offline button sets goingOffline before cancelling. done() restores the close operation
 * and removes the listener before acting on the outcome, so the frame is left as it was however
 * the request ends.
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/** A panel that talks to the T.O.V.A. server, and replaces itself with
 * the results.
 *
 */
public class OnlineCreditsPanel extends JPanel {

  private static final Logger logger = Logger.getLogger(OnlineCreditsPanel.class);

  /**
   * Cancels the worker when the user tries to close the frame; done() removes it, so it lives for
   * one request only.
   */
  private final WindowAdapter closeListener;

  /** True iff the user order offline.
   */
  private boolean goingOffline;

  /** Initialize the OnlineCreditsPanel with the given parent.
   * The panel will request the new message from the server and
   * do handleServerMessages with the parent when done.
   * @param parent the parent frame for this panel
   */
  public OnlineCreditsPanel(final CreditsFrame parent) {
    super(new BorderLayout());
    final JLabel status = new JLabel("Connecting to T.O.V.A. credit server...");
    add(status,BorderLayout.CENTER);
    // The second slash is appended next, and the HTTPS prefix is joined in front in doInBackground
    // to form the full URL; each device message adds its own code parameter, so two messages give
    // two code entries.
    final StringBuffer buf = new StringBuffer("/");
    buf.append("/www.credit-server.example/scripts/order-credits?serial=");
    buf.append(parent.getSerial());
    buf.append("&offset=");
    buf.append(parent.getServerOffset());
    for(final OrderingProtocolMessage m : parent.getDeviceMessages()) {
      buf.append("&code=");
      buf.append(m.toString());
    }
    final String query = buf.toString();
    logger.info("Trying query '"+query+"'");
    // Saved so done() can restore it; until then closing the frame only cancels the worker through
    // closeListener.
    final int oldCloseOperation = parent.getDefaultCloseOperation();
    parent.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    /** The SwingWorker that communicates with the online T.O.V.A. credit server.
     */
    final SwingWorker<List<String>,String> worker =
      new SwingWorker<List<String>,String>() {
        @Override protected List<String> doInBackground() throws Exception {
          final List<String> responses = new ArrayList<String>();
          // getInputStream throws for a status of 400 or more, so an error reply reaches done() as
          // an exception from get() rather than as response lines.
          final BufferedReader response = new BufferedReader
            (new InputStreamReader
             (getInputStream(HTTPS+query)));
          publish(new String[] {"Getting response..."});
          try {
            String line;
            while((line = response.readLine()) != null)
              responses.add(line);
          } finally {
            response.close();
          }
          publish(new String[] {"Processing responses..."});
          return(responses);
        }

        @Override protected void process(final List<String> review) {
          // process may receive several published messages batched together on the event thread,
          // and only the newest is worth showing.
          if(!review.isEmpty())
            status.setText(review.get(review.size()-1));
        }

        @Override protected void done() {
          parent.setDefaultCloseOperation(oldCloseOperation);
          parent.removeWindowListener(closeListener);
          // A cancel from either button or the close listener lands here; get() would throw
          // CancellationException, so the result is never read.
          if(isCancelled()) {
            if (goingOffline) {
              parent.tryOffline();
            } else {
              parent.dispose();
            }
            return;
          }
          final List<String> responses;
          try {
            responses = get();
          } catch (final Exception e) {
            // get() wraps a failure from doInBackground in an ExecutionException, so its cause is
            // inspected; a host lookup or socket failure is only logged, other errors are shown,
            // and both fall back to offline ordering.
            Throwable t = e.getCause();
            if (t == null) { t = e; }
            if(t instanceof UnknownHostException || t instanceof SocketException) {
              logger.error("Could not communicate with the T.O.V.A. credit server.",t);
            }
            else {
              new ErrorDialog
                (t, "Could not communicate with the T.O.V.A. credit server.");
            }
            parent.tryOffline();
            return;
          }
          // Marks the device messages as delivered before the reply lines are processed.
          parent.setAllMessagesSent();
          parent.handleServerMessages(responses);
        }
      };
    closeListener = new WindowAdapter() {
        @Override public void windowClosing(final WindowEvent e) { worker.cancel(true); }
      };
    parent.addWindowListener(closeListener);
    final JPanel buttons = new JPanel();
    buttons.add
      (new JButton
       (new AbstractAction("Order offline") {
           public void actionPerformed(final ActionEvent e) {
           goingOffline = true;
             worker.cancel(true);
         }
       }));
    buttons.add
        (new JButton
         (new AbstractAction("Cancel") {
           public void actionPerformed(final ActionEvent e) { worker.cancel(true); }
         }));
    add(buttons,BorderLayout.SOUTH);
    worker.execute();
  }

  private static final String HTTPS = "HTTPS:";

  private static InputStream getInputStream(final String query) throws IOException {
    final HttpURLConnection conn = (HttpURLConnection)new URL(query).openConnection();
    final int code = conn.getResponseCode();
    if(code >= 400) {
      final String msg = "Credit server error response code "+code;
      RuntimeException exc; {
        // For an error status getInputStream normally throws IOException, so the error stream is
        // tried next; if that is null or unreadable, the message keeps only the status code with
        // the first IOException as cause.
        try {
          exc = new RuntimeException(msg+'\n'+readAll(conn.getInputStream()));
        } catch (final IOException e) {
          try {
            final InputStream err = conn.getErrorStream();
            exc = (err == null) ? new RuntimeException(msg, e)
              : new RuntimeException(msg+'\n'+readAll(err));
          }
          catch (final IOException x) { exc = new RuntimeException(msg, e); }
        }
      }
      throw exc;
    }
    return conn.getInputStream();
  }

  /**
   * Reads until end of stream with the platform default charset. The reader is always closed.
   */
  private static String readAll(final InputStream in) throws IOException {
    final Reader r = new InputStreamReader(in);
    final StringBuilder all = new StringBuilder();
    final char[] buf = new char[4096];
    int n;
    try {
      while ((n=r.read(buf)) != -1)
        all.append(buf,0,n);
    } finally {
      r.close();
    }
    return(all.toString());
  }
}
