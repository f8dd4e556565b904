/*
 * Takes the first FTDI device found and, in doTest, opens it and sets 115200 baud, 8 data bits, 1
 * stop bit, no parity and no flow control. It then writes the same 184-byte line to the device
 * forever. The constructor must succeed before doTest runs, and doTest never returns unless a call
 * throws.
 */
package com.beldevia.usbd;

import com.ftdichip.ftd2xx.DataBits;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.FlowControl;
import com.ftdichip.ftd2xx.Parity;
import com.ftdichip.ftd2xx.Port;
import com.ftdichip.ftd2xx.Service;
import com.ftdichip.ftd2xx.StopBits;
import com.beldevia.util.I18N;

/**
 * For testing an FTDI USB loopback device.
 */
public class USBDTestFTDILoopback {
    private Device usbd;

    public static void main(String[] args) throws Exception {
	USBDTestFTDILoopback t = new USBDTestFTDILoopback();
        t.doTest();
    }

    public USBDTestFTDILoopback() throws Exception {
	Device[] usbds;
	try {
	    usbds = Service.listDevices();
	}
	catch (FTD2xxException e) {
	    // Failures to load the driver are reported as a missing device, the same as an empty
	    // device list.
	    throw new USBDDeviceMissingException(I18N.__("No FTDI devices found."), e);
	}
	catch (UnsatisfiedLinkError e) {
	    throw new USBDDeviceMissingException(I18N.__("Failed to load FTDI driver"), e);
	}
	catch (NoClassDefFoundError e) {
	    throw new USBDDeviceMissingException(I18N.__("Failed to load FTDI driver"), e);
	}
	if (usbds.length == 0)
	    throw new USBDDeviceMissingException(I18N.__("No FTDI devices found."));
	usbd = usbds[0];
    }

    public void doTest() throws Exception {
        usbd.open();
        usbd.setUSBParameters(4096L, 4096L);
        usbd.purgeTransmitBuffer();
        usbd.purgeReceiveBuffer();
        Port port = usbd.getPort();
        port.setBaudRate(115200L);
        port.setDataCharacteristics(DataBits.DATA_BITS_8, StopBits.STOP_BITS_1, Parity.NONE);
	port.setFlowControl(FlowControl.NONE);
	port.setRTS(false);
	port.setDTR(false);
        Thread.sleep(100); // allow settings to take affect
	char ch = 'a';
        // Fills the buffer with a to z repeating, then overwrites the first byte with 'A' and the
        // last two with CR LF, so each write sends one line.
        byte[] alph = new byte[184];
        for ( int i = 0; i < alph.length; i++ ) {
           alph[i] = (byte)ch;
           ch = (char)(ch + 1);
           if (ch > 'z') {
             ch = 'a';
           }
        }
        alph[0] = (byte)'A';
        alph[alph.length-2] = (byte)'\r';
        alph[alph.length-1] = (byte)'\n';
        while (true) {
          // ch does not change inside this loop. After 184 steps from 'a' it sits at 'c' (184 mod
          // 26 = 2), so every pass prints 'c'.
          System.out.print("'" + ch + "', ");
          usbd.write(alph);
        }
    }
}
