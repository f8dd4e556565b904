package com.beldevia.usbd;

import com.ftdichip.ftd2xx.Device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * A device for the tests: answers "echo" as the firmware does and each scripted command with the
 * next reply given for it. Everything the host writes is kept in sent.
 */
public class ScriptedDevice extends Device {
  public final StringBuilder sent = new StringBuilder();
  private final StringBuilder line = new StringBuilder();
  private final StringBuilder out = new StringBuilder();
  private final Map<String, Deque<String>> replies = new HashMap<String, Deque<String>>();
  private boolean echo;

  public void script(String command, String reply) {
    replies.computeIfAbsent(command, c -> new ArrayDeque<String>()).add(reply);
  }

  /** Lines framed the firmware's way: the lines, their CRC32 line, then OK. */
  public static String framed(String... lines) {
    StringBuilder b = new StringBuilder();
    for (String l : lines)
      b.append(l).append("\r\n");
    CRC32 crc = new CRC32();
    crc.update(b.toString().getBytes(StandardCharsets.UTF_8));
    return b + Long.toString(crc.getValue()) + "\r\nOK\r\n";
  }

  /** A USBD over this device, as the program opens one over a real device. */
  public USBD usbd() throws Exception {
    return new USBD(this);
  }

  private void received(String l) {
    if (echo)
      out.append(l).append("\r\nOK\r\n");
    echo = l.equals("echo");
    Deque<String> r = replies.get(l);
    if (r != null && !r.isEmpty())
      out.append(r.remove());
  }

  @Override
  public void write(byte[] buffer, int offset, int length) {
    String s = new String(buffer, offset, length, StandardCharsets.UTF_8);
    sent.append(s);
    for (char c : s.toCharArray()) {
      if (c == '\n') {
        received(line.toString().replace("\r", ""));
        line.setLength(0);
      } else
        line.append(c);
    }
  }

  @Override
  public long getTransmitQueueStatus() {
    return 0;
  }

  @Override
  public long getReceiveQueueStatus() {
    return out.length();
  }

  @Override
  public void setReadTimeout(long ms) {
  }

  @Override
  public int read() {
    if (out.length() == 0)
      return -1;
    char c = out.charAt(0);
    out.deleteCharAt(0);
    return c;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) {
    int n = 0;
    while (n < length && out.length() > 0)
      buffer[offset + n++] = (byte) read();
    return n;
  }

  @Override
  public boolean isOpen() {
    return true;
  }

  @Override
  public void close() {
  }
}
