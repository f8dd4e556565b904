package com.beldevia.util;

import java.io.File;
import java.util.regex.Matcher;

public class ContactAttachment {
    private String description;
    private String contents = null;

    public ContactAttachment(String text) {
        description = text;
    }

    // replace NUL characters with the literal text \0
    private static String sanitize(String text) {
        if(text == null) return text;
        if(text.indexOf(0) == -1) return text; // check if we need to quote
        return text.replaceAll("\u0000", Matcher.quoteReplacement("\\0"));
    }

    public ContactAttachment(String text, String contents) {
        description = text;
        this.contents = sanitize(contents);
    }

    public String getDescription() {return description;}

    public File getFile() throws Exception { return null; }

    public String getText() { return contents; }

    public boolean include() {
        return true;
    }

    public void cleanup() {}

    public static void main(String[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append("abc");
        sb.appendCodePoint(0);
        sb.appendCodePoint(0);
        sb.append("xyz\n");
        ContactAttachment attachment = new ContactAttachment("Nulls", sb.toString());
        if(attachment.getText().equals("abc\\0\\0xyz\n"))
            System.out.println("OK: " + attachment.getText());
        else
            System.err.println("FAIL: " + attachment.getText());
    }
}
