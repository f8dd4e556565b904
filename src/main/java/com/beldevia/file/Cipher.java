/*
 * Wraps streams in a keyed character cipher and handles the header that says which key was used.
 * encipher writes a version line, then a line holding a key index and ten permutation digits, each
 * shifted by fixed amounts, and returns an Encipher fed by a KeyInputStream; decipher reads and
 * checks the same header in the same order and returns a matching Decipher. On both sides the
 * header's byte count becomes the key stream offset.
 */
package com.beldevia.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Random;

/**
 * Used to encipher and decipher T.O.V.A. data files.
 */
public class Cipher {
  private static final String version = "TOVA_7_2_Data_File\n";
  private static final String oldversion = "TOVA_Data_File\n";
  private static final String[] keys = { "PLACEHOLD0", "PLACEHOLD1",
      "PLACEHOLD2", "PLACEHOLD3", "PLACEHOLD4", "PLACEHOLD5", "PLACEHOLD6",
      "PLACEHOLD7", "PLACEHOLD8", "PLACEHOLD9", "PLACEHOLDA" };
  private static final Random random = new Random();
  private static final int KEY_VALUE_ADDON = 22;
  private static final int KEYORDERING_ADDON = 14;

  public static OutputStream encipher(OutputStream out, int offset, String key,
      int perm) {
    return new Encipher(out, new KeyInputStream(key, offset, perm));
  }

  public static OutputStream encipher(OutputStream out, int offset, int key,
      int perm) throws IOException {

    // save key information in the header
    out.write(key + KEY_VALUE_ADDON + '0');

    // Splits perm's unsigned 32-bit value into ten base-10 digits, so 12345 gives 0000012345; the
    // byte shift wraps modulo 256, and decipher subtracts it back.
    byte[] digits = new byte[10];
    KeyInputStream.getDigits(digits, perm);
    for (int i = 0; i < digits.length; ++i) {
      digits[i] += keys[key].charAt(i) + KEYORDERING_ADDON + '0';
    }
    out.write(digits);
    out.write('\n');

    // The offset grows by the 12 bytes just written: the key character, ten digits and the
    // newline.
    return encipher(out, offset + digits.length + 2, keys[key], perm);
  }

  public static OutputStream encipher(OutputStream out, int offset)
      throws IOException {
    return encipher(out, offset, random.nextInt(10), random.nextInt());
  }

  public static OutputStream encipher(OutputStream out) throws IOException {
    out.write(version.getBytes("US-ASCII"));
    return encipher(out, version.length());
  }

  public static InputStream decipher(InputStream in, int offset, String key,
      int perm) {
    return new Decipher(in, new KeyInputStream(key, offset, perm));
  }

  public static InputStream decipher(InputStream in, int offset)
      throws IOException {
    // At end of stream read gives -1, which falls below 0 and is rejected; a short digit read or a
    // missing newline also throws.
    int key = in.read() - KEY_VALUE_ADDON - '0';
    byte[] digits = new byte[10];
    if (key < 0 || key > 9 || in.read(digits) < digits.length
        || in.read() != '\n') {
      throw new StreamCorruptedException();
    }
    // Rebuilding in an int wraps for values above Integer.MAX_VALUE and returns the bits encipher
    // began with: digits 4294967295 give -1.
    int perm = 0;
    for (int i = 0; i < digits.length; ++i) {
      perm *= digits.length;
      digits[i] -= keys[key].charAt(i) + KEYORDERING_ADDON + '0';
      if (digits[i] < 0 || digits[i] > 9) {
        throw new StreamCorruptedException();
      }
      perm += digits[i];
    }
    return decipher(in, offset + digits.length + 2, keys[key], perm);
  }

  public static InputStream decipher(InputStream in) throws IOException {
    String thisversion;
    int i;
    for (i = 0; i < 5; ++i) {
      if (in.read() != version.charAt(i)) {
        throw new IllegalArgumentException("Not a T.O.V.A. 7 file.");
      }
    }
    int ch = in.read();
    // '7' picks the current header and 'D' the older one; i ends at that header's length and
    // becomes the offset.
    if (ch == (int) '7') {
      thisversion = version;
    } else if (ch == (int) 'D') {
      thisversion = oldversion;
    } else {
      throw new IllegalArgumentException("Not a T.O.V.A. 7 file.");
    }
    for (++i; i < thisversion.length(); ++i) {
      if (in.read() != thisversion.charAt(i)) {
        throw new IllegalArgumentException("Not a T.O.V.A. 7 file.");
      }
    }
    return decipher(in, i);
  }
}
