/*
 * Receives ordering progress and failures: device info, credit counts, sync results, lost
 * connection, device switches and rejected server responses.
 */
package com.beldevia.util;

public interface CreditOrderer {
    public void lostConnection(Exception e);

    public void switchedDevices();

    /**
     * finishedSyncing is true only when the device has no messages left to send.
     */
    public void showResults(int oldCount, int newCount, boolean finishedSyncing);
    public void deviceInfoReady(boolean incompleteOrder);
    public void updateCreditCount(int newCreditCount);
    public void launchSyncingUI();
    public void badResponse(String response, Exception e);
}
