/*
 * Configures log4j for the application, either from fixed shared-mode settings or from the user's
 * Prefs. initLogging and initSharedLogging both run update. update switches off the loggers it set
 * up on an earlier run, picks the log file and thresholds, makes sure the log directory exists and
 * moves an unwritable log aside. It then sets levels on the root logger and five named loggers,
 * and replaces the root's appenders. The file appender is held in a static field so rollOver can
 * force a new file later.
 */
package com.beldevia.util;

import com.beldevia.data.Prefs;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Keeps track of logging preferences and updates them as needed.
 *
 */
public class LoggerSettings {
	/**
	 * Ten million bytes per file; with a max backup index of 10 this allows the current file plus
	 * ten rolled copies.
	 */
	private static final long LOG_FILE_MAX_LENGTH = 10 * 1000 * 1000;

	/**
	 * Stays null until an update with file logging on creates it, which is why rollOver checks for
	 * null.
	 */
	private static RollingFileAppender fileAppender = null;
	/** Root logger for the application. */
	private static Logger root = null;
	/**
	 * These references are kept only so the next update can switch the previous loggers off before
	 * reconfiguring.
	 */
	private static Logger usbdLogger = null;
	private static Logger ftdiLogger = null;
	private static Logger dbLogger = null;
	private static Logger dataLogger = null;
	private static Logger hibernateLogger = null;

	/**
	 * Causes the log file to rollover/transition to a new log file.
	 */
	public static void rollOver() {
		if (fileAppender != null)
			fileAppender.rollOver();
	}

	/**
	 * Reads every setting from Prefs, filling in a default log file path if none is stored.
	 */
	public static void initLogging() {
		update(false);
	}

	/**
	 * Uses fixed settings: file and console output, DEBUG for the root and device loggers, and
	 * WARN for the db, data and Hibernate loggers.
	 */
	public static void initSharedLogging() {
		update(true);
	}

	/**
	 * Updates the log4j priority threshold for various loggers within the
	 * application.
	 */
	private static void update(boolean isShared) {

		// Release original loggers
		if (root != null)
			root.setLevel(Level.OFF);
		if (usbdLogger != null)
			usbdLogger.setLevel(Level.OFF);
		if (ftdiLogger != null)
			ftdiLogger.setLevel(Level.OFF);
		if (dbLogger != null)
			dbLogger.setLevel(Level.OFF);
		if (dataLogger != null)
			dataLogger.setLevel(Level.OFF);
		if (hibernateLogger != null)
			hibernateLogger.setLevel(Level.OFF);

		String logFileName = null;
		boolean logToFile = false;
		boolean logToConsole = false;
		String threshold = null;
		String usbdThreshold = null;
		String dbThreshold = null;

		if (isShared) {
			logFileName = Platform.getSharedTOVAPath() + "system_jui.log";
			logToFile = true;
			logToConsole = true;
			threshold = "DEBUG";
			usbdThreshold = "DEBUG";
			dbThreshold = "WARN";
		} else {

			// Load settings
			Prefs prefs = Prefs.getPrefs();

			// Make log file if none has been defined
			logFileName = prefs.getLogFile();
			// An empty stored name means none was chosen; the default is written back so later
			// reads of Prefs see the same path.
			if (logFileName.isEmpty()) {
				logFileName = Platform.getUserTOVAPath() + "tova_8_jui.log";
				prefs.setLogFile(logFileName);
			}

			// Load settings
			logToFile = prefs.getLogToFile();
			logToConsole = prefs.getLogToStdOut();
			threshold = prefs.getThreshold();
			usbdThreshold = prefs.getUsbdThreshold();
			dbThreshold = prefs.getDbThreshold();
		}

		// Create parent directory
		File logFile = new File(logFileName);
		File logDir = new File(logFile.getParent());
		if (!logDir.exists())
			logDir.mkdirs();

		// Check permissions
		if (logFile.exists() && !logFile.canWrite()) {
			System.err.println("Tova8: Can't write log.");
			// Moving the unwritable file to a ".readonly" name frees the original path for the
			// file appender; a failed rename is only reported to stderr.
			if (!logFile.renameTo(new File(logFileName + ".readonly")))
				System.err.println("Tova8: Rename log failed!");
		}

		// Grab loggers
		root = Logger.getRootLogger();
		// log4j returns the same Logger instance for the same name, so these are the loggers a
		// previous update switched off.
		usbdLogger = Logger.getLogger("com.beldevia.usbd");
		ftdiLogger = Logger.getLogger("com.ftdichip.ftd2xx");
		dbLogger = Logger.getLogger("com.beldevia.db");
		dataLogger = Logger.getLogger("com.beldevia.data");
		hibernateLogger = Logger.getLogger("org.hibernate");

		// Set thresholds for loggers
		if (logToFile || logToConsole) {
			// Level.toLevel falls back to DEBUG for a null or unrecognised name, so a bad
			// preference string logs everything.
			root.setLevel(Level.toLevel(threshold));
			usbdLogger.setLevel(Level.toLevel(usbdThreshold));
			// The FTDI driver logger shares the USB threshold, and the data and Hibernate loggers
			// below share the db threshold.
			ftdiLogger.setLevel(Level.toLevel(usbdThreshold));
			dbLogger.setLevel(Level.toLevel(dbThreshold));
			dataLogger.setLevel(Level.toLevel(dbThreshold));
			hibernateLogger.setLevel(Level.toLevel(dbThreshold));
		} else {
			// With neither output enabled, every logger is turned off rather than left at its old
			// level.
			root.setLevel(Level.OFF);
			usbdLogger.setLevel(Level.OFF);
			ftdiLogger.setLevel(Level.OFF);
			dbLogger.setLevel(Level.OFF);
			dataLogger.setLevel(Level.OFF);
			hibernateLogger.setLevel(Level.OFF);
		}

		// Set up new appenders
		root.removeAllAppenders();
		PatternLayout layout = new PatternLayout("%d{ISO8601} %5p %c{1}.%M:%L - %m%n");
		if (logToFile) {
			fileAppender = new RollingFileAppender();
			fileAppender.setLayout(layout);
			fileAppender.setMaximumFileSize(LOG_FILE_MAX_LENGTH);
			fileAppender.setMaxBackupIndex(10);
			fileAppender.setFile(logFileName);
			// activateOptions opens the file, so it must come after setFile and the size settings.
			fileAppender.activateOptions();
			root.addAppender(fileAppender);
		}
		ConsoleAppender conAppender = new ConsoleAppender(layout);
		// The root's appenders were just removed, so the "stdout" lookup finds nothing here and
		// the console appender is added whenever logToConsole is true.
		if (logToConsole && root.getAppender("stdout") == null)
			root.addAppender(conAppender);
	}

}
