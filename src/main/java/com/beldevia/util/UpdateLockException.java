/*
 * Thrown when the downloaded installer cannot be locked exclusively for update.
 */
package com.beldevia.util;

public class UpdateLockException extends Exception {
}
