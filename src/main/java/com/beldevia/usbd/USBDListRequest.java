package com.beldevia.usbd;

import java.io.IOException;
import java.util.List;

/**
 * This class is an implementation of a USBDRequest which
 * provides a List in the response. To do this, it
 * makes use of the USBD.request(String command, String parameters)
 * method.
 */
public class USBDListRequest implements USBDRequest<List<String>> {
    private final String command;
    private final String parameters;

    public USBDListRequest(String command, String parameters) {
        this.command = command;
        this.parameters = parameters;
    }

    /**
     * Sends the command with null parameters.
     */
    public USBDListRequest(String command) {
        this(command, null);
    }

    /**
     * Returns the device's response list directly; nothing is parsed here.
     */
    public List<String> run(USBD device) throws USBDException, IOException {
        try {
            return device.request(command, parameters);
        } catch (Throwable t) {
            // sneakyThrow never returns, so this throw only ends the path for the compiler.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any exception from the device unchanged, including checked ones not declared by run().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
