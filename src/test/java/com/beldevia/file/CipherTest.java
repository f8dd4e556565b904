/*
 * Checks that bytes written through Cipher.encipher read back unchanged through Cipher.decipher,
 * using in-memory streams.
 */
package com.beldevia.file;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class CipherTest {
  @Test
  public void encipheredDataReadsBack() throws Exception {
    byte[] text = "subject 17, session 2\n".getBytes("US-ASCII");
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    OutputStream out = Cipher.encipher(buffer);
    out.write(text);
    // The enciphering stream is flushed but not closed before its bytes are taken from the buffer.
    out.flush();
    InputStream in = Cipher.decipher(new ByteArrayInputStream(buffer.toByteArray()));
    assertEquals(new String(text, "US-ASCII"), new String(in.readAllBytes(), "US-ASCII"));
  }
}
