/*
 * Checked exception created with either a message or a wrapped cause.
 */
package com.beldevia.file;

public class InvalidTova7FileException extends Exception {
	public InvalidTova7FileException(String message) {
		super(message);
	}
	
	public InvalidTova7FileException(Throwable cause) {
		super(cause);
	}
}
