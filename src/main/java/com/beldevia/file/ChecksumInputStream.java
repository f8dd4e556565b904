package com.beldevia.file;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

/**
 * Read stream until checksum line found and keep a running total against the
 * given checksum.  Only returns <code>-1</code> to indicate EOF when checksum
 * is reached, so throw <code>StreamCorruptedException</code> if the stream
 * is terminated before the expected checksum is reached.
 */
public class ChecksumInputStream extends InputStream {
  private static final int maxlen = 32;
  private static final char[] marker = "CHECKSUM: ".toCharArray();
  private final byte[] buf = new byte[maxlen - marker.length];
  private final InputStream in;
  private final TovaChecksum check = new TovaChecksum();
  private boolean done = false;
  
  public ChecksumInputStream(InputStream in) throws IOException {
    this.in = new BufferedInputStream(in);
    if(!isChecksum())
      this.in.reset();
  }
  
  private boolean isChecksum() throws IOException {
    int n;
    int i;
    in.mark(maxlen);
    for(i=0; i<marker.length; i++) {
      if(in.read() != marker[i]) {
        return false;
      }
    }
    i = 0;
    n = in.read(buf, i, buf.length - i);
    while(n > 0) {
      if(buf[i] == '\n') {
        break;
      }
      i++;
      n--;
      if(n==0)
        n = in.read(buf, i, buf.length - i);
    }
    try {
      String checkline = new String(buf, 0, i, "US-ASCII").trim();
      if(check.sum() != Integer.parseInt(checkline)) {
        return false;
      }
    }
    catch(NumberFormatException e) {
      return false;
    }
    done = true;
    return true;
  }
  

  @Override
  public void close() throws IOException {
    in.close();
  }

  @Override
  public int read() throws IOException {
    if(done)
      return -1;
    int ret = in.read();
    if(ret == -1)
      throw new StreamCorruptedException(
          "end-of-file reached before valid checksum");
    check.add(ret);
    if(ret == '\n' && !isChecksum())
      in.reset();
    
    return ret;
  }
  
}
