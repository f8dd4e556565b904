/*
 * Callbacks for save, clear, missing device, new serial and refreshed status.
 */
package com.beldevia.usbd;

public interface SessionListener {
    void save();

    void clear();

    void missing();

    void serial(String serial);

    void refreshedStatus(USBDStatus status);
}
