/*
 * Runs a serial test on FTDI USB devices through the ftd2xx wrapper. The first listed device is
 * opened and sent a 20000-character pattern line four times, then a short marker line; the CRC32
 * of each line is stored in a shared field. If a second device is listed, a thread reads from it
 * and checks each received line's CRC against that field until the marker arrives, then reports
 * how many lines failed. Results and errors appear in dialogs posted to the Swing event thread.
 */
package com.beldevia.ui;

import com.ftdichip.ftd2xx.DataBits;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.FlowControl;
import com.ftdichip.ftd2xx.Parity;
import com.ftdichip.ftd2xx.Port;
import com.ftdichip.ftd2xx.Service;
import com.ftdichip.ftd2xx.StopBits;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.util.zip.CRC32;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class TestUSBAction extends AbstractAction {
	private static Logger logger = Logger.getLogger(TestUSBAction.class);

	private final Component parent;

	public TestUSBAction(Component parent, String label) {
		super.putValue(NAME, label);
		this.parent = parent;
		// Fills the buffer to its initial capacity of 20000 with characters cycling through codes
		// 32 to 127: i = 0 gives a space, i = 95 gives code 127, and i = 96 wraps back to a space.
		int cap = big.capacity();
		for (int i = 0; i < cap; i++)
			big.append((char) (i % 96 + 32));
	}

	public void actionPerformed(ActionEvent ev) {
		try {
			Device[] devs = Service.listDevices();

			// The receiving thread is started before the sender's.
			if (devs.length > 1)
				suck(devs[1]);

			if (devs.length > 0) {
				spew(devs[0]);
			} else
				throw new Exception("No FTDI devices found.");
		}
		catch (UnsatisfiedLinkError ule)
		{
			// For a missing native library the dialog also shows the library path and working
			// directory, which tell where the library was searched for.
			new ExceptionDialog(ule,
					System.getProperty("java.library.path") +
					"\n" + System.getProperty("user.dir"));
		}
		catch (Throwable t) {
			new ExceptionDialog(t);
		}
	}

	/**
	 * Both ends use the same settings: 115200 baud, 8 data bits, 1 stop bit, no parity, no flow
	 * control.
	 */
	void open(Device d) throws FTD2xxException {
		d.open();
		d.setUSBParameters(4096, 4096);
		d.purgeTransmitBuffer();
		d.purgeReceiveBuffer();
		Port port = d.getPort();
		port.setBaudRate(115200);
		port.setDataCharacteristics(DataBits.DATA_BITS_8, StopBits.STOP_BITS_1, Parity.NONE);
		port.setFlowControl(FlowControl.NONE);
	}

	final String data = "Hello, World!";

	StringBuffer big = new StringBuffer(20000);
	long sentCRC;

	void spew(Device send) {

		new Thread(new Runnable() {
			public void run() {

				String desc = "";
				try {
					open(send);
					desc = send.getDeviceDescriptor().getProductDescription();
					Thread.sleep(250);
					PrintWriter p = new PrintWriter(send.getOutputStream());
					String s = big.toString();
					CRC32 crc = new CRC32();
					crc.update(s.getBytes());
					// The CRC includes CR and LF, matching the receiver, which adds every byte up
					// to and including the newline.
					crc.update(13);
					crc.update(10);
					sentCRC = crc.getValue();
					for (int i = 0; i < 4; i++) {
						logger.debug("sent CRC = " + sentCRC);
						p.print(big.toString() + "\r\n");
						p.flush();
					}
					Thread.sleep(250);
					crc.reset();
					crc.update(data.getBytes());
					crc.update(13);
					crc.update(10);
					sentCRC = crc.getValue();
					logger.debug("sent CRC = " + sentCRC);
					p.print(data + "\r\n");
					p.flush();
					send.close();
				} catch (Throwable t) {
					try {
						send.close();
					} catch (Throwable ignored) {
					}
					new ExceptionDialog(t);
					return;
				}
				showMessage(desc + " was successfully tested.");

			}
		}).start();
	}

	void suck(Device recv) {

		new Thread(new Runnable() {
			public void run() {

				try {
					int failures = 0;
					StringBuffer b = new StringBuffer(80);
					CRC32 crc = new CRC32();
					logger.debug("Trying loopback test...");
					open(recv);

					while (true) {
						if (recv.getReceiveQueueStatus() > 0) {
							int c = recv.read();
							if (c > 0) {
								b.append((char) c);
								crc.update(c);
								if (c == '\n') {
									// Each line, terminator included, is compared with whatever
									// sentCRC holds when its newline arrives.
									if (crc.getValue() != sentCRC)
										failures++;
									logger.debug("recv CRC = " + crc.getValue());
									// The marker line is 13 characters plus CR and LF, hence the
									// length of 15.
									if (b.length() == 15
											&& b.substring(0, 13).equals(data)) {
										recv.close();
										if (failures == 0) {
											showMessage("Loopback succeeded.");
											return;
										}
										showMessage("Loopback had " + failures
												+ " failures.");
										return;
									}

									b.setLength(0);
									crc.reset();
								}
							}
						}
					}
				} catch (Throwable t) {
					try {
						recv.close();
					} catch (Throwable ignored) {
					}
					new ExceptionDialog(t);
				}
			}
		}).start();
	}

	void showMessage(final String message) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parent, message);
			}
		});

	}
}
