/*
 * Brings a preferences bean up to its current version by reading each introspected bean property
 * and writing the same value back through its setter, so that values returned by the getters, such
 * as defaults, are passed to the setters. Subclasses supply the stored and current version
 * numbers. The version is written last, so a run stopped by an introspection failure is repeated
 * on the next call, while prefs that are already current are left untouched.
 */
package com.beldevia.data;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.prefs.BackingStoreException;

import org.apache.log4j.Logger;

public abstract class AbstractPrefs extends BoundBean {
  private static final Logger logger = Logger.getLogger(AbstractPrefs.class);

  protected abstract int getVersion();
  protected abstract void setVersion(int version);
  protected abstract int getCurrentVersion();

  public abstract void clearPrefs() throws BackingStoreException;

  public static void writeDefaultPrefs(AbstractPrefs p) {
    final int targetVersion = p.getCurrentVersion();
    if (p.getVersion() == targetVersion)
      return;
    try {
      BeanInfo info = Introspector.getBeanInfo(p.getClass());
      for (PropertyDescriptor prop : info.getPropertyDescriptors()) {
        try {
          logger.info("Writing '" + prop.getDisplayName() + "'");
          Method reader = prop.getReadMethod();
          if (reader == null) {
            logger.info("- No read method found");
            // Read-only properties, such as the "class" property from getClass, are skipped here.
            continue;
          }
          Object value = reader.invoke(p);
          Method writer = prop.getWriteMethod();
          if (writer == null) {
            logger.info("- No write method found");
            continue;
          }
          writer.invoke(p, value);
        } catch (Exception e) {
          // A failing property is logged and skipped; the others are still written and the version
          // still advances.
          logger.warn("- Writing '" + prop.getDisplayName() + "' default failed.", e);
        }
      }
    } catch (IntrospectionException e) {
      logger.error("Writing defaults failed.", e);
      return;
    }
    p.setVersion(targetVersion);
  }
}
