package com.beldevia.data;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.prefs.BackingStoreException;

import org.apache.log4j.Logger;

/**
 * Common interface/partial implementation for bean which provides defaults to initialize a java.util.prefs.Preferences
 * object.
 */
public abstract class AbstractPrefs extends BoundBean {
	private static final Logger logger = Logger.getLogger(AbstractPrefs.class);

	protected static final String LAST_BACKUP = "Last Backup";
	protected static final String BACKUP_PATH = "Backup Path";

	protected static final DateFormat fmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Get the version number of the default values used to populate the preferences. If this is differnet form the latest
	 * version they will be re-initialized.
	 * 
	 * @return version number.
	 */
	protected abstract int getVersion();

	/**
	 * Set the persisted version number.
	 * 
	 * @param version the version number to persist.
	 */
	protected abstract void setVersion(int version);

	/**
	 * Get the current version number of the initializer in this code.
	 * 
	 * @return the most recent version number for this object.
	 */
	protected abstract int getCurrentVersion();

	/**
	 * Clear all preferences from the backing store.
	 * 
	 * @throws BackingStoreException If the preferences cannot be cleared.
	 */
	public abstract void clearPrefs() throws BackingStoreException;

	/**
	 * Write the current value of every readable and writable bean property back through its setter, unless the
	 * persisted version already matches the current one.
	 * 
	 * @param prefs Prefernece object to initialize with defaults.
	 */
	public static void writeDefaultPrefs(AbstractPrefs prefs) {
		int currentVer = prefs.getCurrentVersion();
		// Any mismatch, older or newer, rewrites every property; only an exact match skips the
		// work.
		if (prefs.getVersion() == currentVer)
			return;

		try {
			// The bean info also lists the read-only "class" property from Object, which is logged
			// and skipped for lack of a setter.
			for (PropertyDescriptor descriptor : Introspector.getBeanInfo(prefs.getClass()).getPropertyDescriptors())
				try {
					logger.info("Writing '" + descriptor.getDisplayName() + "'");
					Method reader = descriptor.getReadMethod();
					if (reader == null) {
						logger.info("- No read method found");
						continue;
					}

					// The getter's current value is what gets written back through the setter as
					// the default.
					Object dfl = reader.invoke(prefs);
					Method writer = descriptor.getWriteMethod();
					if (writer == null) {
						logger.info("- No write method found");
						continue;
					}
					writer.invoke(prefs, dfl);
				} catch (Exception e) {
					logger.warn("- Writing '" + descriptor.getDisplayName() + "' default failed.", e);
				}
		} catch (IntrospectionException e) {
			logger.error("Writing defaults failed.", e);
			// Returning before the version is stamped makes the next call try all the defaults
			// again.
			return;
		}

		prefs.setVersion(currentVer);
	}
}
