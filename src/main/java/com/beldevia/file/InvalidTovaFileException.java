/*
 * Checked exception carrying either a message or a wrapped cause.
 */
package com.beldevia.file;

public class InvalidTovaFileException extends Exception {

  public InvalidTovaFileException(String message) {
    super(message);
  }

  public InvalidTovaFileException(Throwable cause) {
    super(cause);
  }

}
