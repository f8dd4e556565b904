/*
 * Shows a technical-support request window built on ContactFrame. The constructor adds a "send
 * logs" checkbox, registers a set of diagnostic attachments (more of them on Windows), and adds a
 * Screenshot button that opens a separate capture window. Each attachment is an anonymous
 * ContactAttachment or FileAttachment that gathers its data in getText or getFile, in some cases
 * by running an OS tool or writing a temp file. Every attachment except the screenshot overrides
 * include() to read the checkbox. The screenshot attachment instead reads the shared screenshot
 * field, which the capture window sets. Static helpers open the window prefilled for an error, an
 * export or a PTE log.
 */
package com.beldevia.ui;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.data.SystemPrefs;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class TechSupportFrame extends ContactFrame
{
  /**
   * Starts selected. The include() of every attachment except the screenshot returns its state, so
   * clearing it drops those attachments together.
   */
  private final JCheckBox sendLogs;
  
  private static final Logger logger = Logger.getLogger(TechSupportFrame.class);

  private static final String detailsLabelText = "<html>Please give us as much information as you can, including error messages, background, history, theories, etc.</html>";

  public TechSupportFrame(String defaultDetails, String specialTitle, String specialTextAttachment)
  {
    // The fifth argument is true only when specialTitle is exactly "Export", so specialTitle must
    // not be null.
    super
    (
        "Technical Support",
        defaultDetails,
        detailsLabelText,
        true,
        specialTitle.equals("Export"),
        "https://support-upload.example/scripts/upload/"
    );
    
    taDetails.setToolTipText("Please note any steps that led up to the problem or that reproduce it");

    LeftBox sendLogsPanel = new LeftBox(BoxLayout.Y_AXIS);
    sendLogsPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    sendLogsPanel.add(sendLogs = new JCheckBox("Send logs and system information"));
    sendLogs.setMnemonic(KeyEvent.VK_L);
    sendLogs.setSelected(true);
    sendLogs.setToolTipText("Includes information about your hardware and operating system as well as error logs--click 'Preview' to see for yourself");
    sendLogsPanel.setAlignmentX(0.0f);
    // Index 0 puts the checkbox panel ahead of whatever ContactFrame already placed in lowerPanel.
    lowerPanel.add(sendLogsPanel, 0);

    addSpecialAttachment(specialTitle, specialTextAttachment);
    
    // The attachment fields are declared below the constructor, but field initializers run right
    // after super() returns, so they are already non-null here.
    attach(screenshotAttach);

    attach(USBInfo);
    
    attach(javaSysInfo);

    attach(userPrefs);

    attach(systemPrefs);

    attach(adminPrefs);

    attach(juiLog);
    
    attach(systemInfo);

    attach(calibration);
    
    // These five attachments are registered only on Windows, because their paths and tools
    // (registry EDID dump, windir, install logs) are Windows-specific.
    if(Platform.isWindows())
    {
      attach(PTELog);
      attach(BootPrepareLog);
      attach(installLog);
      attach(EDID);
      attach(dpInstLog);
    }
    
    JButton screenshotButton = new JButton();

    screenshotButton.setAction(new AbstractAction("Screenshot")
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Hides the support window so it is not in the capture. The windowClosed listener shows it
        // again once the capture window is disposed, which OK, Clear and the close box all do.
        parentFrame.setVisible(false);

        final TFrame frame = new TFrame("Screenshot");
        frame.setAlwaysOnTop(true);
        frame.addWindowListener(new WindowAdapter()
        {
          @Override
          public void windowClosed(WindowEvent e) 
          {
            parentFrame.setVisible(true);
          }
        });
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(new JLabel("Display the screen you want to capture beneath this window and click 'Capture'."), BorderLayout.NORTH);

        final JPanel screenShotPanel = new JPanel(new BorderLayout());
        screenShotPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        
        // When the window is reopened after an earlier capture, the existing image is shown again.
        if(screenshot != null)
          screenShotPanel.add(screenshot.getPanel(), BorderLayout.CENTER);
        
        frame.add(screenShotPanel, BorderLayout.CENTER);

        JPanel p = new JPanel();

        JButton b;
        p.add(b = new JButton(new AbstractAction("Capture")
        {
          @Override
          public void actionPerformed(ActionEvent arg0)
          {
            // The tick is set before the capture finishes, so the button is marked even while the
            // worker thread is still sleeping.
            screenshotButton.setIcon(tick);
            // The capture window is hidden, not disposed, so windowClosed does not fire and the
            // support window stays hidden during the capture.
            frame.setVisible(false);
            new Thread(new Runnable()
            {
              @Override
              public void run()
              {
                // Gives the window system time to remove the hidden frame before the screen is
                // grabbed. Sleeping here on a worker thread keeps the event thread free.
                try { Thread.sleep(300); } catch(InterruptedException f) {} // wait for window to hide
                // The screenshot field is written on this worker thread, and the panel update is
                // then handed back to the event thread.
                screenshot = Screenshot.takeSnapshot();
                SwingUtilities.invokeLater(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    screenShotPanel.removeAll();
                    screenShotPanel.add(screenshot.getPanel(), BorderLayout.CENTER);
                    frame.pack();
                    frame.setVisible(true);
                    // Centering after setVisible uses the size just computed by pack for the new
                    // image.
                    frame.setLocationRelativeTo(null);
                  }
                });
              }
            }).start();
          }
        }), BorderLayout.SOUTH);
        b.setMnemonic(KeyEvent.VK_P);
        p.add(b = new JButton(new AbstractAction("OK")
        {
          @Override
          public void actionPerformed(ActionEvent arg0)
          {
            frame.dispose();
          }
        }));
        b.setMnemonic(KeyEvent.VK_O);
        p.add(b = new JButton(new AbstractAction("Clear")
        {
          @Override
          public void actionPerformed(ActionEvent arg0)
          {
            // Resetting the field makes screenshotAttach.getFile return null, so no screenshot is
            // sent.
            screenshot = null;
            screenshotButton.setIcon(null);
            screenShotPanel.removeAll();;
            frame.dispose();
          }
        }));
        b.setMnemonic(KeyEvent.VK_L);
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
   * Empty details, title and text give a plain support request with no special attachment.
   */
  public TechSupportFrame()
  {
    this("", "", "");
  }
  
  /**
   * A request about an error: the description and its details go in as the "Error" attachment.
   */
  public TechSupportFrame(String description, String details)
  {
    this("", "Error", description + "\n\n" + details);
  }
  
  /**
   * The returned button captures t and text when it is created. Each click opens a new support
   * window through sendError.
   */
  public static TButton getSendButton(final Window t, final String text)
  {
    TButton b = new TButton("", 's');
    b.setAction(new AbstractAction("Send to technical support")
    {
      @Override
      public void actionPerformed(ActionEvent arg0)
      {
        sendError(text, t);
      }
    });
    b.setMnemonic(KeyEvent.VK_S);
    return b;
  }

  public static void sendPTELog(String logText)
  {
    // The constructor already packs and shows the window, so the log attachment is added to a
    // window that is already visible.
    TechSupportFrame ts = new TechSupportFrame("Received log data from the PTE.", "", "");
    ts.attach(new ContactAttachment("PTE Debug Log", logText));
  }
  
  public static void sendError(String details, Window errorWindow)
  {
    TechSupportFrame w = new TechSupportFrame("", "Error", details);
    // errorWindow is assigned only after the constructor has displayed the frame.
    w.errorWindow = errorWindow;
  }
  
  public static void sendExport(final File exportFile)
  {
    TechSupportFrame ts = new TechSupportFrame("", "Export", "");
    // Returns the caller's export file as it is, with no temp copy.
    ts.attach(new ContactAttachment("Attached sessions")
    {
      @Override
      public File getFile() throws Exception
      {
        return exportFile;
      }
    });
  }
  
  /**
   * Writes a Windows system report into a temp file and blocks until the tool exits. The file is
   * returned whatever the exit status. XP uses msinfo32 with an absolute report path. Windows 8
   * uses dxdiag without -64bit, and other versions use dxdiag with -64bit.
   */
  private File getMSSysInfo() throws Exception
  {
    updateStatusLabel("Getting Windows system info");
    String arguments;
    File file = Platform.createTempFile("sysinfo", ".txt");
    if(Platform.isXP())
      arguments = System.getenv("ProgramFiles") + "\\common files\\microsoft shared\\msinfo\\msinfo32 " +
                  "/categories +ComponentsStorage+SWEnvDrivers /report " + file.getAbsolutePath();
    else if(Platform.isWindows8())
      arguments = "dxdiag.exe -whql:off -t"+file.getName();
    else
      arguments = "dxdiag.exe -whql:off -64bit -t"+file.getName();
    
    // Splitting on spaces would break up any space in the ProgramFiles path, so the XP command is
    // rebuilt below as explicit arguments. The joined string is kept only for the debug log.
    String array[]= arguments.split(" ");
    if(Platform.isXP())
      array = new String[] { System.getenv("ProgramFiles") + "\\common files\\microsoft shared\\msinfo\\msinfo32",
                             "/categories", "+ComponentsStorage+SWEnvDrivers", "/report", file.getAbsolutePath() };
    
    logger.debug("Collecting MS system info with '"+arguments+"'");
    // dxdiag gets only the file name after -t. Running it with the temp file's parent as the
    // working directory makes that relative name land on the file that is returned.
    Process process = Runtime.getRuntime().exec(array, null, file.getParentFile());
    process.waitFor();
    
    return file;
  }

  /**
   * Copies system_profiler's XML from its standard output, line by line, into a .spx temp file.
   * Reading until end of stream also waits for the tool to finish writing.
   */
  private File getSystemProfilerInfo() throws Exception
  {
    updateStatusLabel("Getting Mac system info");
    File file = Platform.createTempFile("sysinfo", ".spx");
    Process process = Runtime.getRuntime().exec(new String[] { "/usr/sbin/system_profiler", "-xml",  "-detailLevel", "basic" });
    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
    PrintWriter out = null;
    try
    {
      out = new PrintWriter(new FileOutputStream(file));
      String line;
      while((line = in.readLine()) != null)
        out.println(line);
      out.flush();
    }
    finally
    {
      if(out != null)
        out.close();
      in.close();
    }
    return file;
  }
  
  ContactAttachment javaSysInfo = new ContactAttachment("Java system information")
  {
    @Override
    public String getText()
    {
      Runtime runtime = Runtime.getRuntime();
      long maxMemory = runtime.maxMemory();
      // Heap that is not yet allocated (max minus total) counts as free. For example, max 1000 MB,
      // total 400 MB and free 100 MB give 700 MB free.
      long totalFreeMemory = runtime.freeMemory()+(maxMemory-runtime.totalMemory());
      // Rounds to two decimals: a ratio of 0.12345 becomes 1234.5, rounds to 1235 and is shown as
      // 12.35%.
      float percentFree = Math.round((float)totalFreeMemory/maxMemory*10000.0f)/100.0f;
      String str = "Free memory: " + String.valueOf(percentFree) + "% (" + ErrorDialog.displaySize(totalFreeMemory) + "/" + ErrorDialog.displaySize(maxMemory) + ")\n";
      Properties pr = System.getProperties();
      // The TreeSet sorts the property keys, and the cast below expects every key to be a String.
      TreeSet<Object> propKeys = new TreeSet<Object>(pr.keySet());
      for(Iterator<Object> it=propKeys.iterator();it.hasNext();)
      {
        String key = (String)it.next();
        str += "\n" + key + "=" + pr.get(key);
      }
      return str;
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };
  
  /**
   * Lists the PTE and EAV calibration values from SystemPrefs, each joined with ", ". For example,
   * [1.0, 2.5] gives "1.0, 2.5".
   */
  ContactAttachment calibration = new ContactAttachment("Calibration data")
  {
    @Override
    public String getText()
    {
      String text = "PTE Calibration:\n";
      List<Double> values = SystemPrefs.get().getCalibration("PTE");
      for(Double value: values)
      {
        text += value.toString() + ", ";
      }
      // The trailing ", " is cut only when something was appended, so an empty list leaves just
      // the header.
      if(!values.isEmpty())
        text = text.substring(0, text.length() - 2);
      text += "\n\nEAV Calibration:\n";
      values = SystemPrefs.get().getCalibration("EAV");
      for(Double value: values)
      {
        text += value.toString() + ", ";
      }
      if(!values.isEmpty())
        text = text.substring(0, text.length() - 2);
      
      return text;
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };
  
  /**
   * The attachment name comes from os.name at construction. getText returns null unless getFile
   * found no supported OS, in which case it carries the explanation instead of a file.
   */
  ContactAttachment systemInfo = new FileAttachment(System.getProperty("os.name") + " system info")
  {
    private String fileErrorText = null;

    @Override
    public String getText()
    {
      return fileErrorText;
    }

    @Override
    public File getFile() throws Exception
    {
      if(Platform.isWindows())
        return file = getMSSysInfo();
      else if(Platform.isMac())
        return file = getSystemProfilerInfo();
      else
      {
        fileErrorText = "No system info available for this OS.";
        return null;
      }
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };

  ContactAttachment juiLog = new ContactAttachment("JUI log file")
  {
    @Override
    public File getFile() throws Exception
    {
      updateStatusLabel("Finding JUI log");
      // This local variable shadows the juiLog field inside getFile. A missing log raises an
      // exception instead of returning a nonexistent file.
      File juiLog = new File(Prefs.getPrefs().getLogFile());
      if(!juiLog.exists())
        throw new Exception("Could not find JUI log.");
      else
        return juiLog;
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };

  ContactAttachment userPrefs = new FileAttachment("User Preferences")
  {
    @Override
    public File getFile() throws Exception
    {
      updateStatusLabel("Exporting user preferences");
      // A fresh temp file is created on each call, and the prefs are exported to it as XML. The
      // system and administrator prefs below work the same way.
      file = Platform.createTempFile("user_prefs", ".xml");
      OutputStream os = new FileOutputStream(file);
      Prefs.getPrefs().export(os);
      os.close();
      return file;
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };

  ContactAttachment systemPrefs = new FileAttachment("System Preferences")
  {
    @Override
    public File getFile() throws Exception
    {
      updateStatusLabel("Exporting system preferences");
      file = Platform.createTempFile("system_prefs", ".xml");
      OutputStream os = new FileOutputStream(file);
      SystemPrefs.get().export(os);
      os.close();
      return file;
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };

  ContactAttachment adminPrefs = new FileAttachment("Administrator Preferences")
  {
    @Override
    public File getFile() throws Exception
    {
      updateStatusLabel("Exporting administrator preferences");
      file = Platform.createTempFile("admin_prefs", ".xml");
      OutputStream os = new FileOutputStream(file);
      AdminPrefs.getPrefs().export(os);
      os.close();
      return file;
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };

  /**
   * Runs dumpedid.exe from the install directory and keeps its non-blank output lines. Any
   * exception is turned into error text with the exe path (if it was resolved) and a stack trace,
   * so this getText reports failures instead of throwing them.
   */
  ContactAttachment EDID = new ContactAttachment("Monitor EDID info")
  {
    @Override
    public String getText()
    {
      updateStatusLabel("Collecting EDID info from registry");
      StringBuilder text = new StringBuilder();
      String exeFile=null;
      try
      {
        exeFile = new File(Platform.getInstallPath(),"dumpedid\\dumpedid.exe").getAbsolutePath();
        logger.debug("Running '"+exeFile+" '");
        Process p = Runtime.getRuntime().exec(new String[] { exeFile });
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try
        {
          String line = null;
          while((line=in.readLine())!=null )
          {
            if(!line.isEmpty())
              text.append(line+"\n");
          }
        }
        finally
        {
          in.close();
        }
      }
      catch(Exception ex)
      {
        text.append("Error retrieving EDID information.\n");
        if(exeFile!=null)
          text.append(exeFile+"\n");
        text.append(ErrorDialog.getStackTraceString(ex));
      }
      return text.toString();
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };
  
  ContactAttachment PTELog = new ContactAttachment("PTE service log file")
  {
    @Override
    public File getFile() throws Exception
    {
      updateStatusLabel("Finding service log");
      // Unlike the JUI log, this path is returned without checking that the file exists. The
      // Boot-Prepare and install logs below work the same way.
      return new File(Platform.getServiceLogPath());
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };
  
  ContactAttachment BootPrepareLog = new ContactAttachment("Boot-Prepare log file")
  {
    @Override
    public File getFile() throws Exception
    {
      updateStatusLabel("Finding Boot-Prepare log");
      return new File(Platform.getBootPrepareLogPath());
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };
  
  private final ContactAttachment installLog = new ContactAttachment("Install log file")
  {
    @Override
    public File getFile() throws Exception
    {
      updateStatusLabel("Finding install/update log");
      return new File(Platform.getInstallLogPath());
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };
  
  private ContactAttachment dpInstLog = new FileAttachment("DPInst log file")
  {
    @Override
    public File getFile() throws Exception
    {
      // dpinst.log is UTF-16LE; re-encode it into a temp copy
      updateStatusLabel("Converting driver install log");
      InputStream is = new FileInputStream(new File(System.getenv("windir"), "dpinst.log"));
      Reader r = new InputStreamReader(is, "UTF-16LE");

      file = File.createTempFile("dpinst", ".log", new File(Platform.getTempPath()));
      OutputStream os = new FileOutputStream(file);
      // Java's "UTF-16" encoder writes big-endian with a byte-order mark, so the copy is
      // self-describing, unlike the BOM-less UTF-16LE source.
      Writer w = new OutputStreamWriter(os, "UTF-16");
      
      char data[] = new char[8192];
      int count;
      // read returns -1 at end of stream, which ends the loop. A blocking Reader.read into a
      // non-empty array does not return 0.
      while((count = r.read(data)) > 0)
        w.write(data, 0, count);
      
      r.close();
      w.close();
      
      return file;
    }

    @Override
    public boolean include()
    {
      return sendLogs.isSelected();
    }
  };
  
  /**
   * Unlike the other attachments, this one does not override include(). Whether it has content
   * depends only on the screenshot field set by the capture window.
   */
  private final ContactAttachment screenshotAttach = new FileAttachment("Screenshot")
  {
    @Override
    public File getFile() throws Exception
    {
      if(screenshot == null)
        return null;
      updateStatusLabel("Exporting screenshot");
      SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
      String dateString = sdfDate.format(Calendar.getInstance().getTime());
      // The temp path is joined by plain string concatenation, so it must end with a separator.
      // The timestamp pattern gives a new name for each capture taken at a different second.
      file = new File(Platform.getTempPath() + "tova-screenshot-" + dateString + ".png");
      ImageIO.write(screenshot.getImage(), "png", file);
      return file;
    }
  };
}
