/*
 * Contact window for questions about interpretation results, built from the common contact form
 * with a fixed prompt and upload address; sendExport opens it and attaches an export file.
 */
package com.beldevia.ui;

import com.beldevia.util.ContactAttachment;

import java.io.File;

public class InterpretationSupportFrame extends ContactFrame {

    private final static String detailsLabelText =
            "<html>Please detail your questions or concerns about the attached "
                    + "session(s) or the T.O.V.A. report in general.</html>";

    public InterpretationSupportFrame(String specialTitle) {
        // The fifth argument is true only when the title passed in is exactly "Export", as
        // sendExport passes.
        super("Interpretation Support", "", detailsLabelText, true, specialTitle
                .equals("Export"),
                "https://upload-service.example/scripts/upload/");

        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public InterpretationSupportFrame() {
        this("");
    }

    public static void sendExport(final File exportFile) {
        InterpretationSupportFrame frame = new InterpretationSupportFrame("Export");
        // The attachment hands back the same export file each time getFile is called.
        frame.attach(new ContactAttachment("Attached sessions") {
            @Override
            public File getFile() throws Exception {
                return exportFile;
            }
        });
    }
}
