package com.beldevia.usbd;

import com.ftdichip.ftd2xx.DataBits;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.DeviceDescriptor;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.FlowControl;
import com.ftdichip.ftd2xx.Parity;
import com.ftdichip.ftd2xx.Port;
import com.ftdichip.ftd2xx.Service;
import com.ftdichip.ftd2xx.StopBits;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.RetrieveSession;
import com.beldevia.ui.SubjectsFrame;
import com.beldevia.ui.TButton;
import com.beldevia.ui.TOptionPane;
import com.beldevia.util.I18N;
import com.beldevia.util.Progress;
import com.beldevia.util.ProgressDialog;
import com.beldevia.util.Version;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * In the T.O.V.A. contect, "USBD" should be interpreted as "The T.O.V.A.
 * dongle".  Interfacing with the dongle starts here.
 */
public class USBD
{
	private final Charset charsetUtf8 = Charset.forName("UTF-8");
	private final Device usbd;

	/**
	 * partialRead counts the valid bytes at the front of this buffer.
	 */
	private final byte[] partialReadBuffer = new byte[65536];
	private int partialRead = 0;

	/**
	 * USB ops are serialized by making all activity use the following single thread.  Futures are used to communicate
	 * back results.
	 */
	private static final ExecutorService commands = Executors.newSingleThreadExecutor();

    static final Logger logger = Logger.getLogger(USBD.class);

	private static String expectedFirmwareVersion;

	static {
		// Fetches the expected firmware version number from the jar file.
		String s = "unknown";
		try {
			URL u = ClassLoader.getSystemResource("firmware-version");
			try (BufferedReader r = new BufferedReader(new InputStreamReader(u.openStream(),
					"US-ASCII"))) {
				s = r.readLine();
			}
			logger.info(("Expected firmware version: ") + s);
		} catch (Exception e) {
			logger.warn(("Failed to read firmware-version"), e);
		}
		// Stays "unknown" when the resource is missing or unreadable. That disables version
		// comparison in checkFirmware.
		expectedFirmwareVersion = s;
	}

	public static interface ExceptionHandler
	{
		public void lostConnection(final Exception e);
	}

	public static final ExceptionHandler IGNORE_EXCEPTIONS = new ExceptionHandler() {
		@Override
		public void lostConnection(final Exception e)
		{
		}
	};

	public static void dontCheckFirmware()
	{
		expectedFirmwareVersion = "unknown";
	}

	/**
	 * Check the firmware version, offering to upgrade it if needed.
	 */
	static void checkFirmware(final USBD d) throws USBDException, IOException
	{
		int compareFirmware = 0;
		boolean badFirmware = false;
		try {
			USBDCommands.run.run(d);
			final String firmwareVersion = USBDCommands.version.run(d).deviceFirmwareVersion;
			if (!firmwareVersion.equals(expectedFirmwareVersion)) {
				Version device = new Version(firmwareVersion);
				Version expected = new Version(expectedFirmwareVersion);
				compareFirmware = expected.compareTo(device);
			}
		} catch (final USBDBadCommandException ex) {
			// A device that rejects the "run" command is treated as having bad firmware.
			if (ex.getMessage().equals("run"))
				badFirmware = true;
			else
				new ErrorDialog(ex);
		} catch (final USBDErrorException | IOException e) {
			badFirmware = true;
		} catch (final Exception ex) {
			new ErrorDialog(ex);
		}

		// "unknown" means the version resource could not be read or checking was turned off. Then
		// only bad firmware stops the caller, and no dialog is shown.
		if (expectedFirmwareVersion.equals("unknown"))
			if (badFirmware)
				throw new USBDBadFirmwareException();
			else
				return;

		final String title;
		final String message;
		final int messageType;
		final String[] buttons;
		if (badFirmware) {
			title = ("Repair firmware");
			message = ("The T.O.V.A. USB device has invalid firmware. You must " + "reinstall the firmware in order to administer tests or order " + "credits. The process should not take more than two minutes.");
			messageType = JOptionPane.ERROR_MESSAGE;
			// Only one button exists, so the choice is either 0 or -1 when the dialog is closed.
			buttons = new String[] { "Install firmware version " + expectedFirmwareVersion };
		} else if (compareFirmware > 0) {
			title = ("Upgrade firmware");
			message = ("There is new firmware for the T.O.V.A. USB device that must be " + "installed. The upgrade should not take more than two minutes.");
			messageType = JOptionPane.WARNING_MESSAGE;
			buttons = new String[] { "Upgrade", "Details", "Continue anyway" };
		} else if (compareFirmware < 0) {
			title = ("Upgrade firmware");
			message = ("The T.O.V.A. USB device is not running the recommended firmware. " + "You must install the recommended firmware before continuing. " + "The upgrade should not take more than two minutes.");
			messageType = JOptionPane.WARNING_MESSAGE;
			buttons = new String[] { "Install", "Details", "Continue anyway" };
		} else
			return;
		
		final int[] choice = { JOptionPane.DEFAULT_OPTION };
		do {
			try {
				SwingUtilities.invokeAndWait(new Runnable() { 
					@Override public void run() { 
						choice[0] = JOptionPane.showOptionDialog(
							null, 
							message, 
							title, 
							JOptionPane.DEFAULT_OPTION,
							messageType, 
							null, 
							buttons, 
							buttons[0]); 
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {}
			// Index 0 is the first button (install/upgrade). Index 1, Details, shows the dialog
			// again. Any other choice, including closing the dialog (-1), returns without changes,
			// or throws when the firmware is bad.
			if (choice[0] == 0) {			
				// Don't update the firmware while the tester is running a session.
				if (!badFirmware && RetrieveSession.warnUserOfSession.run(d) != null)
					return;
				
				final Progress progress = new ProgressDialog(SubjectsFrame.getMainWindow(), "Updating firmware...");
				URLConnection c = ClassLoader.getSystemResource("firmware.bin").openConnection();
				USBDFirmware updater =  new USBDFirmware(c.getInputStream(), c.getContentLength(), progress);
				try {
					updater.run(d);
				} catch (Exception e) {
					new ErrorDialog(e, ("Firmware update was interrupted! The device will not be usable until firmware is successfully loaded onto " + "the device."));
					progress.done();
				}
				// This runs even after a failed update, so an unusable device still ends in an
				// exception here.
				USBDCommands.run.run(d);
				final String firmwareVersion = USBDCommands.version.run(d).deviceFirmwareVersion;
				if (!firmwareVersion.equals(expectedFirmwareVersion)) {
					throw new USBDException("Expected firmware version " + expectedFirmwareVersion + " but after upgrade, got " + firmwareVersion);
				}
			} else if (choice[0] == 1) { 
				// "details"
				try {
					final StringBuilder details = new StringBuilder(("<html>Installed versions:<br><ul>"));
					for (USBDCommands.DeviceVersion v : USBDCommands.versions.run(d)) {
						details.append("<li>").append(v.toString());
					}
					details.append(("</ul><br>Version to install:<br>"));
					details.append("<ul><li>").append(expectedFirmwareVersion).append("</ul>");
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override public void run() { JOptionPane.showMessageDialog(null, details.toString(), ("Details"), JOptionPane.INFORMATION_MESSAGE); }
					});
				} catch (InterruptedException | InvocationTargetException e) {}
			}
		} while(choice[0] == 1);
		if (badFirmware && choice[0] != 0)
			throw new USBDBadFirmwareException();
	}

	/**
	 * Returns true as soon as one command is not a BootloaderCommand. An empty list returns false.
	 */
	private static boolean needFirmwareMode(final USBDCommand... commands)
	{
		for (int i = 0; i < commands.length; i++) {
			final USBDCommand command = commands[i];
			if (!(command instanceof BootloaderCommand))
				return true;
		}
		return false;
	}

	/**
	 * Execute a T.O.V.A. USBD command or series of commands.  This method checks and upgrades the firmware version
	 * unless every command in that series is of type BootloaderCommand.
	 */
	public static void run(final USBDCommand... commands) throws USBDException, IOException, USBDDeviceMissingException
	{
		// get() blocks this thread until the worker finishes, and checkFirmware on the worker
		// waits on the event thread through invokeAndWait. Calling from the event thread would
		// therefore deadlock.
		assert !SwingUtilities.isEventDispatchThread();
		get(queue(IGNORE_EXCEPTIONS, commands));
	}

	/**
	 * Run a USBDRequest, and collect its return value.
	 */
	public static <R> R run(final USBDRequest<R> command) throws USBDException, IOException, USBDDeviceMissingException
	{
		assert !SwingUtilities.isEventDispatchThread();
		return get(queue(IGNORE_EXCEPTIONS, command));
	}

	private static <R> R get(final Future<R> f) throws USBDException, IOException, USBDDeviceMissingException
	{
		try {
			return f.get();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			final Throwable t = e.getCause();
			// Checked first so it keeps its own type. Other causes are rethrown unchanged when the
			// signature allows, or wrapped otherwise.
			if (t instanceof USBDDeviceMissingException) {
				throw (USBDDeviceMissingException) t;
			} else if (t instanceof USBDException) {
				throw (USBDException) t;
			} else if (t instanceof IOException) {
				throw (IOException) t;
			} else if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				throw new RuntimeException(t);
			}
		}
	}

	/**
	 * Add a command to the command queue.  The result may be collected via a
	 * later call to {@link Future#get()}, or you may elect to ignore the future
	 * entirely.  Even if you don't collect its Future, allowing the execution
	 * of the command to be asynchronous with respect to the EDT, the command
	 * will execute in the appropriate sequence relative to other USBD
	 * commands, and in the case of an exception, lostConnection() would be
	 * invoked.
	 */
	public static <T> Future<T> queue(final ExceptionHandler handler, final USBDRequest<T> request)
	{
		// The single-thread executor runs every request in submission order. Each request opens
		// the device, uses it, and closes it before the next request starts.
		return commands.submit(new Callable<T>() {
			char result;

			private boolean retryUSBDAfterError(final Exception e)
			{
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override public void run() {
							logger.warn("The TOVA USB device is unreachable--system probably went to sleep.", e);
							logger.warn("The TOVA USB device is unreachable--system probably went to sleep.", e);
							result = TOptionPane.showOptionDialog(
								new JLabel(
									"<html><table cellspacing=0 cellpadding=0 width=600><td>" +
									"The T.O.V.A. USB device is currently unavailable.<br><br>" +
									"<b>Possible causes:</b>" +
									"<ul>" +
									"<li>Sleep mode - You should disable sleep mode on your T.O.V.A. system." +
									"<li>USB hub - Plug your T.O.V.A. USB device directly into your computer." +
									"</ul>Please detach your T.O.V.A. device's USB cable and reattach it, then " +
									"choose 'Retry' to continue. For more information, choose 'Help' (or press 'F1')." +
									"</td></table>" ),
								"Detach/Reattach Your T.O.V.A. USB Device",
								new TButton[] {
									new TButton("Retry", 'r'),
									new TButton("Cancel", 'c')
								},
								'r',
								'c',
								Dialog.ModalityType.DOCUMENT_MODAL );
						}
					});
				} catch (Exception e1)
				{
					logger.warn(e1);
					// A dialog failure counts as Cancel.
					result = 'c';
				}
				if (result == 'r')
					return true;
				else
					return false;
			}

			@Override
			public T call() throws Exception
			{
				try {
					// The loop opens the device again each time the user picks Retry.
					// USBDDeviceMissingException is not caught here, so it ends the request at
					// once.
					while (true) {
						final USBD device;
						try {
							device = new USBD();
						} catch (final IllegalStateException e) {
							if ( retryUSBDAfterError(e) )
								continue;
							else
								throw e;
						} catch (final FTD2xxException e) {
							if ( retryUSBDAfterError(e) )
								continue;
							else
								throw e;
						}

						try {
							device.flushFIFOs();
							// CommandAdaptor is itself a BootloaderCommand, so this check is
							// skipped for command series; the adaptor decides for itself whether
							// to check firmware.
							if (!(request instanceof BootloaderCommand))
								checkFirmware(device);
							return request.run(device);
						} finally {
							// The device is closed after every attempt, including failed ones, so
							// the next queued request starts from a fresh open.
							device.close();
						}
					}

				} catch (final Exception e) {
					// The handler is called on the event thread. The exception is still rethrown,
					// so the Future also fails and get() sees the cause.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run()
						{
							handler.lostConnection(e);
						}
					});
					throw e;
				}
			}
		});
	}

	/**
	 * Adapts a series of commands to a USBDRequest.
	 */
	private static class CommandAdaptor<T> implements USBDRequest<T>, BootloaderCommand
	{
		private final USBDCommand[] commands;

		public CommandAdaptor(final USBDCommand... commands)
		{
			this.commands = commands;
		}

		@Override
		public T run(final USBD device) throws USBDException, IOException
		{
			// Firmware is checked once for the whole series. It is skipped only when every command
			// is a BootloaderCommand.
			if (USBD.needFirmwareMode(commands)) // check firmware unless every command is a BootloaderCommand
				USBD.checkFirmware(device);
			for (int i = 0; i < commands.length; i++) {
				final USBDCommand command = commands[i];
				command.run(device);
			}
			return null;
		}
	}

	public static <T> Future<T> queue(final ExceptionHandler handler, final USBDCommand... commands)
	{
		return USBD.queue(handler, new CommandAdaptor<T>(commands));
	}

	final void close() throws FTD2xxException
	{
		// Closing an already closed device is skipped.
		if (usbd.isOpen())
			usbd.close();
	}

	private static final int FTDI_VENDOR_ID = 0x0403;
	private static final int TOVA_PRODUCT_ID = 0x9D30;

	private static Device tovaDevice() throws USBDDeviceMissingException, FTD2xxException, IllegalStateException
	{
		final Device[] devices;
		try {
			// The FTDI service is restricted to this VID/PID before listing devices.
			Service.setVIDPID(FTDI_VENDOR_ID, TOVA_PRODUCT_ID);
			devices = Service.listDevices();
		} catch (final FTD2xxException e) {
			throw new USBDDeviceMissingException(I18N.__("No T.O.V.A. devices found."), e);
		}

		for (final Device d : devices) {
			try {
				d.open();
				DeviceDescriptor descriptor = d.getDeviceDescriptor();
				// The matching device is returned still open; devices that do not match are
				// closed.
				if (descriptor.getVendorID() == FTDI_VENDOR_ID && descriptor.getProductID() == TOVA_PRODUCT_ID)
					return d;
				logger.debug(("Ignoring a non-TOVA FTDI device"));
				d.close();
			} catch (final FTD2xxException e) {
				closeQuietly(d);
				throw e;
			} catch (final IllegalStateException e) {
				closeQuietly(d);
				throw e;
			} catch (final Exception e) {
				logger.debug(("Can't get device descriptor, ignoring"), e);
				closeQuietly(d);
			}
		}

		// No devices matched
		throw new USBDDeviceMissingException(I18N.__("No T.O.V.A. devices found."));
	}

	private static void closeQuietly(final Device d)
	{
		try {
			if (d.isOpen())
				d.close();
		} catch (final Exception e) {
			logger.debug(("Can't close device"), e);
		}
	}

	USBD() throws USBDDeviceMissingException, FTD2xxException, IllegalArgumentException
	{
		usbd = tovaDevice();
		boolean configured = false;
		try {
			final Port port = usbd.getPort();
			port.setRTS(true);
			// The link runs at 115200 baud, 8N1, with RTS/CTS hardware flow control.
			port.setFlowControl(FlowControl.RTS_CTS);
			port.setBaudRate(115200);
			port.setDataCharacteristics(DataBits.DATA_BITS_8, StopBits.STOP_BITS_1, Parity.NONE);
			configured = true;
		} finally {
			if (!configured)
				closeQuietly(usbd);
		}
	}

	private final static int MAX_CHUNK_SIZE = 128;

	/**
	 * Write a string to the write buffer and doesn't return until the string has been fully written
	 * to the device.  After writing each block, make sure those bytes have cleared to the device!
	 */
	public void write(final String stringToSend) throws IOException
	{
		logger.info(getIODebugMessage(stringToSend));
		final byte[] buff = stringToSend.getBytes(charsetUtf8);
		int i = 0;
		try {
			// Waits for earlier output to drain before sending. After each chunk of at most 128
			// bytes, it waits again until the transmit queue is empty. For example, 300 bytes go
			// out as 128, 128 and 44.
			while (usbd.getTransmitQueueStatus() > 0) {
				Thread.sleep(10);
			}
			int len = MAX_CHUNK_SIZE;
			for (i = 0; i < buff.length; i += len) {
				if (i + MAX_CHUNK_SIZE > buff.length)
					len = buff.length - i;
				usbd.write(buff, i, len);
				Thread.sleep(10);
				while (usbd.getTransmitQueueStatus() > 0) {
					Thread.sleep(10);
				}
			}
		} catch (final InterruptedException e) {
			final InterruptedIOException exc = new InterruptedIOException();
			// The count is the byte offset of the chunk in progress, not a character count.
			exc.bytesTransferred = i;
			throw exc;
		}
	}

	private static String getIODebugMessage(String msg)
	{
		// Returns null when neither debug nor info logging is enabled. With info only, the text is
		// cut to 32 chars plus "...".
		if (!logger.isDebugEnabled() && !logger.isInfoEnabled())
			return null;
		else {
			if (!logger.isDebugEnabled() && msg.length() > 32) {
				msg = msg.substring(0, 32) + "...";
			}
			boolean ascii = true;
			for (int i = 0; ascii && i < msg.length(); i++) {
				final int c = msg.codePointAt(i);
				if (c < 32 || c > 126) {
					ascii = false;
				}
			}
			if (ascii)
				return msg;

			final Formatter clean = new Formatter(new StringBuilder(msg.length() + 100));
			for (int i = 0; i < msg.length(); i++) {
				final int c = msg.codePointAt(i);
				final String fmt;
				if (c == 0x0D)
					fmt = "\\r";
				else if (c == 0x0A)
					fmt = "\\n";
				else if (c < 0x20)
					fmt = "\\%o";
				else if (c < 0x7F)
					fmt = "%c";
				else
					fmt = "\\u%04x";
				clean.format(fmt, c);
			}
			return clean.toString();
		}
	}

	/**
	 * Sends a unique token through the device and awaits the echo to ensure we are
	 * talking with a known state. This should clear any garbage buffered on the device.
	 *
	 * @throws IOException
	 */
	void flushFIFOs() throws FTD2xxException, IOException
	{
		logger.debug("flushing FIFOs");
		long time = System.currentTimeMillis();
		int tryNumber = 0;
		// Bare CRLFs end any half-received command left on the device.
		write("\r\n\r\n\r\n"); // touch the device with unbuffered command data.
		while (tryNumber < 2) {
			// The current time is used as an echo token so that an old echo cannot be mistaken for
			// this one. The second try uses time+1.
			write("echo\r\n" + time + "\r\n");
			// Up to 8 lines are read per try (1000 / 125), each waiting at most 1 s. A timeout
			// ends the try early.
			for (int i = 0; i < 1000 / 125; i++) {
				String line = readLine(1000);
				if (line == null)
					break;
				if (line.trim().equals(Long.toString(time))) {
					String okLine = readLine(1000);
					if (okLine != null && okLine.trim().equals("OK")) {
						logger.debug("Got expected echo response...");
						// Drops anything that arrived after the OK, so the next command starts
						// with an empty buffer.
						this.partialRead = 0; // Clear any pending not-yet-read bytes
						return;
					}
				}
			}
			tryNumber++;
			time += 1;
		}
		throw new IOException("ERROR: Unable to get USB device to a known state");
	}

	private boolean pollReadBuffer() throws IOException
	{
		long readable = usbd.getReceiveQueueStatus();
		int remainingBufferSize = partialReadBuffer.length - partialRead;
		if (readable <= 0)
			return false;
		else {
			// The read is capped by both the bytes waiting and the free buffer space.
			int got = remainingBufferSize;
			if (readable < got)
				got = (int) readable;
			got = usbd.read(partialReadBuffer, partialRead, got);
			partialRead += got;
			return true;
		}
	}

	private boolean fillReadBuffer(final long timeout) throws IOException
	{
		usbd.setReadTimeout(timeout);
		// Blocks for at most the timeout waiting for one byte, then takes whatever else is already
		// queued. readLine calls this only while the buffer has room.
		final int first = usbd.read();
		if (first < 0)
			return false;
		partialReadBuffer[partialRead++] = (byte) first;
		pollReadBuffer();
		return true;
	}

	/**
	 * Get data if any is waiting (mostly used for reading log output from
	 * the device.
	 */
	public String poll() throws IOException
	{
		pollReadBuffer();
		if (partialRead == 0) {
			return null;
		} else {
			// Returns everything buffered, partial lines included, and empties the buffer.
			final String ret = new String(partialReadBuffer, 0, partialRead, charsetUtf8);
			partialRead = 0;
			return ret;
		}
	}

	/**
	 * @return index where first 0D 0A occurs, or -1
	 */
	private int indexOfEol()
	{
		// The search starts at 1 because each test looks at a byte and the one before it. The
		// returned index points at the CR.
		for (int i = 1; i < partialRead; i++) {
			if (partialReadBuffer[i] == 0x0A && partialReadBuffer[i - 1] == 0x0D) {
				return i - 1;
			}
		}
		return -1;
	}

	private void deleteFront(final int len)
	{
		System.arraycopy(partialReadBuffer, len, partialReadBuffer, 0, partialRead - len);
		partialRead -= len;
	}

	/**
	 * Read a CR/LF terminated line from the device.
	 *
	 * @return the complete line read, or null on timeout
	 * @throws IOException if a read failed
	 */
	public String readLine(final long timeout) throws IOException
	{
		int newline;
		// Reading stops when a CRLF is buffered or the 64 KiB buffer is full. Each read may wait
		// up to the timeout.
		while ((newline = indexOfEol()) < 0 && partialRead < partialReadBuffer.length) {
			if (!fillReadBuffer(timeout)) {
				logger.info("  Timeout! " + timeout);
				if (partialRead > 0) {
					logger.info("  Partial line: " + getIODebugMessage(new String(partialReadBuffer, 0, partialRead, charsetUtf8)));
				}
				// If we don't see CRLF, just consider the read as timed out.
				return null;
			}
		}
		final String ret;
		if (newline >= 0) {
			ret = new String(partialReadBuffer, 0, newline, charsetUtf8);
			// Adding 2 removes the CR and LF as well. Bytes after them stay buffered for the next
			// call.
			deleteFront(newline + 2);
		} else {
			logger.info("  Filled 64k readline buffer!");
			// With a full buffer and no CRLF, the whole buffer is returned as one line and
			// discarded.
			ret = new String(partialReadBuffer, charsetUtf8);
			partialRead = 0;
		}
		logger.info(getIODebugMessage(ret));
		return ret;
	}

	public String commandChecked(final String cmd) throws USBDException, IOException
	{
		return this.request(cmd, null).get(0);
	}

	/**
	 * Sends a command to the remote system and reads the response. It traps CRC errors and
	 * tries the command up to 3 times therefore this method should be used rather than a lower
	 * level send command.
	 */
	public List<String> request(final String cmd, final String data) throws USBDException, IOException
	{
		int curRetry = 1;
		// At most two CRC failures are retried, each after a resync. The third attempt below is
		// outside the try, so any error it raises propagates.
		while (curRetry < 3) {
			try {
				return sendCommand(cmd, data);
			} catch (final USBDCRCException e) {
				logger.warn(I18N.__("Got a CRC exception while interacting with USB device, retrying: ") + e.toString());
				flushFIFOs();
				// try it again; might work better the second time...
				curRetry++;
			} catch (final USBDBadCommandException e) {
				flushFIFOs();
				throw e; // pass through immediately (USBD commands should always work!)
			}
		}
		return sendCommand(cmd, data);
	}

	private static final Pattern errorRE = Pattern.compile("Error: \\((-?\\d+)\\) - \"(.*)\"");       // regex to extract error code and message
	private static final Pattern crcErrorRE = Pattern.compile("Invalid read checksum, expected (.*)\\((\\d+)\\)  calculated (\\d+)"); // regex to get extract strings from CRC error message
	private static final Pattern badCommandErrorRE = Pattern.compile( "Bad Command: '(.*)'" ); // extract commandName from bad command exception

	private static USBDException asException(final int code, final String msg)
	{
		// A CRC message is tested first, then a bad command message; anything else becomes a
		// generic error carrying the device's code.
		final Matcher crcMatch = crcErrorRE.matcher(msg);
		if (crcMatch.matches()) {
			final String expected = crcMatch.group(1);
			final long parsed = Long.parseLong(crcMatch.group(2));
			final long calculated = Long.parseLong(crcMatch.group(3));
			return new USBDCRCException(expected, parsed, calculated);
		}

		final Matcher badMatch = badCommandErrorRE.matcher(msg);
		if (badMatch.matches()) {
			return new USBDBadCommandException(badMatch.group(1));
		}

		return new USBDErrorException(code, msg);
	}

	/**
	 * Throws a USBD exception if the parameter string contains an error.
	 *
	 * @throws USBDException if the string is an error or a NULL pointer
	 */
	public static void checkError(final String s) throws USBDException
	{
		if (s == null) {
			throw new USBDNullResponseException();
		} else if (s.trim().equals("Bootloader")) {
			throw new USBDUnexpectedResponseException("Device was reset during a command!");
		} else {
			final Matcher errorMatch = errorRE.matcher(s);
			if ( errorMatch.matches() ) {
				throw asException(Integer.parseInt(errorMatch.group(1)),
								  errorMatch.group(2));
			}
		}
	}

	/**
	 * Devices send periodic log entries while idling.  They look like this:
	 * <code>
	 * "128 - 0 - 0,LTH,AR,0,0.00"
	 * </code>
	 */
	private static final Pattern logcanRE = Pattern.compile("\\d\\d\\d - \\d -.*");

	private List<String> sendCommand(final String cmd, final String data) throws FTD2xxException, USBDException,
			IOException
	{
		final List<String> ret = new ArrayList<String>();
		write(cmd + "\r\n");
		final CRC32 crc32 = new CRC32();
		if (data != null) {
			// The checksum covers the data with one trailing newline removed, but the data is sent
			// unchanged. The checksum value and CRLF follow on the same line.
			crc32.update(data.replaceAll("\n$", "").getBytes(charsetUtf8));
			write((data) + crc32.getValue() + "\r\n");
		}
		String s;
		while (true) {
			s = readLine(10000);
			// This runs before the log-line match, so a timeout (null) becomes
			// USBDNullResponseException instead of a NullPointerException.
			checkError(s);
			// Idle log lines can arrive in the middle of a response and are dropped.
			if (logcanRE.matcher(s).matches()) {
				continue;
			}
			if (s.endsWith("OK")) {
				if (ret.size() > 0) {
					// The last line before OK is the decimal CRC32 of the preceding lines, each
					// counted with its CRLF. For lines "A" and "B", the sum is taken over
					// "A\r\nB\r\n". If only OK arrives, no checksum is checked.
					final String sum = ret.remove(ret.size() - 1);
					final long crc;
					try {
						crc = Long.parseLong(sum);
					} catch (final NumberFormatException e) {
						throw new USBDUnexpectedResponseException(("Expected checksum: ") + sum);
					}
					crc32.reset();
					for (final String s1 : ret) {
						crc32.update((s1 + "\r\n").getBytes(charsetUtf8));
					}
					if (crc32.getValue() != crc) {
						throw new USBDCRCException(sum, crc, crc32.getValue());
					}
				}
				return ret;
			}

			ret.add(s);
		}
	}

	/**
	 * Sleep for the specified number of millis
	 */
	public static void delay(final long millis) throws USBDException
	{
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			throw new USBDException("Sleep interrupted");
		}
	}

    public static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            logger.debug("Pause interrupted.");
        }
    }

	static int requireInt(final String value) throws USBDException
	{
		try {
			return Integer.parseInt(value);
		} catch (final NumberFormatException e) {
			throw new USBDException("device returned '" + value + "' but integer expected", e);
		}
	}

	static double requireDouble(final String value) throws USBDException
	{
		try {
			return Double.parseDouble(value);
		} catch (final NumberFormatException e) {
			throw new USBDException("device returned '" + value + "' but doube expected", e);
		}
	}

	static <E extends Enum<E>> E enumValue(final Class<E> type, final String value) throws USBDException
	{
		try {
			// The device's text is upper-cased to match the enum constant names.
			return Enum.valueOf(type, value.toUpperCase());
		} catch (final IllegalArgumentException e) {
			throw new USBDException("device returned '" + value + "', unknown for " + type.getSimpleName());
		}
	}
}
