package com.beldevia.util;

import com.beldevia.data.Prefs;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Manages the logging framework for per-user or shared logging. Handles log rotation.
 *
 */
public class LoggerSettings {
    private static final long LOG_FILE_MAX_LENGTH = 10000000L; // 10 MB
    private static RollingFileAppender fileAppender = null;
    private static Logger root = null;
    private static Logger usbdLogger = null;
    private static Logger ftdiLogger = null;
    private static Logger dbLogger = null;
    private static Logger dataLogger = null;
    private static Logger hibernateLogger = null;

    public static void rollOver() {
        if (fileAppender != null) {
            fileAppender.rollOver();
        }
    }

    public static void initLogging() { update(false); }
    public static void initSharedLogging() { update(true); }

    private static void update(boolean isShared) {
        // Reset logging levels while we reset the logging parameters
        if(root != null) root.setLevel(Level.OFF);
        if(usbdLogger != null) usbdLogger.setLevel(Level.OFF);
        if(ftdiLogger != null) ftdiLogger.setLevel(Level.OFF);
        if(dbLogger != null) dbLogger.setLevel(Level.OFF);
        if(dataLogger != null) dataLogger.setLevel(Level.OFF);
        if(hibernateLogger != null) hibernateLogger.setLevel(Level.OFF);

        Prefs prefs = Prefs.getPrefs();
        String logFileName = prefs.getLogFile();
        if(isShared) {
            logFileName = Platform.getSharedTOVAPath() + "system_jui.log";
        } else {
            if(logFileName.isEmpty()) {
                logFileName = Platform.getUserTOVAPath() + "tova_8_jui.log";
                prefs.setLogFile(logFileName);
            }
        }

        // Try to create the logging directory before using it
        File logFile = new File(logFileName);
        File parentDir = new File(logFile.getParent());
        if(!parentDir.exists()) parentDir.mkdirs();

        // Check the log file isn't read-only
        if (logFile.exists() && !logFile.canWrite()) {
            System.err.println("Tova8: Can't write log.");
            //Rename and continue. Also for debugging
            if(!logFile.renameTo(new File(logFileName + ".readonly")))
                System.err.println("Tova8: Rename log failed!");
        }

        // Update our stored pointers to the root and each package's logger
        root = Logger.getRootLogger();
        usbdLogger = Logger.getLogger("com.beldevia.usbd");
        ftdiLogger = Logger.getLogger("com.ftdichip.ftd2xx");
        dbLogger = Logger.getLogger("com.beldevia.db");
        dataLogger = Logger.getLogger("com.beldevia.data");
        hibernateLogger = Logger.getLogger("org.hibernate");

        //Set the right logging level if we're logging or reset from above
        if(prefs.getLogToFile() || prefs.getLogToStdOut()) {
            root.setLevel(Level.toLevel(prefs.getThreshold()));
            usbdLogger.setLevel(Level.toLevel(prefs.getUsbdThreshold()));
            ftdiLogger.setLevel(Level.toLevel(prefs.getUsbdThreshold()));
            dbLogger.setLevel(Level.toLevel(prefs.getDbThreshold()));
            dataLogger.setLevel(Level.toLevel(prefs.getDbThreshold()));
            hibernateLogger.setLevel(Level.toLevel(prefs.getDbThreshold()));
        } else {
            root.setLevel(Level.OFF);
            usbdLogger.setLevel(Level.OFF);
            ftdiLogger.setLevel(Level.OFF);
            dbLogger.setLevel(Level.OFF);
            dataLogger.setLevel(Level.OFF);
            hibernateLogger.setLevel(Level.OFF);
        }

        // Reset the logging appenders for the root logger
        root.removeAllAppenders();
        PatternLayout patternLayout = new PatternLayout("%d{ISO8601} %5p %c{1}.%M:%L - %m%n");
        ConsoleAppender conAppender;

        // Setup the file appender if logging to file is enabled
        if(prefs.getLogToFile()) {
            fileAppender = new RollingFileAppender();
            fileAppender.setLayout(patternLayout);
            fileAppender.setMaximumFileSize(LOG_FILE_MAX_LENGTH);
            fileAppender.setMaxBackupIndex(10);
            fileAppender.setFile(logFileName);
            fileAppender.activateOptions();
            root.addAppender(fileAppender);
        }

        // Setup the console appender if it's a choice for that logger
        conAppender = new ConsoleAppender(patternLayout);
        if(prefs.getLogToStdOut() && root.getAppender("stdout") == null)
            root.addAppender(conAppender);
    }
}
