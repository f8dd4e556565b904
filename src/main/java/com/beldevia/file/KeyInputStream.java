package com.beldevia.file;

import java.io.InputStream;

/** Create pseudorandom stream of bytes based on random key. */
public class KeyInputStream extends InputStream {
  private static final long ID_NUM_ADDER = 1160512417L;
  private static final long SECURITY_XOR_MASK = 156644754L;

  private final char key[];
  private final byte[] permArray;
  private int offset;
  private int perm;

  public KeyInputStream(String key, int offset, int perm) {
    this.key = key.toCharArray();
    this.offset = offset % this.key.length;
    this.perm = perm;
    permArray = new byte[this.key.length];
    forcePerm();
  }

  @Override
  public int read() {
    byte ret = (byte) key[permArray[offset]];
    offset = (offset + 1) % key.length;
    if (offset == 0) {
      perm += ID_NUM_ADDER;
      perm ^= SECURITY_XOR_MASK;
      forcePerm();
    }
    return ret;
  }

  /** Derive the permutation array from the current perm value. */
  private void forcePerm() {
    getDigits(permArray, perm);
    // required so that no number appears twice in the permutation array
    int used = 0;
    for (int i = 0; i < key.length; ++i) {
      while ((used & (1 << permArray[i])) != 0) {
        permArray[i] = (byte) ((permArray[i] + 1) % key.length);
      }
      used |= (1 << permArray[i]);
    }
  }

  /** Get digits of <code>n</code> and store them in <code>dst</code>. */
  public static void getDigits(byte[] dst, long n) {
    // ensure that n is unsigned
    n &= 4294967295L; // (1<<32)-1
    int i;
    for (i = dst.length - 1; i >= 0; --i) {
      dst[i] = (byte) (n % dst.length);
      n /= dst.length;
    }
  }
}
