package com.beldevia.file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Encipher byte stream based on keystream. */
public class Encipher extends FilterOutputStream {
  /**
   * Size of the character range the cipher maps printable characters into.
   */
  private static final int NUMBER_OF_CHARS = 95;

  private final InputStream key;

  public Encipher(OutputStream out, InputStream key) {
    super(out);
    this.key = key;
  }

  @Override
  public void write(int ch) throws IOException {
    super.write(encipher(ch));
  }

  private int encipher(int ch) throws IOException {
    int keyCh = key.read();
    if (ch >= 32 && ch <= 127) {
      ch += keyCh - 64;
      ch %= NUMBER_OF_CHARS;
      ch += 32;
      if(ch == 92) // backslashes are written as 220
        ch = 220; 
    }
    return ch;
  }
}
