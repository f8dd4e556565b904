/*
 * Holds one stored hash, and check compares it with encrypt's output for a candidate password;
 * encrypt can also produce the hash to store.
 */
package com.beldevia.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * Checks a password against a stored hash: the Base64-encoded SHA-1 digest
 * of the upper-cased password.
 */
public class CheckPassword {
    private static final Logger logger = Logger.getLogger(CheckPassword.class);
    private final String expectedHash;

    public CheckPassword(String expectedHash) {this.expectedHash = expectedHash;}

    public static String encrypt(String plaintext)
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance("SHA");
        // Upper-casing first makes passwords case-insensitive: "secret" and "SECRET" give the same
        // digest.
        byte[] raw = md.digest(plaintext.toUpperCase().getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(raw);
    }

    public boolean isPassword() {
        // An empty stored hash means no password is set. A Base64 digest is never empty, so check
        // then fails for every input.
        return ! expectedHash.equals("");
    }

    public boolean check(String password) {
        try {
            // Any hashing failure, including a null password, is treated as a wrong password.
            return encrypt(password).equals(expectedHash);
        } catch(Exception ex) {
            logger.warn("Could not hash provided password. Password assumed to be invalid.", ex);
            return false;
        }
    }
}
