/*
 * Checks the stored password form and that checking ignores letter case.
 */
package com.beldevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckPasswordTest {
    @Test
    public void storedHashIsBase64OfSha1OfUpperCasedPassword() throws Exception {
        // Compares against a fixed expected value, so any change to the stored form fails here.
        assertEquals("PDqmDDQo9bLyeS8gSSu2tOjPGhB=", CheckPassword.encrypt("secret"));
        CheckPassword check = new CheckPassword(CheckPassword.encrypt("Secret"));
        assertTrue(check.isPassword());
        // A password stored from Secret matches SECRET, so case does not matter.
        assertTrue(check.check("SECRET"));
        assertFalse(check.check("secrets"));
        // An empty stored value means no password is set.
        assertFalse(new CheckPassword("").isPassword());
    }
}
