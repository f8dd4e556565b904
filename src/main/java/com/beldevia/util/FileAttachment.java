/*
 * Attachment backed by a file; cleanup deletes it and clears the field only when deletion
 * succeeds.
 */
package com.beldevia.util;

import java.io.File;

public class FileAttachment extends ContactAttachment {
    protected File file = null;
    public FileAttachment(String text) {
        super(text);
    }
    public void cleanup() {
        if(file == null) return;
        if(file.delete()) file = null;
    }
}
