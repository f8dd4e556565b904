/*
 * Stand-in for the FTDI D2XX Java driver wrapper (com.ftdichip.ftd2xx), which no registry serves.
 * It stands for a machine with no FTDI device attached: Service.listDevices() returns none, and no
 * native library is loaded. Only the members the program calls are here.
 */
package com.ftdichip.ftd2xx;

/**
 * The serial settings of a device; kept here, as there is no hardware to pass them to.
 */
public class Port {
  private boolean rts;
  private boolean dtr;
  private FlowControl flowControl = FlowControl.NONE;
  private long baudRate;
  private DataBits dataBits;
  private StopBits stopBits;
  private Parity parity;

  Port() {
  }

  public void setRTS(boolean rts) throws FTD2xxException {
    this.rts = rts;
  }

  public void setDTR(boolean dtr) throws FTD2xxException {
    this.dtr = dtr;
  }

  public void setFlowControl(FlowControl flowControl) throws FTD2xxException {
    this.flowControl = flowControl;
  }

  public void setBaudRate(long baudRate) throws FTD2xxException {
    this.baudRate = baudRate;
  }

  public void setDataCharacteristics(DataBits dataBits, StopBits stopBits, Parity parity) throws FTD2xxException {
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
  }
}
