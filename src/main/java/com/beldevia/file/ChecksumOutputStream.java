package com.beldevia.file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes output through while keeping a running checksum, and appends the
 * checksum line on <code>close()</code>.
 */
public class ChecksumOutputStream extends FilterOutputStream {

  private final TovaChecksum check = new TovaChecksum();

  public ChecksumOutputStream(OutputStream out) {
    super(out);
  }

  @Override
  public void write(int ch) throws IOException {
    super.write(ch);
    check.add(ch);
  }
  
  @Override
  public void close() throws IOException {
    int sum = check.sum();
    write("CHECKSUM: ".getBytes("US-ASCII"));
    write(String.valueOf(sum).getBytes("US-ASCII"));
    write('\n');
    write(0);
    super.close();
  }
}
