/*
 * Stand-in for the FTDI D2XX Java driver wrapper (com.ftdichip.ftd2xx), which no registry serves.
 * It stands for a machine with no FTDI device attached: Service.listDevices() returns none, and no
 * native library is loaded. Only the members the program calls are here.
 */
package com.ftdichip.ftd2xx;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An FTDI device. Without hardware behind it every transfer fails with the driver's I/O error.
 */
public class Device {
  private final Port port = new Port();

  protected Device() {
  }

  private static FTD2xxException ioError() {
    return new FTD2xxException("An I/O error has occurred.");
  }

  public void open() throws FTD2xxException {
    throw ioError();
  }

  public void close() throws FTD2xxException {
  }

  public boolean isOpen() {
    return false;
  }

  public DeviceDescriptor getDeviceDescriptor() throws FTD2xxException {
    throw ioError();
  }

  public Port getPort() {
    return port;
  }

  public long getReceiveQueueStatus() throws FTD2xxException {
    throw ioError();
  }

  public long getTransmitQueueStatus() throws FTD2xxException {
    throw ioError();
  }

  public void setReadTimeout(long ms) throws FTD2xxException {
    throw ioError();
  }

  /**
   * One byte, or a negative value when none came before the read timeout.
   */
  public int read() throws FTD2xxException {
    throw ioError();
  }

  public int read(byte[] buffer, int offset, int length) throws FTD2xxException {
    throw ioError();
  }

  public void write(byte[] buffer, int offset, int length) throws FTD2xxException {
    throw ioError();
  }

  public void write(byte[] buffer) throws FTD2xxException {
    write(buffer, 0, buffer.length);
  }

  public void setUSBParameters(long rxSize, long txSize) throws FTD2xxException {
    throw ioError();
  }

  public void purgeTransmitBuffer() throws FTD2xxException {
    throw ioError();
  }

  public void purgeReceiveBuffer() throws FTD2xxException {
    throw ioError();
  }

  public OutputStream getOutputStream() {
    return new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        Device.this.write(new byte[] { (byte) b }, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        Device.this.write(b, off, len);
      }
    };
  }
}
