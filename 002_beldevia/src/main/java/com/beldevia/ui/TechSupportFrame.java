/*
 * A technical-support dialog built on ContactFrame that gathers the user's description, an
 * optional read-only block of error text, an optional screenshot and a set of diagnostic
 * attachments. Each attachment is an anonymous ContactAttachment or FileAttachment field that
 * supplies either text through getText() or a file through getFile(). All of them except the
 * screenshot report include() from the one sendLogs checkbox. Field initializers run after super()
 * returns and before the rest of the constructor, so every attachment field is already set when
 * the constructor calls attach(). The static helpers only construct the frame, which shows itself,
 * and then adjust it.
 */
package com.beldevia.ui;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;
import com.beldevia.usbd.USBDRequest;
import com.beldevia.util.ContactAttachment;
import com.beldevia.util.FileAttachment;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * A dialog that facilitates sending system information, log files and other
 * attachments to the tech support team.
 *
 */
@SuppressWarnings("serial")
public class TechSupportFrame extends ContactFrame {
  private static final Logger logger = Logger.getLogger(TechSupportFrame.class);
  /**
   * The shared gate for the diagnostics: every attachment except the screenshot returns this box's
   * selection from include(), so unchecking it drops all logs and system information at once.
   */
  private final JCheckBox sendLogs;
  private static final String detailsLabelText = "<html>Please give us as " +
      "much information as you can, including error messages, background, " +
      "history, theories, etc.</html>";

  /**
   * specialTextAttachment must be non-null because isEmpty() is called on it; an empty string
   * means no extra text area. The constructor ends by packing and showing the frame, so callers
   * only need to construct it.
   */
  public TechSupportFrame(String defaultDetails, String specialTitle,
      String specialTextAttachment) {
    super("Technical Support", defaultDetails, detailsLabelText, true,
        "https://support.example/scripts/upload/");

    taDetails.setToolTipText("Please note any steps that led up to the problem or" +
        " that reproduce it");

    LeftBox sendLogsPanel = new LeftBox(BoxLayout.Y_AXIS);
    sendLogsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    // Assigns the final field inline while adding it; every attachment's include() reads it.
    sendLogsPanel.add(sendLogs = new JCheckBox("Send logs and system information"));
    sendLogs.setMnemonic(KeyEvent.VK_L);
    // Selected by default, so diagnostics are sent unless the user opts out.
    sendLogs.setSelected(true);
    sendLogs.setToolTipText("Includes information about your hardware and operating system" +
        " as well as error logs--click 'Preview' to see for yourself");
    sendLogsPanel.setAlignmentX(0);
    // Index 0 places this panel above whatever lowerPanel already holds.
    lowerPanel.add(sendLogsPanel, 0);

    // Only callers with special text get the extra area; sendError, for example, passes the error
    // details with the title "Error".
    if (!specialTextAttachment.isEmpty()) {
      final JTextArea taException;
      final JScrollPane scrollPane = new JScrollPane(taException = new JTextArea());
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setAlignmentX(0);

      taException.setEditable(false);
      taException.setLineWrap(true);
      taException.setWrapStyleWord(true);
      taException.setRows(3);
      taException.setText(specialTextAttachment);
      // Registered in the inherited textFields list under specialTitle, so the error text is kept
      // with the frame's other entry fields while staying read-only.
      textFields.add(new EntryField(specialTitle, taException));

      JLabel l;
      // The label goes in at index 0 and the scroll pane at index 1, which pushes the checkbox to
      // index 2 so the error text appears above it.
      sendLogsPanel.add(l = new JLabel(specialTitle),0);
      l.setAlignmentX(0);
      sendLogsPanel.add(scrollPane,1);
      scrollPane.setAlignmentX(0);
      // Deferred until queued layout work has run, so the viewport opens at the first line of a
      // long error text.
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
            JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
            verticalScrollBar.setValue( verticalScrollBar.getMinimum() );
        }
      });
    }

    // The order here is the order in which attachments are registered with ContactFrame; the
    // screenshot is first.
    attach(screenshotAttach);
    attach(this.USBInfo);
    attach(this.javaSysInfo);
    attach(this.userPrefs);
    attach(this.systemPrefs);
    attach(this.adminPrefs);
    attach(this.juiLog);
    attach(this.systemInfo);
    attach(this.calibration);

    // These four are registered only on Windows; dumpedid.exe, the windir variable and the Windows
    // log paths are used only there.
    if (Platform.isWindows()) {
      attach(this.PTELog);
      attach(installLog);
      attach(EDID);
      attach(dpInstLog);
    }

    final JButton screenshotButton = new JButton();
    screenshotButton.setAction(new AbstractAction("Screenshot") {
      public void actionPerformed(ActionEvent e) {
        // The support frame is hidden so it does not appear in the capture, and it is shown again
        // from windowClosed. With DISPOSE_ON_CLOSE that event fires both for the Close button and
        // for closing the window.
        parentFrame.setVisible(false);
        final TFrame frame = new TFrame("Screenshot");
        frame.setAlwaysOnTop(true);
        frame.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent e) {
            parentFrame.setVisible(true);
          }
        });
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.add(new JLabel("Display the screen you want to capture beneath this " +
            "window and click 'Capture'."), BorderLayout.NORTH);

        final JPanel screenShotPanel = new JPanel(new BorderLayout());
        screenShotPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // A screenshot from an earlier capture in this frame is previewed again; the field is null
        // until the first capture.
        if (screenshot != null) {
          screenShotPanel.add(screenshot.getPanel(), BorderLayout.CENTER);
        }
        frame.add(screenShotPanel, BorderLayout.CENTER);

        JPanel p = new JPanel();
        JButton b;
        p.add(b = new JButton(new AbstractAction("Capture")  {
          public void actionPerformed(ActionEvent event) {
            // The tick icon on the main button marks that a screenshot now exists and will be
            // attached.
            screenshotButton.setIcon(tick);
            // The capture frame hides itself before the snapshot so it is not captured, then swaps
            // in the new preview, re-packs to fit it and reappears centred.
            frame.setVisible(false);
            screenshot = Screenshot.takeSnapshot();
            screenShotPanel.removeAll();
            screenShotPanel.add(screenshot.getPanel(), BorderLayout.CENTER);
            frame.pack();
            frame.setVisible(true);
            frame.setLocationRelativeTo(null);
          }
        }), BorderLayout.SOUTH);
        b.setMnemonic(KeyEvent.VK_P);
        p.add(b = new JButton(new AbstractAction("Close") {
          public void actionPerformed(ActionEvent event) {
            frame.dispose();
          }
        }));
        b.setMnemonic(KeyEvent.VK_C);

        frame.add(p, BorderLayout.SOUTH);

        frame.pack();
        frame.setVisible(true);
        frame.setLocationRelativeTo(null);
      }
    });
    screenshotButton.setMnemonic(KeyEvent.VK_N);
    screenshotButton.setToolTipText("Takes a snapshot of the screen--helpful for hard-to-describe display issues");
    attachmentsPanel.add(screenshotButton);


    pack();
    setLocationRelativeTo(null);
    setVisible(true);
  }

  /**
   * Empty details and an empty special text, so no error area is shown.
   */
  public TechSupportFrame() {
    this("","","");
  }

  /**
   * Create a button that will bring up a tech support frame when clicked.
   *
   * @param t The parent of the frame.
   * @param text A description of the error to be sent.
   * @return A TButton.
   */
  public static TButton getSendButton(final Window t, final String text) {
    TButton b = new TButton("", 's');
    b.setAction(new AbstractAction("Send to technical support") {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Opens a new support frame with the captured text in its Error area and records t as the
        // window the error came from.
        sendError(text, t);
      }
    });
    b.setMnemonic(KeyEvent.VK_S);
    return b;
  }

  /**
   * Send a tech support frame with the end result of the PTE's debug log file.
   * @param logText The contents of the PTE debug log.
   */
  public static void sendPTELog(String logText) {
    // The log is attached after construction, so it is added to a frame that is already visible
    // and comes after the default attachments.
    TechSupportFrame ts = new TechSupportFrame("Received log data from the PTE.", "", "");
    ts.attach(new ContactAttachment("PTE Debug Log", logText));
  }

  /**
   * Bring up a tech support frame already completed with an error message.
   *
   * @param details A description of the error to be sent.
   */
  public static void sendError(String details, Window errorWindow) {
    TechSupportFrame w = new TechSupportFrame("", "Error", details);
    // errorWindow is set only after the constructor has already shown the frame.
    w.errorWindow = errorWindow;
  }

  /**
   * Run through USBD.queue by USBInfo.getText(). It issues the user, serial, credit and versions
   * commands and a "getstatus" request in turn, one line each, and lets any USBDException or
   * IOException escape so the future reports it.
   */
  private static final USBDRequest<String> getDeviceInfo = new USBDRequest<String>() {
    @Override public String run(USBD device) throws USBDException, IOException {
      StringBuilder text = new StringBuilder();
      text.append("\nReport type: ").append(USBDCommands.user.run(device));
      text.append("\nSerial number: ").append(USBDCommands.serial.run(device));
      text.append("\nCredits Remaining: ").append(USBDCommands.credit.run(device));
      text.append("\nDevice version(s): ");
      for (USBDCommands.DeviceVersion version : USBDCommands.versions.run(device)) {
        text.append("\n").append(version);
      }
      text.append("\nHardware Errors: ");
      for (String status : device.request("getstatus", null)) {
        text.append("\n").append(status);
      }
      return text.toString();
    }
  };

  /**
   * On XP it runs msinfo32 with an absolute report path. Otherwise it runs dxdiag with -t and the
   * bare file name, using the temp file's parent as working directory so the name resolves to that
   * file. waitFor() blocks until the tool exits, so the report has been written by the time the
   * file is returned.
   */
  private File getMSSysInfo() throws Exception {
    updateStatusLabel("Getting Windows system info");
    // collect the ms system information
    File file = Platform.createTempFile("sysinfo", ".txt");
    final String arguments;
    final String[] args;
    if (Platform.isXP()) { // only XP uses msinfo
      // passed as separate arguments so paths containing spaces stay intact
      args = new String[] {
          System.getenv("ProgramFiles") + "\\common files\\microsoft shared\\msinfo\\msinfo32",
          "/categories", "+ComponentsStorage+SWEnvDrivers",
          "/report", file.getAbsolutePath()};
      // The joined string is used only in the debug log line below.
      arguments = String.join(" ", args);
    } else { // later versions use dxdiag
      // "-t" and the name form one token, so splitting on spaces gives three arguments:
      // dxdiag.exe, -64bit and -t followed by the file name.
      arguments = "dxdiag.exe " + "-64bit " + "-t" + file.getName();
      args = arguments.split(" ");
    }

    logger.debug("Collecting MS system info with '"+arguments+"'");
    Process process = Runtime.getRuntime().exec(args, null, file.getParentFile());
    process.waitFor();
    return file;
  }

  /**
   * Streams system_profiler's XML output into a .spx temp file line by line. Reading to end of
   * stream means the file holds the whole report when it is returned.
   */
  private File getSystemProfilerInfo() throws Exception {
    updateStatusLabel("Getting Mac system info");
    File file = Platform.createTempFile("sysinfo", ".spx");
    Process process = Runtime.getRuntime().exec(
        new String[] {"/usr/sbin/system_profiler", "-xml", "-detailLevel", "basic"});
    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
    try {
      PrintWriter out = new PrintWriter(new FileOutputStream(file));
      try {
        String line;
        while ((line = in.readLine()) != null) {
          out.println(line);
        }
        out.flush();
      } finally {
        // The nested finally blocks close the writer and then the reader even when copying fails.
        out.close();
      }
    } finally {
      in.close();
    }
    return file;
  }

  /**
   * Queries the attached device with a five-second limit. For each failure it reports a specific
   * message followed by the last report type and serial number saved in Prefs.
   */
  ContactAttachment USBInfo = new ContactAttachment("USB Device Info") {
    private String savedDeviceInfo() {
      StringBuilder sb = new StringBuilder();
      sb.append("\n(Last report type: ");
      sb.append(Prefs.getPrefs().getLastReportType()).append(')');
      sb.append("\n(Last serial number: ");
      sb.append(Prefs.getPrefs().getLastSerialNumber()).append(')');
      return sb.toString();
    }
    @SuppressWarnings("null")
    @Override public String getText() {
      Throwable t = null;
      try {
        // get() with a timeout keeps a stalled device from blocking the attachment indefinitely; a
        // timeout goes to the timeout branch.
        return USBD.queue(USBD.IGNORE_EXCEPTIONS, getDeviceInfo)
            .get(5, TimeUnit.SECONDS);
      } catch (ExecutionException e) {
        // ExecutionException wraps whatever getDeviceInfo threw. A missing device gets its own
        // message, and any other cause falls through to the generic message that ends with the
        // cause's toString().
        t = e.getCause();
        if (t instanceof USBDDeviceMissingException) {
          return new StringBuilder("No T.O.V.A. device detected.")
              .append(savedDeviceInfo()).toString();
        }
      } catch (TimeoutException e) {
        return new StringBuilder("Attempt to get USB device info timed out.")
            .append(savedDeviceInfo()).toString();
      } catch (Exception e) {
        // Any other failure, such as an interruption while waiting, is kept for the generic error
        // text below.
        t = e;
      }
      return new StringBuilder("Error retrieving USB device info.")
          .append(savedDeviceInfo()).append("\n\n").append(t.toString()).toString();
    }
    @Override
    public boolean include() {
      return sendLogs.isSelected();
    }
  };

  ContactAttachment javaSysInfo = new ContactAttachment("Java system information") {
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override public String getText() {
      // Report free heap memory
      Runtime runtime = Runtime.getRuntime();
      // Free memory is the free space in the current heap plus the heap not yet allocated. For
      // example, with a 1000 MB maximum, 400 MB total and 100 MB free, that gives 100 + 600 = 700
      // MB.
      long maxMemory = runtime.maxMemory();
      long totalFreeMemory = runtime.freeMemory() + (maxMemory - runtime.totalMemory());
      // Scaling by 10000, rounding and dividing by 100 keeps two decimals: 700/1000 gives 7000 and
      // then 70.0%, and a ratio of 0.123456 becomes 1234.56, then 1235, then 12.35%.
      float percentFree = (float) totalFreeMemory / maxMemory * 10000;
      percentFree = (float) Math.round(percentFree) / 100;
      String str = "Free memory: " + String.valueOf(percentFree) + "% ("+
          ErrorDialog.displaySize(totalFreeMemory)+"/"+ErrorDialog.displaySize(maxMemory)+")" + "\n";
      Properties pr = System.getProperties();
      // Copying the keys into a TreeSet lists the properties in sorted key order; the raw cast is
      // needed because keySet() is a Set of Object.
      TreeSet<Object> propKeys = new TreeSet<Object>((Collection) pr.keySet());
      for(Iterator<Object> it = propKeys.iterator() ; it.hasNext() ; ){
        String key = (String)it.next();
        str += "\n"+key+"="+pr.get(key);
      }
      return str;
    }

    @Override
    public boolean include() {
      return sendLogs.isSelected();
    }
  };

  /**
   * Lists the PTE values and then the EAV values from SystemPrefs, each as a comma-separated line
   * under its own heading.
   */
  ContactAttachment calibration = new ContactAttachment("Calibration data") {
    @Override public String getText() {
      String text = "PTE Calibration:\n";
      List<Double> values = SystemPrefs.get().getCalibration("PTE");
      for (Double value : values) {
        text += value.toString() + ", ";
      }
      // The trailing ", " is removed only when values were appended: [1.0, 2.5] gives "1.0, 2.5, "
      // and is cut to "1.0, 2.5", while an empty list leaves the heading untouched.
      text = text.substring(0, text.length() - (values.isEmpty() ? 0 : 2)) + "\n\nEAV Calibration:\n";
      values = SystemPrefs.get().getCalibration("EAV");
      for (Double value : values) {
        text += value.toString() + ", ";
      }
      return text.substring(0, text.length() - (values.isEmpty() ? 0 : 2));
    }
    @Override public boolean include() {
      return sendLogs.isSelected();
    }
  };

  /**
   * The display name includes the running OS name. getText() returns null unless getFile() has
   * already run on an unsupported OS, so the explanatory text depends on getFile() being called
   * first.
   */
  ContactAttachment systemInfo = new FileAttachment(System.getProperty("os.name") + " system info") {
    private String fileErrorText = null;
    @Override public String getText() {
      return fileErrorText;
    }

    @Override
    public File getFile() throws Exception {
      if (Platform.isWindows()) {
        // file is the inherited FileAttachment field; it is assigned before returning so the
        // attachment keeps a reference to the generated report.
        file = getMSSysInfo();
        return file;
      }
      else if (Platform.isMac()) {
        file = getSystemProfilerInfo();
        return file;
      }
      else {
        // With no file to send, the message returned by getText() tells support why nothing was
        // attached.
        fileErrorText = "No system info available for this OS.";
        return null;
      }
    }
    @Override
    public boolean include() {
      return sendLogs.isSelected();
    }
  };

  ContactAttachment juiLog = new ContactAttachment("JUI log file") {
    @Override
    public File getFile() throws Exception {
      updateStatusLabel("Finding JUI log");
      // Unlike the service and install logs, this path is checked, and a missing file raises an
      // exception with a readable message instead of returning a nonexistent file.
      File juiLog = new File(Prefs.getPrefs().getLogFile());
      if (!juiLog.exists()) {
        throw new Exception("Could not find JUI log.");
      }
      return juiLog;
    }
    @Override
    public boolean include() {
      return sendLogs.isSelected();
    }
  };

  ContactAttachment userPrefs = new FileAttachment("User Preferences") {
    @Override
    public File getFile() throws Exception {
      updateStatusLabel("Exporting user preferences");
      // Each preferences attachment exports its store as XML into a new temp file that is closed
      // before the file is returned.
      file = Platform.createTempFile("user_prefs", ".xml");
      OutputStream os = new FileOutputStream(file);
      Prefs.getPrefs().export(os);
      os.close();
      return file;
    }
    @Override
    public boolean include() {
      return sendLogs.isSelected();
    }
  };
  ContactAttachment systemPrefs = new FileAttachment("System Preferences") {
    @Override
    public File getFile() throws Exception {
      updateStatusLabel("Exporting system preferences");
      file = Platform.createTempFile("system_prefs", ".xml");
      OutputStream os = new FileOutputStream(file);
      SystemPrefs.get().export(os);
      os.close();
      return file;
    }
    @Override
    public boolean include() {
      return sendLogs.isSelected();
    }
  };
  ContactAttachment adminPrefs = new FileAttachment("Administrator Preferences") {
    @Override
    public File getFile() throws Exception {
      updateStatusLabel("Exporting administrator preferences");
      file = Platform.createTempFile("admin_prefs", ".xml");
      OutputStream os = new FileOutputStream(file);
      AdminPrefs.getPrefs().export(os);
      os.close();
      return file;
    }
    @Override
    public boolean include() {
      return sendLogs.isSelected();
    }
  };

  /***************************************************************************
   * Windows-specific attachments
   **************************************************************************/

  ContactAttachment EDID = new ContactAttachment("Monitor EDID info") {
    // Runs dumpedid.exe from the dumpedid folder beside the jar's directory and keeps only the
    // non-empty output lines. Any failure is turned into error text, so this attachment never
    // throws.
    @Override public String getText() {
      updateStatusLabel("Collecting EDID info from registry");
      StringBuilder text = new StringBuilder();
      // Remains null if resolving the jar path fails, in which case the error text leaves out the
      // executable path.
      String exeFile = null;
      try {
        exeFile = new File(Platform.getJarPath().getParentFile(),
            "dumpedid\\dumpedid.exe").getAbsolutePath();
        logger.debug("Running '" + exeFile + " '");
        final Process process = Runtime.getRuntime().exec(new String[] {exeFile});
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
          String line = null;
          while ((line = in.readLine()) != null) {
            if (!line.isEmpty()) {
              text.append(line + "\n");
            }
          }
        } finally {
          in.close();
        }
      }
      catch (Exception ex) {
        text.append("Error retrieving EDID information.\n");
        if (exeFile != null) {
          text.append(exeFile + "\n");
        }
        text.append(ErrorDialog.getStackTraceString(ex));
      }
      return text.toString();
    }
    @Override public boolean include() {
      return sendLogs.isSelected();
    }
  };


  ContactAttachment PTELog = new ContactAttachment("PTE service log file") {
    @Override
    public File getFile() throws Exception {
      updateStatusLabel("Finding service log");
      // The service log path is returned without checking that the file exists.
      return new File(Platform.getServiceLogPath());
    }
    @Override
    public boolean include() {
      return sendLogs.isSelected();
    }
  };

  private final ContactAttachment installLog = new ContactAttachment("Install log file") {
    @Override
    public File getFile() throws Exception {
      updateStatusLabel("Finding install/update log");
      // Like the service log, the install log path is returned without checking that the file
      // exists.
      return new File(Platform.getInstallLogPath());
    }
    @Override
    public boolean include() {
      return sendLogs.isSelected();
    }
  };

  /**
   * Re-encodes the driver installer's log from UTF-16LE into Java's "UTF-16" charset, which writes
   * big-endian with a byte-order mark, so readers can detect the encoding.
   */
  private ContactAttachment dpInstLog = new FileAttachment("DPInst log file") {
    @Override
    public File getFile() throws Exception {
      updateStatusLabel("Converting driver install log");
      final InputStream is = new FileInputStream(new File(System.getenv("windir"),
          "dpinst.log"));
      final Reader r = new InputStreamReader(is, "UTF-16LE");
      // Unlike the other temp files, this one is created with File.createTempFile in the directory
      // given by Platform.getTempPath().
      file = File.createTempFile("dpinst", ".log", new File(Platform.getTempPath()));
      final OutputStream os = new FileOutputStream(file);
      final Writer w = new OutputStreamWriter(os, "UTF-16");
      char[] data = new char[8192];
      int count;
      // read() returns -1 at end of stream, which ends the loop; every positive count is written
      // out unchanged.
      while ((count = r.read(data)) > 0) {
        w.write(data, 0, count);
      }
      r.close();
      w.close();
      return file;
    }
    @Override
    public boolean include() {
      return sendLogs.isSelected();
    }
  };

  /**
   * This attachment has no include() override, so a captured screenshot is sent whether or not the
   * logs checkbox is selected.
   */
  private final ContactAttachment screenshotAttach = new FileAttachment("Screenshot") {
    @Override
    public File getFile() throws Exception {
      if (screenshot == null) {
        // Returning null skips the attachment when no capture was made.
        return null; // don't attach if no screenshot was taken
      }
      updateStatusLabel("Exporting screenshot");
      SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
      String dateString = sdfDate.format(Calendar.getInstance().getTime());
      // A timestamp down to the second is appended directly to the getTempPath() string, so
      // captures taken at different times get distinct names.
      file = new File(Platform.getTempPath() + "tova-screenshot-"+dateString+".png");
      ImageIO.write(screenshot.getImage(), "png", file);
      return file;
    }
  };

}
