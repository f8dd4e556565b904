/*
 * Drives a USB serial device through the FTD2xx library and runs line-based commands on it.
 * Callers submit requests to one background worker thread through queue or run. The worker finds
 * and opens the device, resets the serial link with an echo handshake, and checks the firmware
 * version, offering to install bundled firmware if needed. It then runs the request and closes the
 * device. Requests send text lines; replies are read into one shared 64 KiB buffer until a line
 * ending in OK, and each reply is checked against a CRC32 line sent by the device.
 */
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
import com.beldevia.data.SystemPrefs;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.ui.HardwareUtils;
import com.beldevia.ui.RetrieveSession;
import com.beldevia.ui.StatusWindow;
import com.beldevia.ui.SubjectsFrame;
import com.beldevia.ui.TButton;
import com.beldevia.ui.TOptionPane;
import com.beldevia.ui.UI;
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
import java.util.Locale;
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

public class USBD {
  // Charset for UTF-8 encoding and decoding
  private final Charset charsetUtf8 = Charset.forName("UTF-8");

  /**
   * The open device handle. The constructor configures it, callers read and write through it, and
   * close releases it; the worker in queue calls close in its finally block.
   */
  private final Device usbd;

  /**
   * Holds bytes received but not yet handed out. Valid data always starts at index 0, and readLine
   * removes the bytes it has used from the front.
   */
  private final byte[] partialReadBuffer = new byte[65536];
  /**
   * Number of valid bytes at the front of partialReadBuffer. It also marks where the next read
   * writes, so it must stay within the buffer length.
   */
  private int partialRead = 0;
  /**
   * Milliseconds to sleep between checks of the transmit queue in write. Starts at 10 and is
   * replaced in the constructor by the communication delay from SystemPrefs.
   */
  private int delayMS = 10;

  /**
   * A single thread runs every queued request, so only one request uses the device at a time and
   * requests run in the order they were submitted.
   */
  private static final ExecutorService commands = Executors.newSingleThreadExecutor();
  final static Logger logger = Logger.getLogger(USBD.class);

  /**
   * Version text read from the bundled firmware-version resource. The value "unknown" makes
   * checkFirmware skip all version dialogs.
   */
  private static String expectedFirmwareVersion;
  /**
   * Microswitch firmware number from the bundled resource. If reading it fails, it stays 0.
   */
  private static int expectedMicroswitchVersion;

  /**
   * Does nothing when the connection is lost. The blocking run methods use it because get already
   * rethrows the failure to their caller.
   */
  public static final ExceptionHandler IGNORE_EXCEPTIONS = new ExceptionHandler() {
    @Override
    public void lostConnection(Exception cause) {
    }
  };

  // Read the bundled firmware versions from the classpath
  static {
    // Falls back to "unknown" when the resource is missing or unreadable. A missing resource gives
    // a null URL, and the catch below handles that as well.
    String s = "unknown";
    try {
      URL u = ClassLoader.getSystemResource("firmware-version");
      try (BufferedReader r = new BufferedReader(new InputStreamReader(u.openStream(), "US-ASCII"))) {
        s = r.readLine();
      }
      logger.info("Expected firmware version: " + s);
    } catch (Exception e) {
      logger.warn("Failed to read firmware-version", e);
    }
    expectedFirmwareVersion = s;
    try {
      URL u = ClassLoader.getSystemResource("microswitch-firmware-version");
      try (BufferedReader r = new BufferedReader(new InputStreamReader(u.openStream(), "US-ASCII"))) {
        // The first line must be a plain integer, or parseInt throws and the value stays at its
        // default.
        expectedMicroswitchVersion = Integer.parseInt(r.readLine());
      }
      logger.info("Expected microswitch version: " + expectedMicroswitchVersion);
    } catch (Exception e) {
      logger.warn("Failed to read microswitch-version", e);
    }
  }

  /**
   * Don't check the firmware version.
   */
  public static void dontCheckFirmware() {
    // Uses the same "unknown" marker as a failed resource read. checkFirmware then only rejects
    // bad firmware and upgrades a v3 microswitch.
    expectedFirmwareVersion = "unknown";
  }

  /**
   * Puts the device in firmware mode and reads its version and any microswitch version. It then
   * either returns quietly or asks the user to install, upgrade or downgrade the firmware. The
   * question repeats while the user picks Details. Bad firmware the user will not replace ends in
   * USBDBadFirmwareException. The worker in queue calls this before each non-bootloader request,
   * and CommandAdaptor calls it when it holds any non-bootloader command.
   */
  static void checkFirmware(USBD d) throws USBDException, IOException {

    int compareFirmware = 0;
    int microswitchVersion = 0;
    boolean badFirmware = false;
    // Only set when the versions differ; it is true when the device version is below "1.1". After
    // an install it decides whether to ask the user to test the microswitch.
    boolean pre81 = false;
    boolean hasSwitch = false;
    boolean v3switch = false;
    try {
      // A device outside firmware mode is told to run its firmware, then given 3.5 seconds to
      // start before it is queried.
      if (USBDCommands.deviceMode.run(d) != USBDCommands.DeviceMode.FIRMWARE) {
        USBDCommands.run.run(d);
        delay(3500);
      }
      String firmwareVersion = "";
      for (USBDCommands.DeviceVersion deviceVersion : USBDCommands.versions.run(d)) {
        if (deviceVersion.deviceType.equals("usbd")) {
          firmwareVersion = deviceVersion.deviceFirmwareVersion;
        } else if (deviceVersion.deviceType.equals("microswitch")) {
          hasSwitch = true;
          if (deviceVersion.deviceBoardVersion.equals("3"))
            v3switch = true;
          // A board version of "3" marks the newer switch, the only kind upgradeSwitch is called
          // for.
          microswitchVersion = Integer.parseInt(deviceVersion.deviceFirmwareVersion);
        }
      }

      // When the versions match, compareFirmware stays 0 and pre81 stays false, which leads to the
      // final else branch below.
      if (!firmwareVersion.equals(expectedFirmwareVersion)) {
        Version device = new Version(firmwareVersion);
        Version expected = new Version(expectedFirmwareVersion);
        // A negative result means the expected version is lower, for possible firmware downgrade
        compareFirmware = expected.compareTo(device);
        pre81 = device.compareTo(new Version("1.1")) < 0;
      }

      // Version 3 of the microswitch may be running its bootloader if it isn't listed
      if (!pre81 && !hasSwitch && MicroswitchFirmwareUpdate.inBootloader(d)) {
        // The microswitch is treated as v3 so that its firmware gets reinstalled below.
        v3switch = true;
      }
    } catch (USBDBadCommandException ex) {
      // USBDBadCommandException carries the rejected command name. A rejected "run" means the
      // device is still in its bootloader, so its firmware counts as bad.
      if (ex.getMessage().equals("run")) {
        // Bootloader: run command isn't available
        badFirmware = true;
      } else
        ErrorDialog.reportErrorSafely(ex);
    } catch (USBDErrorException | IOException e) {
      // A device error or I/O failure while querying versions is also treated as bad firmware and
      // is handled by the repair dialog.
      badFirmware = true;
    } catch (Exception ex) {
      ErrorDialog.reportErrorSafely(ex);
    }

    // Don't bother to check firmware in SYSTEM mode
    if (UI.isSystemMode())
      return;

    // Don't continue checking firmware because we're probably in the status window
    if (!badFirmware && UI.hasMainWindow() && StatusWindow.isWindowVisible()) {
      return;
    }

    String title, message;
    TButton[] buttons;
    char def;

    // Without a known expected version, no dialog is shown: bad firmware fails at once, and a v3
    // switch older than the bundled number is upgraded.
    if (expectedFirmwareVersion.equals("unknown")) {
      if (badFirmware)
        throw new USBDBadFirmwareException();
      if (v3switch && expectedMicroswitchVersion > microswitchVersion)
        upgradeSwitch(d);
      return;
    } else if (badFirmware) {
      title = "Repair firmware";
      message =
          "The T.O.V.A. USB device has invalid firmware. You must reinstall the firmware in order to administer tests or order credits."
              + " The process should not take more than two minutes.";
      buttons =
          new TButton[] { new TButton("Install firmware version " + expectedFirmwareVersion, 'i'), new TButton("Cancel", 'c') };
      def = 'i';
    } else if (compareFirmware > 0) {
      title = "Upgrade firmware";
      message =
          "There is new firmware for the T.O.V.A. USB device that must be installed. The upgrade should not take more than two minutes.";
      buttons = new TButton[] { new TButton("Upgrade", 'u'), new TButton("Details", 'd'), new TButton("Continue anyway", 'c') };
      def = 'u';
    } else if (compareFirmware < 0) {
      title = "Downgrade firmware";
      message =
          "The firmware version of the T.O.V.A. USB device is newer than what is shipped with this version of the T.O.V.A. Please check"
              + " for updates before installing firmware on your USB Device.";
      buttons =
          new TButton[] { new TButton("Check for updates", 'u'), new TButton("Install firmware", 'i'), new TButton("Details", 'd'),
              new TButton("Continue anyway", 'c') };
      def = 'u';
    } else {
      // Versions match, so only the microswitch may need an upgrade.
      if (v3switch && expectedMicroswitchVersion > microswitchVersion)
        upgradeSwitch(d);
      return;
    }

    // A one-element array lets the Runnable on the event thread store the answer. It stays 'c' if
    // the dialog call fails.
    final char answer[] = { 'c' };
    do {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          @Override
          public void run() {
            answer[0] =
                TOptionPane.showOptionDialog(SubjectsFrame.getMainWindow(), message, title, buttons, def, 'c',
                    Dialog.ModalityType.APPLICATION_MODAL);
          }
        });
      } catch (InterruptedException e) {
      } catch (InvocationTargetException e) {
      }

      // Install runs for "Install firmware" in any dialog, or for "Upgrade" when the bundled
      // version is newer. "Check for updates" in the downgrade dialog is handled further down.
      if (answer[0] == 'i' || (compareFirmware > 0 && answer[0] == 'u')) {

        // A non-null result from warnUserOfSession ends the check without installing. This check
        // is skipped when the firmware is already bad.
        if (!badFirmware && RetrieveSession.warnUserOfSession.run(d) != null) {
          return;
        }
        USBDFirmware command;
        Progress progress = new ProgressDialog(SubjectsFrame.getMainWindow(), "Updating firmware...");
        // The bundled image is streamed from the classpath, and its content length is passed so
        // the progress dialog can measure progress.
        URLConnection c = ClassLoader.getSystemResource("firmware.bin").openConnection();
        command = new USBDFirmware(c.getInputStream(), c.getContentLength(), progress);
        try {
          command.run(d);
        } catch (Exception e) {
          new ErrorDialog(
              e,
              "Firmware update was interrupted! The device will not be usable until firmware is successfully loaded onto the device.");
          progress.done();
        }

        // Starts the new firmware before its version is read back.
        USBDCommands.run.run(d);

        String firmwareVersion = USBDCommands.version.run(d).deviceFirmwareVersion;
        if (!firmwareVersion.equals(expectedFirmwareVersion))
          throw new USBDException("Expected firmware version " + expectedFirmwareVersion + " but after upgrade, got "
              + firmwareVersion);

        // With a v3 switch, upgrading the switch replaces the request to test it.
        if (v3switch) {
          if (expectedMicroswitchVersion > microswitchVersion)
            upgradeSwitch(d);
          return;
        }

        if (!pre81)
          return;

        // Ask the user to test the microswitch
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            String[] buttons = { "Test microswitch", "Cancel" };
            int choice =
                JOptionPane
                    .showOptionDialog(
                        null,
                        "The newly installed firmware has improved T.O.V.A. microswitch error checking. Please"
                        + " test your microswitch right now to check for possible hardware errors.",
                        "Test Your Microswitch",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[0]);

            if (choice == 0) {
              HardwareUtils.testMicroswitch();
            }

          }
        });


      } else if (answer[0] == 'd') {
        try {
          // HTML in a JOptionPane message renders the version list as bullets.
          final StringBuilder details = new StringBuilder("<html>Installed versions:<br>");
          details.append("<ul>");
          for (USBDCommands.DeviceVersion v : USBDCommands.versions.run(d))
            details.append("<li>").append(v.toString());
          details.append("</ul><br>Version to install:<br>");
          details.append("<ul><li>").append(expectedFirmwareVersion).append("</ul>");
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              JOptionPane.showMessageDialog(null, details.toString(), "Details", JOptionPane.INFORMATION_MESSAGE);
            }
          });
        } catch (InterruptedException e) {
        } catch (InvocationTargetException e) {
        }

      } else if (compareFirmware < 0 && answer[0] == 'u') {
        // Opens the updates pane when the full application is running. Otherwise the user is told
        // where to check and the process exits.
        if (UI.hasMainWindow())
          StatusWindow.showPaneInWindow(StatusWindow.UPDATES);
        else {
          JOptionPane.showMessageDialog(null,
              "Please run the T.O.V.A. application and check for product updates by clicking the Status button.");
          System.exit(0);
        }
        return;
      }

      // keep showing this panel until the user makes some kind of choice
    } while (answer[0] == 'd');
    // Cancelling a repair, or choosing "Continue anyway", leaves unusable firmware, so the caller
    // gets an exception instead of running commands.
    if (badFirmware && answer[0] != 'i')
      throw new USBDBadFirmwareException();
  }

  /**
   * Streams the bundled microswitch image to the device with a progress dialog. Failures are
   * reported to the user and not rethrown, so checkFirmware goes on after a failed switch update.
   */
  private static void upgradeSwitch(USBD d) throws USBDException, IOException {
    USBDCommand command;
    Progress progress = new ProgressDialog(SubjectsFrame.getMainWindow(), "Updating microswitch...");
    URLConnection c = ClassLoader.getSystemResource("microswitch-firmware.bin").openConnection();
    command = new MicroswitchFirmwareUpdate(c.getInputStream(), c.getContentLength(), progress);
    try {
      command.run(d);
    } catch (USBDMicroswitchFirmwareUpdateException ue) {
      progress.done();
      // "Bad ACK" gets the general interrupted-update text. Other update failures show their own
      // message.
      if (ue.getMessage().equals("Bad ACK"))
        new ErrorDialog(ue,
            "Microswitch update was interrupted! The switch will not be usable until firmware is successfully loaded onto the device.");
      else
        new ErrorDialog(ue, ue.getMessage());
    } catch (Exception e) {
      progress.done();
      new ErrorDialog(e,
          "Microswitch update was interrupted! The switch will not be usable until firmware is successfully loaded onto the device.");
    }
  }

  /**
   * Returns true as soon as any command is not a BootloaderCommand. Returns false when there are
   * no commands.
   */
  private static boolean needFirmwareMode(USBDCommand... commands) {
    for (USBDCommand command : commands) {
      if (!(command instanceof BootloaderCommand))
        return true;
    }
    return false;
  }

  /**
   * Run a list of commands and that doesn't return any interesting output.
   * 
   * @param commands
   * @throws USBDException
   * @throws IOException
   */
  public static void run(USBDCommand... commands) throws USBDException, IOException, USBDDeviceMissingException {
    // get blocks until the worker finishes, and the worker may call invokeAndWait for dialogs.
    // Calling this from the event thread would make each thread wait for the other.
    assert !SwingUtilities.isEventDispatchThread();
    get(queue(IGNORE_EXCEPTIONS, commands));
  }

  public static <R> R run(USBDRequest<R> command) throws USBDException, IOException, USBDDeviceMissingException {
    assert !SwingUtilities.isEventDispatchThread();
    return get(queue(IGNORE_EXCEPTIONS, command));
  }

  /**
   * Unwraps the worker's failure so callers see the original USBD, I/O or runtime exception
   * instead of ExecutionException. An interrupted wait, and any other cause, is wrapped in
   * RuntimeException.
   */
  private static <R> R get(Future<R> future) throws USBDException, IOException, USBDDeviceMissingException {
    try {
      return future.get();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      Throwable t = e.getCause();
      if (t instanceof USBDDeviceMissingException)
        throw (USBDDeviceMissingException) t;
      if (t instanceof USBDException)
        throw (USBDException) t;
      if (t instanceof IOException)
        throw (IOException) t;
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      throw new RuntimeException(t);
    }
  }

  /**
   * Each call opens the device anew, so nothing stays open between requests. The handler is called
   * on the event thread when the request fails, and the same exception still fails the returned
   * Future.
   */
  public static <T> Future<T> queue(final ExceptionHandler handler, final USBDRequest<T> request) {
    return commands.submit(new Callable<T>() {
      // Set on the event thread by the retry dialog and read back on the worker thread after
      // invokeAndWait returns.
      char result;

      // Returns true only when the user picks Retry. It returns false without a main window, and
      // any failure to show the dialog counts as Cancel.
      private boolean retryUSBDAfterError(final Exception e) {
        try {
          if (!UI.hasMainWindow())
            return false;
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              logger.warn("The TOVA USB device is attached but unreachable.", e);
              result =
                  TOptionPane
                      .showOptionDialog(
                          SubjectsFrame.getMainWindow(),
                          new JLabel(
                              "<html><table cellspacing=0 cellpadding=0 width=600><td>"
                                  + "The T.O.V.A. USB device is currently unavailable. Often simply retrying after a few seconds will resolve"
                                  + " the issue.<br><br><b>Other possible causes:</b><ul><li>Sleep mode - You should disable sleep mode on"
                                  + " your T.O.V.A. system.<li>USB hub - Plug your T.O.V.A. USB device directly into your computer.</ul>Please"
                                  + " detach your T.O.V.A. device's USB cable and reattach it, then choose 'Retry' to continue. For more"
                                  + " information, choose 'Help' (or press 'F1').</td></table>"),
                          "Detach, Reattach Your T.O.V.A. USB Device", new TButton[] { new TButton("Retry", 'r'),
                              new TButton("Cancel", 'c') }, 'r', 'c', Dialog.ModalityType.DOCUMENT_MODAL);
            }
          });
        } catch (Exception e1) {
          logger.warn(e1);
          result = 'c';
        }
        if (result == 'r')
          return true;
        return false;
      }

      @Override
      public T call() throws Exception {
        try {
          // Repeats opening the device after each Retry. USBDDeviceMissingException is not caught
          // here and fails the request at once.
          for (;;) {
            USBD device;
            try {
              device = new USBD();
            } catch (IllegalStateException e) {
              if (!retryUSBDAfterError(e))
                throw e;
              continue;
            } catch (FTD2xxException e) {
              if (!retryUSBDAfterError(e))
                throw e;
              continue;
            }
            try {
              // The handshake clears out stale bytes from earlier traffic before the firmware
              // check or the request sends anything.
              device.flushFIFOs();
              // Bootloader commands skip the check because the device may not be able to run
              // firmware at all.
              if (!(request instanceof BootloaderCommand))
                checkFirmware(device);
              return request.run(device);
            } finally {
              // Closes the device even when the request throws, so the next request can open it.
              device.close();
            }
          }
        } catch (final Exception e) {
          // The handler runs later on the event thread, and rethrowing fails the Future so get
          // reports the same exception.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              handler.lostConnection(e);
            }
          });
          throw e;
        }
      }
    });
  }

  /**
   * Runs plain commands as one request that returns null. It is marked as a BootloaderCommand so
   * the worker skips its own firmware check. Instead, it checks firmware only when at least one
   * wrapped command needs firmware mode.
   */
  private static class CommandAdaptor<T> implements USBDRequest<T>, BootloaderCommand {
    private final USBDCommand[] commands;

    public CommandAdaptor(USBDCommand... commands) {
      this.commands = commands;
    }

    @Override
    public T run(USBD device) throws USBDException, IOException {
      if (needFirmwareMode(commands))
        checkFirmware(device);
      for (USBDCommand command : commands) {
        command.run(device);
      }
      return null;
    }
  }

  public interface ExceptionHandler {
    void lostConnection(Exception e);
  }

  public static <T> Future<T> queue(final ExceptionHandler handler, final USBDCommand... commands) {
    // Wraps the commands so a list of them can be queued like a single request.
    return queue(handler, new CommandAdaptor<T>(commands));
  }

  final void close() throws FTD2xxException {
    // Checking isOpen first means closing an already closed device does nothing.
    if (usbd.isOpen())
      usbd.close();
  }

  private final static int FTDI_VENDOR_ID = 0x403;
  private final static int TOVA_PRODUCT_ID = 0x9d30;

  /**
   * Get the TOVA device from the device list.
   * @return one Device
   * @throws USBDDeviceMissingException if not device was found
   * @throws FTD2xxException on other errors getting devices
   * @throws IllegalStateException
   */
  private static Device tovaDevice() throws USBDDeviceMissingException, FTD2xxException, IllegalStateException {
    // Returns the first listed device whose descriptor matches both ID constants. That device is
    // left open, and the caller owns it.
    Device[] devices;
    try {
      Service.setVIDPID(FTDI_VENDOR_ID, TOVA_PRODUCT_ID);
      devices = Service.listDevices();
    } catch (FTD2xxException e) {
      // A failure to list devices is reported as a missing device, not as an FTD2xx error.
      throw new USBDDeviceMissingException(I18N.__("No T.O.V.A. devices found."), e);
    }
    for (Device d : devices) {
      try {
        d.open();
        DeviceDescriptor descriptor = d.getDeviceDescriptor();
        // The descriptor is checked again even though the listing was already filtered by the same
        // IDs.
        if (descriptor.getVendorID() == FTDI_VENDOR_ID && descriptor.getProductID() == TOVA_PRODUCT_ID)
          return d;
        logger.debug("Ignoring a non-TOVA FTDI device");
        d.close();
      } catch (FTD2xxException e) {
        // Driver errors and illegal-state errors close this device and stop the search. Any other
        // failure skips only this device.
        closeQuietly(d);
        throw e;
      } catch (IllegalStateException e) {
        closeQuietly(d);
        throw e;
      } catch (Exception e) {
        logger.debug("Can't get device descriptor, ignoring", e);
        closeQuietly(d);
      }
    }
    throw new USBDDeviceMissingException(I18N.__("No T.O.V.A. devices found."));
  }

  private static void closeQuietly(Device d) {
    try {
      if (d.isOpen())
        d.close();
    } catch (Exception e) {
      logger.debug("Can't close device", e);
    }
  }

  USBD() throws USBDDeviceMissingException, FTD2xxException, IllegalArgumentException {
    // Finds and opens the device first. The other constructor closes it again if configuration
    // fails.
    this(tovaDevice());
  }

  /**
   * Takes an open device.
   */
  USBD(Device device) throws FTD2xxException, IllegalArgumentException {

    // On success the device stays open. If any configuration step throws, the finally block closes
    // it so the handle is not leaked.
    usbd = device;

    // Leave the device in an open state, it will
    // get closed by the requester

    boolean configured = false;
    try {
      Port port = usbd.getPort();

      port.setRTS(true);
      // Hardware RTS/CTS handshaking at 115200 baud, 8 data bits, 1 stop bit and no parity.
      port.setFlowControl(FlowControl.RTS_CTS);
      port.setBaudRate(115200);
      port.setDataCharacteristics(DataBits.DATA_BITS_8, StopBits.STOP_BITS_1, Parity.NONE);

      this.delayMS = SystemPrefs.get().getCommDelay();
      configured = true;
    } finally {
      if (!configured)
        closeQuietly(usbd);
    }
  }

  /**
   * Sends UTF-8 bytes in chunks of at most 128, waiting for the transmit queue to empty before the
   * first chunk and after each one. For example, 300 bytes go out as 128, 128 and 44 bytes, since
   * at i=256, 256+128 exceeds 300.
   */
  public void write(String stringToSend) throws IOException {
    logger.info(getIODebugMessage(stringToSend));
    byte[] buff = stringToSend.getBytes(charsetUtf8);

    int i = 0;
    try {
      while (usbd.getTransmitQueueStatus() > 0)
        Thread.sleep(delayMS);
      int len = 128;
      for (i = 0; i < buff.length; i += len) {
        if (i + 128 > buff.length)
          len = buff.length - i;
        usbd.write(buff, i, len);
        do {
          Thread.sleep(delayMS);
        } while (usbd.getTransmitQueueStatus() > 0);
      }
    } catch (InterruptedException e) {
      // bytesTransferred is the offset of the chunk being sent, so it counts only the chunks
      // already fully written.
      InterruptedIOException exc = new InterruptedIOException();
      exc.bytesTransferred = i;
      throw exc;
    }
  }

  /**
   * Returns null when neither info nor debug logging is on, and logger.info then logs nothing. At
   * info level, text is cut to 32 characters plus "...". Non-printable characters are escaped:
   * "OK\r" becomes OK\r written as backslash-r, and character 27 becomes \33 in octal.
   */
  private static String getIODebugMessage(String msg) {
    if (!logger.isDebugEnabled() && !logger.isInfoEnabled())
      return null;
    if (!logger.isDebugEnabled() && msg.length() > 32)
      msg = msg.substring(0, 32) + "...";
    boolean ascii = true;
    for (int i = 0; ascii && i < msg.length(); i++) {
      int c = msg.codePointAt(i);
      // A single character outside printable ASCII sends the whole string through the escaping
      // loop below.
      if (c < 32 || c > 126)
        ascii = false;
    }
    if (ascii)
      return msg;
    Formatter clean = new Formatter(new StringBuilder(msg.length() + 100));
    for (int i = 0; i < msg.length(); i++) {
      int c = msg.codePointAt(i);
      String fmt;
      if (c == 0xd)
        fmt = "\\r";
      else if (c == 0xa)
        fmt = "\\n";
      else if (c < 32)
        fmt = "\\%o";
      else if (c < 127)
        fmt = "%c";
      else
        fmt = "\\u%04x";
      clean.format(fmt, c);
    }
    return clean.toString();
  }

  /**
   * Empty both the receive and transmit FIFO buffers.
   * 
   * @throws FTD2xxException
   */
  public void flushFIFOs() throws FTD2xxException, IOException {
    logger.debug("flushing FIFOs");

    long time = System.currentTimeMillis();
    int tryNumber = 0;

    // Send an empty command. The idea here is to flush is we stopped listening in the middle of
    // a command. When this reply comes back, we will read it, then sanity check with an echo
    // command.
    write("\r\n\r\n\r\n");

    tryNumber = 0;

    while (tryNumber < 2) {
      write("echo\r\n" + time + "\r\n");
      for (int i = 0; i < 8; i++) {
        String line = readLine(1000);

        // A timeout ends this try early instead of waiting for all eight lines.
        if (line == null)
          break;

        // Look for the echo line of the sequence
        if (line.trim().equals("" + time)) {
          String okLine = readLine(1000);
          if (okLine != null && okLine.trim().equals("OK")) {
            logger.debug("Got expected echo response...");
            // Discards any bytes read past the OK, so the next command starts with an empty
            // buffer.
            partialRead = 0;
            return;
          }
        }
      }

      // If we got here, then we've failed and need to try again with a different sequence #
      tryNumber++;
      time++;
    }

    throw new IOException("ERROR: Unable to get USB device to a known state");
  }

  /**
   * Reads only what the device has already queued, without blocking, and never past the end of
   * partialReadBuffer. Returns false when nothing was queued.
   */
  private boolean pollReadBuffer() throws IOException {
    long readable = usbd.getReceiveQueueStatus();
    if (readable <= 0)
      return false;

    // read up to, but not past, end of buffer
    int got = partialReadBuffer.length - partialRead;
    if (readable < got)
      got = (int) readable;
    got = usbd.read(partialReadBuffer, partialRead, got);

    // This is the number we actually got. Add it to our total.
    partialRead += got;

    return true;
  }

  /**
   * Waits up to timeout milliseconds for one byte, then drains the rest without blocking. The
   * caller must leave room for at least one byte; readLine's loop condition makes sure of this.
   */
  private boolean fillReadBuffer(long timeout) throws IOException {
    usbd.setReadTimeout(timeout);
    int first = usbd.read();
    if (first < 0)
      return false;
    partialReadBuffer[partialRead++] = (byte) first;
    pollReadBuffer();
    return true;
  }

  /**
   * Returns any data in the read buffer without blocking.
   * 
   * @return string if there's any data available, otherwise null.
   * @throws IOException
   */
  public String poll() throws IOException {
    // Data already buffered by earlier reads is returned too, so bytes left over from readLine are
    // not lost.
    pollReadBuffer();
    if (partialRead == 0)
      return null;
    String ret = new String(partialReadBuffer, 0, partialRead, charsetUtf8);
    partialRead = 0;
    return ret;
  }

  /**
   * Returns the index of the CR in the first CR LF pair, or -1. For the buffer "OK\r\n" it finds
   * LF at index 3 after CR at index 2, so it returns 2.
   */
  private int indexOfEol() {
    for (int i = 1; i < partialRead; i++) {
      if (partialReadBuffer[i] == '\n' && partialReadBuffer[i - 1] == '\r')
        return i - 1;
    }
    return -1;
  }

  /**
   * Moves the unread bytes after len to the front. len must not be larger than partialRead.
   */
  private void deleteFront(int len) {
    System.arraycopy(partialReadBuffer, len, partialReadBuffer, 0, partialRead - len);
    partialRead -= len;
  }

  /**
   * Return the next line of text from the USB device.
   * 
   * @param timeout
   * @return line without the EOL (CR-LF), or null on timeout.
   * @throws IOException
   */
  public String readLine(long timeout) throws IOException {
    int newline;

    // Each fill waits up to timeout for its first byte, so a line that arrives a few bytes at a
    // time can take longer than timeout overall.
    while ((newline = indexOfEol()) < 0 && partialRead < partialReadBuffer.length) {

      if (!fillReadBuffer(timeout)) {
        logger.info("  Timeout! " + timeout);
        // On a timeout the partial line stays in the buffer, and the next readLine or poll
        // continues from it.
        if (partialRead > 0)
          logger.info("    Partial line: " + getIODebugMessage(new String(partialReadBuffer, 0, partialRead, charsetUtf8)));
        return null;
      }
    }

    String ret;

    if (newline >= 0) {
      ret = new String(partialReadBuffer, 0, newline, charsetUtf8);
      // Removes the line and its two-byte CR LF. With "OK\r\nX" that leaves just "X" in the
      // buffer.
      deleteFront(newline + 2);
    } else {
      logger.info("  Filled 64k readline buffer!");
      // A full buffer with no CR LF is returned whole and emptied, so a 64 KiB line comes back
      // with no line ending.
      ret = new String(partialReadBuffer, charsetUtf8);
      partialRead = 0;
    }

    logger.info(getIODebugMessage(ret));

    return ret;
  }

  /**
   * Send a command and throw an exception if the device signals an error.
   * 
   * @param cmd
   * @return
   * @throws USBDException
   * @throws IOException
   */
  public String commandChecked(String cmd) throws USBDException, IOException {
    // Returns the first line before OK. The reply must contain at least one line apart from the
    // checksum, or get(0) has no element to return.
    return request(cmd, null).get(0);
  }

  /**
   * Send a command, retrying several times in case there is a CRC error.
   * 
   * @param cmd
   * @param data
   * @return
   * @throws USBDException
   * @throws IOException
   */
  public List<String> request(String cmd, String data) throws USBDException, IOException {
    // Two tries are made here, and a third after the loop. A CRC error flushes the link and tries
    // again. A bad command flushes and fails at once. Any other exception fails the request
    // immediately.
    for (int curRetry = 1; curRetry < 3; curRetry++) {
      try {
        return sendCommand(cmd, data);
      } catch (USBDCRCException e) {
        logger.warn(I18N.__("Got a CRC exception while interacting with USB device, retrying: ") + e.toString());
        flushFIFOs();
      }
      catch (USBDBadCommandException e) {
        flushFIFOs();
        throw e;
      }
    }

    // The last try lets its exception through, so a third CRC error reaches the caller.
    return sendCommand(cmd, data);
  }

  /**
   * All three patterns use matches(), so the whole line must fit the pattern. A message that fits
   * none of them becomes a generic USBDErrorException.
   */
  private final static Pattern errorRE = Pattern.compile("Error: \\((-?\\d+)\\) - \"(.*)\"");
  private final static Pattern crcErrorRE = Pattern.compile("Invalid read checksum, expected (.*)\\((\\d+)\\)  calculated (\\d+)");
  private final static Pattern badCommandErrorRE = Pattern.compile("Bad Command: '(.*)'");

  private static USBDException asException(int code, String msg) {
    Matcher crcMatch = crcErrorRE.matcher(msg);
    if (crcMatch.matches()) {
      String expected = crcMatch.group(1);
      long parsed = Long.parseLong(crcMatch.group(2));
      long calculated = Long.parseLong(crcMatch.group(3));
      return new USBDCRCException(expected, parsed, calculated);
    }
    Matcher badMatch = badCommandErrorRE.matcher(msg);
    if (badMatch.matches())
      return new USBDBadCommandException(badMatch.group(1));
    return new USBDErrorException(code, msg);
  }

  public static void checkError(String s) throws USBDException {
    if (s == null)
      throw new USBDNullResponseException();

    // A line reading "Bootloader" in the middle of a reply means the device restarted.
    if (s.trim().equals("Bootloader"))
      throw new USBDUnexpectedResponseException("Device was reset during a command!");

    Matcher errorMatch = errorRE.matcher(s);
    if (errorMatch.matches()) {
      throw asException(Integer.parseInt(errorMatch.group(1)), errorMatch.group(2));
    }
  }

  /**
   * Matches status lines the device sends on its own: three digits, " - ", one digit, " -". They
   * are skipped inside replies.
   */
  private final static Pattern logcanRE = Pattern.compile("\\d\\d\\d - \\d -.*");

  /**
   * Sends the command line and, when data is given, the data followed by its decimal CRC32, with
   * one trailing newline left out of the sum. Lines are collected, each with a 10-second timeout,
   * until one ends in OK. When lines came before it, the last is the device's decimal CRC32 over
   * the others, each with CR LF added back. The checksum line is removed from the returned list.
   */
  private List<String> sendCommand(String cmd, String data) throws FTD2xxException, USBDException, IOException {
    List<String> ret = new ArrayList<String>();

    // Send the command in one packet, with CR LF
    write(cmd + "\r\n");

    CRC32 crc32 = new CRC32();

    if (data != null) {
      crc32.update(data.replaceAll("\n$", "").getBytes(charsetUtf8));
      write(data + crc32.getValue() + "\r\n");
    }

    for (;;) {
      String s = readLine(10000);

      // A timeout gives null here, and checkError turns it into USBDNullResponseException. Device
      // errors are raised before any further lines are read.
      checkError(s);

      // ignore logcan notes
      // "302 - 4 - USBDMicroswitch	info sent up by device"
      if (logcanRE.matcher(s).matches())
        continue;

      // Got everything?
      if (s.endsWith("OK")) {
        // A reply that is just OK skips the checksum check and returns an empty list.
        if (ret.size() > 0) {
          String sum = ret.remove(ret.size() - 1);
          long crc;
          try {
            crc = Long.parseLong(sum);
          } catch (NumberFormatException e) {
            throw new USBDUnexpectedResponseException("Expected checksum: " + sum);
          }

          crc32.reset();
          for (String s1 : ret) {
            crc32.update((s1 + "\r\n").getBytes(charsetUtf8));
          }

          if (crc32.getValue() != crc) {
            // A mismatch raises USBDCRCException, which request handles by flushing and sending
            // the command again.
            throw new USBDCRCException(sum, crc, crc32.getValue());
          }
        }
        return ret;
      }

      // Not ok, so keep looking for OK
      ret.add(s);
    }
  }

  public static void delay(long millis) throws USBDException {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // An interrupted wait becomes a device exception, so callers handle it like any other
      // command failure.
      throw new USBDException("Sleep interrupted");
    }
    return;
  }

  /**
   * Pause for 100ms.
   */
  public static void pause() {
    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
      // An interrupt only shortens the pause; the caller carries on.
      logger.debug("Pause interrupted.");
    }
  }

  /**
   * Turns a device reply into an int, or raises USBDException quoting the text. For example, "42"
   * gives 42 and "4x" raises.
   */
  static int requireInt(String value) throws USBDException {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new USBDException("device returned '" + value + "' but integer expected", e);
    }
  }

  static double requireDouble(String value) throws USBDException {
    try {
      return Double.parseDouble(value);
    } catch (NumberFormatException e) {
      throw new USBDException("device returned '" + value + "' but doube expected", e);
    }
  }

  static <E extends Enum<E>> E enumValue(Class<E> type, String value) throws USBDException {
    try {
      // English upper-casing keeps the mapping the same under any default locale, so "firmware"
      // always maps to the constant FIRMWARE.
      return Enum.valueOf(type, value.toUpperCase(Locale.ENGLISH));
    } catch (IllegalArgumentException e) {
      throw new USBDException("device returned '" + value + "', unknown for " + type.getSimpleName());
    }
  }

}
