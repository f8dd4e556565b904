package com.beldevia.ui;

import com.beldevia.util.ApplicationSingleton;

import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

/** This class registers an ApplicationListener with the OS X Application
 * object. That listener responds to Open File events sent to our Java
 * application by the operating system. The event comes down as an
 * ApplicationListener.handleOpenFile message. We then pull out
 * the filename from the event and send it back to the regular
 * import file path. Quit and Preferences events are handled as well.
 *
 * We effect this by reflection so that the Apple classes are only
 * needed when actually running on Mac OS X.
 */
public class MacOpenAdapter implements InvocationHandler {
    /**
     * This is kept across calls, so repeated installs add listeners to the same Application
     * instance instead of creating new ones.
     */
    private static Object macApplication;

    public static void installOpenHandler(Logger logger) throws Exception {
        try {
            // All reflected classes and methods are members of the proprietary
            // Apple library extensions, which may only be invoked when running
            // on Mac OS X.
            Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
            if (macApplication == null) {
                macApplication = applicationClass.getConstructor().newInstance();
            }
            Class<?> applicationListenerClass = Class.forName("com.apple.eawt.ApplicationListener");
            Method addListenerMethod = applicationClass.getDeclaredMethod("addApplicationListener", applicationListenerClass);
            // The proxy implements ApplicationListener at run time. Every listener call it
            // receives goes to invoke below.
            Object macOpenProxy = Proxy.newProxyInstance(UI.class.getClassLoader(), new Class[] { applicationListenerClass },
                    new MacOpenAdapter());
            addListenerMethod.invoke(macApplication, macOpenProxy);
            Method enablePrefsMethod = macApplication.getClass().getDeclaredMethod("setEnabledPreferencesMenu", boolean.class);
            // This enables the Preferences menu item so that handlePreferences events can arrive.
            enablePrefsMethod.invoke(macApplication, true);
        } catch (ClassNotFoundException cnf) {
            // This will be thrown first if the com.apple classes are not
            // available (i.e. we are not on a Mac OS X system).
            logger.warn("Can't find Mac Application class. Won't import files on double-click: " + cnf);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Any other listener method, or an open-file call without exactly one non-null argument,
        // is ignored and returns null.
        if (method.getName().equals("handleOpenFile") && args.length == 1 && args[0] != null) {
            Method getFilenameMethod = args[0].getClass().getDeclaredMethod("getFilename");
            String filename = (String) getFilenameMethod.invoke(args[0]);
            ApplicationSingleton.deferImportFile(filename);
        } else if (method.getName().equals("handleQuit")) {
            // Quit is posted as a window-closing event on the main window, so it goes through the
            // same close handling as closing that window by hand.
            WindowEvent wev = new WindowEvent(SubjectsFrame.getMainWindow(), WindowEvent.WINDOW_CLOSING);
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);
        } else if (method.getName().equals("handlePreferences")) {
            PreferencesFrame.getAction().showWindow();
        }
        return null;
    }
}
