/*
 * Runs firmware updates against a scripted device and checks what the host sent. One test checks
 * the whole bootloader sequence and the split of a 3000-byte image into a 2048-byte part and a
 * 952-byte part. Another checks that the image stream is closed when the device never reports
 * bootloader mode. The last feeds a microswitch image in short reads and passes if construction
 * throws nothing.
 */
package com.beldevia.usbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Updating the firmware from a file: the bootloader steps in order, the image in 2048-byte parts. */
public class USBDFirmwareTest {

	@Test
	public void updateSteps() throws Exception {
		ScriptedDevice device = new ScriptedDevice();
		// The first devicemode reply says firmware and the second says bootloader, so the expected
		// sequence has a reset between the two queries.
		device.script("devicemode", ScriptedDevice.framed("firmware"));
		device.script("devicemode", ScriptedDevice.framed("bootloader"));
		for (String c : new String[] { "clearfirmware", "writefirmwareaes", "writefirmwareaes",
				"checkfirmwaresignature", "validatefirmware" })
			device.script(c, "OK\r\n");
		USBD usbd = device.usbd();
		usbd.flushFIFOs();

		byte[] image = new byte[3000];
		// Marks the first byte of the second part, so its data line starts with ab.
		image[2048] = (byte) 0xab;
		new USBDFirmware(new ByteArrayInputStream(image), image.length, null).run(usbd);

		List<String> commands = new ArrayList<String>();
		String[] lines = device.sent.toString().split("\r\n");
		// Skips each echo with the handshake line after it and keeps only all-lowercase lines,
		// which are the command names.
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].equals("echo")) i++;
			else if (lines[i].matches("[a-z]+")) commands.add(lines[i]);
		}
		assertEquals(Arrays.asList("devicemode", "reset", "devicemode", "clearfirmware",
				"writefirmwareaes", "writefirmwareaes", "checkfirmwaresignature", "validatefirmware", "reset"),
				commands);
		String sent = device.sent.toString();
		// Takes the data after the last writefirmwareaes and its 2048 line: the command (16
		// characters) plus its line end, 2048, and another line end make 24 characters.
		String second = sent.substring(sent.lastIndexOf("writefirmwareaes\r\n2048\r\n") + 24);
		// The second part carries the 3000 − 2048 = 952 bytes left: ab and then 951 zero bytes, in
		// hex.
		assertEquals("ab" + "00".repeat(951), second.substring(0, second.indexOf("\r\n")));
	}

	/** The image stream is closed also when the device does not reach the bootloader. */
	@Test
	public void imageClosedWithoutBootloader() throws Exception {
		ScriptedDevice device = new ScriptedDevice();
		device.script("devicemode", ScriptedDevice.framed("firmware"));
		// Both replies say firmware, so the device never reaches bootloader mode.
		device.script("devicemode", ScriptedDevice.framed("firmware"));
		USBD usbd = device.usbd();
		usbd.flushFIFOs();

		final boolean[] closed = { false };
		try {
			// Overrides close only to record that the updater called it.
			new USBDFirmware(new ByteArrayInputStream(new byte[10]) {
				@Override
				public void close() {
					closed[0] = true;
				}
			}, 10, null).run(usbd);
			// Reached only if run returns without the expected exception.
			fail();
		} catch (USBDException e) {
			assertEquals("Unable to set usb device into bootloader mode", e.getMessage());
		}
		assertTrue(closed[0]);
	}

	/** A microswitch image that arrives in short reads, as from a download, is read whole. */
	@Test
	public void microswitchImageInShortReads() throws Exception {
		byte[] body = new byte[256];
		body[200] = 7;
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		// DataOutputStream writes big-endian, so the reversed bytes put the length in
		// little-endian order, as is done for the checksum below.
		out.writeInt(Integer.reverseBytes(body.length));
		out.write(body);
		out.writeShort(Short.reverseBytes((short) CRC16_IBM.calculate(body)));
		byte[] image = file.toByteArray();

		// Each read returns at most 100 bytes, so the 262-byte image (4 + 256 + 2) needs several
		// reads.
		new MicroswitchFirmwareUpdate(new FilterInputStream(new ByteArrayInputStream(image)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}
		}, image.length, null);
	}
}
