package com.beldevia.usbd;

import com.beldevia.ui.CreditsFrame;
import com.beldevia.ui.OnlineOrderingUI;
import com.beldevia.util.CreditOrderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class OrderingManager implements CreditListener {

    private final static Logger logger = Logger.getLogger(CreditsFrame.class);
    private final CreditOrderer co;

    private int creditsAvailable;
    private String serial;
    private int hint;
    private int serverOffset;
    private int sent;
    private USBDCommand currentQuery;
    private List<OrderingProtocolMessage> deviceMessages;

    public OrderingManager(CreditOrderer co) {
        this.co = co;
        
        USBDCommands.addCreditListener(this);
        
        getDeviceInfo();
    }

    @Override
    public void credits(int credits) {
        creditsAvailable = credits;
        co.updateCreditCount(creditsAvailable);
    }

    @Override
    public void spend(int credits) {
        credits(creditsAvailable - credits);
    }
    
    public void purchaseCredits(final int count) {
        queue(new USBDCommand() {
            @Override
            public void run(USBD d) throws USBDException, IOException {
                if (!verifySerial(d))
                    return;

                try {
                    USBDCommands.normalOrder(count).run(d);
                    deviceMessages = USBDCommands.getMessages(hint).run(d);
                } catch (USBDErrorException e) {
                    logger.error("normalOrder failed, syncing.", e);
                    --hint;
                    deviceMessages = USBDCommands.getMessages(hint).run(d);
                }
                
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        co.launchSyncingUI();
                    }
                });
            }
        });
    }
    
    public void retry() {
        queue(currentQuery);
    }
    
    private void queue(USBDCommand command) {
        currentQuery = command;
        USBD.queue(new USBD.ExceptionHandler() {
           @Override
           public void lostConnection(Exception e) {
               co.lostConnection(e);
           }
        }, currentQuery);
    }
    
    /**
     * Queues reading the serial number, credit count, keyspace offsets and
     * pending messages from the device, then tells the orderer whether an
     * order is still incomplete.
     */
    public void getDeviceInfo() {
        queue(new USBDCommand() {
            @Override
            public void run(USBD d) throws USBDException, IOException {
                serial = USBDCommands.serial.run(d);
                creditsAvailable = USBDCommands.credit.run(d);
                hint = USBDCommands.getKeyspaceOffsetHint.run(d);
                deviceMessages = USBDCommands.getMessages(hint).run(d);
                serverOffset = USBDCommands.getKeyspaceOffsets.run(d).server;

                boolean incompleteOrder = false;
                for (OrderingProtocolMessage code : deviceMessages) {
                    if (!code.isAck()) {
                        incompleteOrder = true;
                        break;
                    }
                }
                
                co.deviceInfoReady(incompleteOrder);
            }
        });
    }

    public String getSerial() {
        return serial;
    }
    
    /**
     * <strong>Call this method only after the data has been obtained via a
     * call to getDeviceInfo().</strong>
     * @return List with the most recent device messages read from the device.
     */
    public List<OrderingProtocolMessage> getDeviceMessages() {
        return deviceMessages;
    }

    /**
     * <strong>Call this method only after the data has been obtained via a
     * call to getDeviceInfo().</strong>
     * @return The current server offset.
     */
    public int getServerOffset() {
        return serverOffset;
    }

    /**
     * Marks all current device messages as sent, so the keyspace offset
     * hint is advanced past them once the server responses are accepted.
     */
    public void setAllMessagesSent() {
        sent = deviceMessages.size();
    }

    /**
     * Resets the count of messages sent to the server.
     */
    public void resetSent() {
        sent = 0;
    }

    /**
     * Call this after you have retrieved messages from the credit server.
     * These messages will be injected into the device, the device credit
     * count will be logged and the results will be shown. If more messages
     * remain on the device the syncing UI is launched again.
     * <p>
     * If the device rejects a message it is reported to the co instance
     * provided to the constructor and processing stops.
     * @param responses The responses to inject into the device.
     */
    public void handleServerMessages(final List<OrderingProtocolMessage> responses) {
        queue(new USBDCommand() {
            @Override
            public void run(USBD d) throws USBDException, IOException {
                if (!verifySerial(d))
                    return;

                logger.debug("Accepting message from the credit server...");
                for (OrderingProtocolMessage response : responses) {
                    try {
                        USBDCommands.acceptMessage(response).run(d);
                    } catch (USBDErrorException e) {
                        co.badResponse(response.toString(), e);
                        return;
                    } catch (RuntimeException e) {
                        co.badResponse(response.toString(), e);
                        return;
                    }
                }

                int oldCount = creditsAvailable;
                int newCount = USBDCommands.credit.run(d);
                logger.warn("Credit count for " + serial + " was " + oldCount + ", now " + newCount);

                USBDCommands.setKeyspaceOffsetHint(hint + sent).run(d);
                hint = USBDCommands.getKeyspaceOffsetHint.run(d);
                deviceMessages = USBDCommands.getMessages(hint).run(d);

                boolean finishedSyncing = deviceMessages.isEmpty();
                co.showResults(oldCount, newCount, finishedSyncing);
                
                if (!finishedSyncing) {
                    serverOffset = USBDCommands.getKeyspaceOffsets.run(d).server;
                    
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            co.launchSyncingUI();
                        }
                    });
                }
            }
        });
    }

    private boolean verifySerial(USBD d)
            throws USBDException, IOException {
        
        if (serial.equals(USBDCommands.serial.run(d)))
            return true;

        co.switchedDevices();
        return false;
    }
    
    /**
     * Deregisters this instance as a credit listener.
     */
    public void dispose() {
        USBDCommands.removeCreditListener(this);
    }
    
    /**
     * Builds a worker that sends the device messages to the credit server
     * and hands the server responses back to the device.
     *
     * @return A worker running the normal ordering protocol.
     */
    public SwingWorker<List<String>, String> createSyncingWorker(final OnlineOrderingUI ui) {
        StringBuffer buf = new StringBuffer("//www.vendor.example/scripts/order-credits?")
                .append("serial=").append(getSerial())
                .append("&offset=").append(getServerOffset());

        // Now each message that the device wants has to be added to the
        // query.
        for (OrderingProtocolMessage code : getDeviceMessages()) {
            buf.append("&code=").append(code.toString());
        }

        String query = buf.toString();
        logger.info("Trying query '" + query + "'");

        final String q = query;
        return new SwingWorker<List<String>, String>() {

            @Override
            protected List<String> doInBackground() throws Exception {
                // Defensively back off to HTTPS if HTTP fails.

                List<String> responses = new ArrayList<String>();

                BufferedReader r;
                try {
                    r = new BufferedReader(new InputStreamReader(getInputStream(HTTP + q)));
                } catch (Exception e) {
                    logger.warn("- HTTP failed. Trying HTTPS next.", e);
                    r = new BufferedReader(new InputStreamReader(getInputStream(HTTPS + q)));
                }

                publish("Getting response...");
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        responses.add(line);
                    }
                } finally {
                    r.close();
                }
                publish("Processing responses...");

                return responses;
            }

            @Override
            protected void process(List<String> chunks) {
                if (!chunks.isEmpty()) {
                    ui.updateResponseStatus(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                if (isCancelled()) {
                    ui.orderCanceled();
                    return;
                }

                List<OrderingProtocolMessage> responses =
                                              new ArrayList<OrderingProtocolMessage>();
                try {
                    List<String> stringResponses = get();
                    for (String response : stringResponses) {
                        OrderingProtocolMessage m = new OrderingProtocolMessage(response);
                        responses.add(m);
                    }
                    setAllMessagesSent();
                } catch (Exception e) {
                    ui.reportFirewallErrors(e);
                    return;
                }

                handleServerMessages(responses);
            }
            
            /**
             * Be aware that a call to getInputStream will block until the server
             * responds.
             */
            private InputStream getInputStream(final String query) throws IOException {
                HttpURLConnection conn = (HttpURLConnection)(new URL(query).openConnection());
                int code = conn.getResponseCode();
                if (code >= 400) {
                    final String msg = "Credit server error response code " + code;
                    RuntimeException exc = null;
                    try {
                        exc = new RuntimeException(msg + '\n' + readAll(conn.getInputStream()));
                    } catch (IOException e) {
                        try {
                            exc = new RuntimeException(msg + '\n' + readAll(conn.getErrorStream()));
                        } catch (IOException eprime) {
                            exc = new RuntimeException(msg, e);
                        }
                    }
                    throw exc;
                }
                
                return conn.getInputStream();
            }
            
            private String readAll(InputStream in) throws IOException {
                Reader r = new InputStreamReader(in);
                StringBuilder all = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                while ((n = r.read(buf)) != -1)
                    all.append(buf, 0, n);
                r.close();
                return all.toString();
            }
        };
    }
    
    private static final String HTTP = "HTTP:";
    private static final String HTTPS = "HTTPS:";
}
