/*
 * Hooks the application into macOS application events through reflection, so the code compiles and
 * runs where the com.apple.eawt classes are absent. installOpenHandler creates the platform
 * Application object once, registers a dynamic proxy for ApplicationListener whose calls land in
 * invoke, and enables the Preferences menu item. invoke turns open-file, quit and preferences
 * events into the application's own actions.
 */
package com.beldevia.ui;

import com.beldevia.util.ApplicationSingleton;

import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

/**
 * Takes the file the OS gives us and passes it to our app.
 */
public class MacOpenAdapter implements InvocationHandler {

	/**
	 * Cached across calls so repeated installs reuse one Application instance, though each install
	 * still registers a new listener proxy.
	 */
	private static Object macApplication;

	public static void installOpenHandler(Logger log) throws Exception {
		try {
			Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
			if (macApplication == null) 
				macApplication = applicationClass.getConstructor().newInstance();

			Class<?> applicationListenerClass = Class.forName("com.apple.eawt.ApplicationListener");
			Method addListenerMethod = applicationClass.getDeclaredMethod("addApplicationListener", 
			                                                               applicationListenerClass);
			
			Object macOpenProxy = Proxy.newProxyInstance(
				UI.class.getClassLoader(),
				new Class<?>[] { applicationListenerClass },
				new MacOpenAdapter());

			// Call 'macApplication.addApplicationListener(macOpenProxy)'
			addListenerMethod.invoke(macApplication, macOpenProxy);

			// Enable Preferences on the Mac application menu
			Method enablePrefsMethod = macApplication.getClass().getDeclaredMethod("setEnabledPreferencesMenu", 
			                                                                        boolean.class);
			enablePrefsMethod.invoke(macApplication, Boolean.TRUE);
		} catch (ClassNotFoundException cnf) {
			// Only a missing class is tolerated here; other reflection failures propagate to the
			// caller.
			log.warn("Can't find Mac Application class. Won't import files on double-click: "+cnf);
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// The proxy routes every listener method here; names not matched fall through and return
		// null.
		if (method.getName().equals("handleOpenFile") && args.length == 1 && args[0] != null) {
			Method getFilenameMethod = args[0].getClass().getDeclaredMethod("getFilename");
			String filename = (String) getFilenameMethod.invoke(args[0]);
			new OpenTovaFile(new File(filename));
			// The file is opened at once and also recorded as the file to load.
			ApplicationSingleton.setFileToLoad(filename);
		} else if (method.getName().equals("handleQuit")) {
			// pretend the main window got closed
			WindowEvent we = new WindowEvent(SubjectsFrame.getMainWindow(), WindowEvent.WINDOW_CLOSING);
			// Posting a closing event lets quit follow the same path as closing the main window by
			// hand.
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(we);
		} else if (method.getName().equals("handlePreferences")) {
			SubjectsFrame.getMainWindow().showPreferences();
		}
		return null;
	}

}
