/*
 * Turns CR, LF and CRLF line ends into one LF each and treats a zero byte as the end of data.
 */
package com.beldevia.file;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LineEndingInputStream extends FilterInputStream {
  private boolean lastCharWasCR = false;
  private boolean done;

  public LineEndingInputStream(InputStream in) {
    super(in);
  }

  /**
   * Returns <code>\n</code> for \n and \r, stopping upon the first NULL char.
   */
  @Override
  public int read() throws IOException {
    int ret = super.read();
    // After a CR, the next LF is dropped by reading one byte further: bytes a, CR, LF, b come out
    // as a, LF, b.
    if (ret == '\n') {
      if (!lastCharWasCR) {
        return '\n';
      }
      ret = super.read();
    }
    lastCharWasCR = false;
    if (ret == '\r') {
      lastCharWasCR = true;
      return '\n';
    }
    // stop upon NULL
    if (ret == 0) {
      done = true;
    }
    return done ? -1 : ret;
  }

  @Override
  public int read(byte[] byteArray, int off, int len) throws IOException {
    int bytesRead = 0;
    int i;
    // Bulk reads go through read() one byte at a time, so they get the same translation.
    while (bytesRead < len && (i = read()) > -1) {
      byteArray[off + bytesRead] = (byte) i;
      ++bytesRead;
    }
    return bytesRead == 0 ? -1 : bytesRead;
  }
}
