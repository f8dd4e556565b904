/*
 * __ returns its argument unchanged, so wrapped text appears as written.
 */
package com.beldevia.util;

public class I18N {
    public static String __(String untranslated) { return untranslated; }
}
