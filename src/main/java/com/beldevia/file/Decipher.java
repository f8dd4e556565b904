package com.beldevia.file;

import java.io.IOException;
import java.io.InputStream;

/** Decipher byte stream based on keystream. */
public class Decipher extends InputStream {
  /**
   * Size of the character range the cipher maps printable characters into.
   */
  private static final int NUMBER_OF_CHARS = 95;

  private final InputStream in, key;

  public Decipher(InputStream in, InputStream key) {
    this.in = in;
    this.key = key;
  }

  @Override
  public int read() throws IOException {
    int ch = in.read();
    if (ch < 0)
      return ch;
    int keyCh = key.read();
    ch&=0xFF;
    if(ch == 220) // an enciphered backslash is stored as 220
      ch = 92;
    if (ch >= 32 && ch <= 127) {
      ch -= keyCh;
      ch += NUMBER_OF_CHARS;
      ch %= NUMBER_OF_CHARS;
      ch += 32;
    }
    return ch;
  }
}
