package com.beldevia.usbd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.Test;

public class USBDTest {

  /** With no device attached, a request ends in the "no device" error the jobs show. */
  @Test
  public void noDeviceAttached() throws Exception {
    try {
      USBD.run(USBDCommands.credit);
      fail();
    } catch (USBDDeviceMissingException e) {
      assertEquals("No T.O.V.A. devices found.", e.getMessage());
    }
  }

  /** A device thread hands the missing device to its handler instead of running the command. */
  @Test
  public void threadReportsLostConnection() throws Exception {
    final BlockingQueue<Exception> lost = new LinkedBlockingQueue<Exception>();
    USBDThread thread = new USBDThread(lost::add);
    thread.queue(device -> lost.add(new Exception("ran without a device")));
    assertTrue(lost.poll(10, TimeUnit.SECONDS) instanceof USBDDeviceMissingException);
    thread.done();
  }

  /**
   * A reply with a bad checksum is retried after a new echo handshake; data goes out with its
   * CRC line; an "Error:" reply becomes USBDErrorException.
   */
  @Test
  public void requestFraming() throws Exception {
    ScriptedDevice device = new ScriptedDevice();
    device.script("credit", "6\r\n1\r\nOK\r\n");
    device.script("credit", ScriptedDevice.framed("7"));
    device.script("spend credit", "Error: (-3) - \"No credits\"\r\n");
    USBD usbd = new USBD(device);
    usbd.flushFIFOs();

    assertEquals(Integer.valueOf(7), USBDCommands.credit.run(usbd));
    try {
      USBDCommands.spendCredit(1).run(usbd);
      fail();
    } catch (USBDErrorException e) {
      assertTrue(e.getMessage().contains("No credits"));
    }
    CRC32 crc = new CRC32();
    crc.update("1\r".getBytes("UTF-8"));
    assertTrue(device.sent.toString().endsWith("spend credit\r\n1\r\n" + crc.getValue() + "\r\n"));
  }

  /** A received CAN message may carry data bytes of 0x80 and above. */
  @Test
  public void receivedCanMessageWithHighDataBytes() throws Exception {
    ScriptedDevice device = new ScriptedDevice();
    device.script("receivecan", ScriptedDevice.framed("284", "0", "FF02"));
    USBD usbd = device.usbd();
    usbd.flushFIFOs();

    CANMessage m = USBDCommands.receivecan.run(usbd);
    assertEquals(0x284, m.id);
    assertArrayEquals(new byte[] { (byte) 0xFF, 0x02 }, m.data);
  }

  /** An "ERROR <code>" progress reply is reported as NONE with that error. */
  @Test
  public void sessionProgressErrorReply() throws Exception {
    ScriptedDevice device = new ScriptedDevice();
    device.script("getsessionprogress", ScriptedDevice.framed("ERROR 12"));
    USBD usbd = device.usbd();
    usbd.flushFIFOs();

    USBDCommands.SessionProgress progress = USBDCommands.getSessionProgress.run(usbd);
    assertEquals(USBDCommands.SessionProgress.NONE, progress);
    assertEquals(Collections.singletonMap("12", 1), progress.errors);
  }

  /** The line tester stops when its standard input ends. */
  @Test
  public void testCmdStopsAtEndOfInput() throws Exception {
    InputStream in = System.in;
    System.setIn(new ByteArrayInputStream(new byte[0]));
    try {
      new USBDTestCmd().run(new ScriptedDevice().usbd());
    } finally {
      System.setIn(in);
    }
  }
}
