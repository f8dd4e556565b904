package com.beldevia.file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The write-side twin of LineEndingInputStream: writes each <code>\n</code> as
 * <code>\r\n</code>, the line ending of the legacy data files.
 */
public class LineEndingOutputStream extends FilterOutputStream {

  public LineEndingOutputStream(OutputStream out) {
    super(out);
  }

  @Override
  public void write(int b) throws IOException {
    if (b == '\n') {
      super.write('\r');
    }
    super.write(b);
  }
}
