/*
 * Stand-in for the commercial Qoppa jPDFViewer library (not in any public registry): the
 * exception its viewer throws when a document cannot be read. Only what the program calls.
 */
package com.qoppa.pdf;

public class PDFException extends Exception {
    private static final long serialVersionUID = 1L;

    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
