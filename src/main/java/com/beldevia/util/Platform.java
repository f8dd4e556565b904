/*
 * Detects the operating system once, at class load, and answers the platform checks from that
 * cached value. It also builds the per-OS locations used for docs, temp files, shared and per-user
 * TOVA data and the log files. It finds the folder holding the running code and, one level up, the
 * install folder, and it can reboot the machine. It reports OS and hardware model strings. Methods
 * that switch on get() throw RuntimeException on UNSUPPORTED, and the log-path helpers inherit
 * that through getSharedTOVAPath.
 */
package com.beldevia.util;

import com.beldevia.data.AdminPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public enum Platform {

	WINDOWS, MAC, LINUX, UNSUPPORTED;

	private final static Logger logger = Logger.getLogger(Platform.class);
	private static Platform self;
	static {
		// Mac and Linux need an exact os.name match, while any name starting with "Windows" counts
		// as Windows; every other name becomes UNSUPPORTED. Only this block reads the property for
		// get() and the is* checks, but isXP and isWindows8 read it again on each call.
		String sys = System.getProperty("os.name");
		if(sys.equals("Mac OS X"))
			self = Platform.MAC;
		else if(sys.startsWith("Windows"))
			self = Platform.WINDOWS;
		else if(sys.equals("Linux"))
			self = Platform.LINUX;
		else
			self = Platform.UNSUPPORTED;
	}
	public static Platform get(){
		return self;
	}
	public static boolean isWindows(){
		if(self==Platform.WINDOWS)
			return true;
		return false;
	}
	public static boolean isMac(){
		if(self==Platform.MAC)
			return true;
		return false;
	}
	public static boolean isLinux(){
		if(self==Platform.LINUX)
			return true;
		return false;
	}
	
	
	public static boolean isXP(){
		return (System.getProperty("os.name").equals("Windows XP")) ;
	}

	public static boolean isWindows8(){

		String name = System.getProperty("os.name");
		return  (name.contains("Windows 8"));
	}
	
	
	/**
	 * Returns null on an unsupported system, so callers must check before using the File.
	 */
	public static File getDocsPath(){
		if(isWindows())
			return new File(AdminPrefs.getPrefs().getDocsPath());
		else if(isMac())
			return new File("/Applications/TOVA/Docs");
		else if(isLinux())
			return new File("/usr/share/doc/tova");
		else
			return null;
	}
	
	public static File createTempFile(String prefix,String suffix) throws IOException {
		return File.createTempFile(prefix, suffix, new File(getTempPath()));
	}
	
	public static String getTempPath(){
		
		// The separator is appended only when missing, so "/tmp" and "/tmp/" both give
		// "/tmp/tova/". mkdir creates only that last folder, and the path is returned whether or
		// not it now exists; createTempFile then throws IOException if the folder is absent.
		String tempdir = System.getProperty("java.io.tmpdir");
		String s = File.separator;
		if(!tempdir.endsWith(s))
			tempdir += s;
		tempdir += "tova"+s;
		File tempFile = new File(tempdir);
		if(!tempFile.exists()) tempFile.mkdir();
		return tempdir;
	}

	/**
	 * Gets the shared location for TOVA files. On Windows this is based on the
	 * AllUsersProfile environment variable.
	 * @throws RuntimeException on an unsupported system
	 */
	static public String getSharedTOVAPath() {
		switch (get()) {
		case WINDOWS:
			// On XP "\Application Data" is inserted between the profile folder and "\TOVA\"; other
			// Windows versions append "\TOVA\" directly. The result always ends in a separator, so
			// file names can be concatenated onto it.
			return System.getenv("AllUsersProfile")	+ (Platform.isXP() ? "\\Application Data" : "")	+ "\\TOVA\\";

		case MAC:
			return "/Users/Shared/TOVA/";
		case LINUX:
			return "/var/lib/TOVA/";
		default:
			throw new RuntimeException("Unsupported system: " + System.getProperty("os.name"));
		}
	}

	public static String getUserTOVAPath() throws RuntimeException{
		
		String user = System.getProperty("user.home");
		
		switch(get()){
		case WINDOWS:
			return System.getenv("APPDATA") + "\\TOVA\\" ;
		case MAC:
			// On Mac the per-user path is the user's Library/Logs folder, not a TOVA-named folder.
			return user +"/Library/Logs/" ;
		case LINUX:
			return user + "/.tova/";
		default:
			throw new RuntimeException("Unsupported system: "+System.getProperty("os.name"));
		}

	}
	
	/**
	 * Throws RuntimeException on an unsupported system, because getSharedTOVAPath does.
	 */
	public static String getInstallLogPath(){
		return Platform.getSharedTOVAPath()+"tova_8_install.log";
	}

	public static String getServiceLogPath(){
		return Platform.getSharedTOVAPath()+"tova-pte-svc.log";
	}

	public static String getBootPrepareLogPath(){
		return Platform.getSharedTOVAPath()+"boot-prepare.log";
	}

	public static File getJarPath() throws URISyntaxException {
		
		// The code source is either a jar file or a classes directory. For a jar its parent folder
		// is used, so both cases yield a directory.
		File folder = new File(Platform.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		if (!folder.isDirectory()) {
			folder = folder.getParentFile();
		}
		return folder;
		
	}
	



	/**
	 * Returns the install folder, the "parent" of JAR folder, this is not "where they ran install"
	 * @throws URISyntaxException
	 */
	public static File getInstallPath() throws URISyntaxException {
		
		return (getJarPath().getParentFile());
		
	}
	
	public static void reboot() throws IOException{
		logger.debug("Rebooting...");
		String shutdownCommand;
		
		if(isWindows()){
			shutdownCommand = "shutdown.exe -r -t 0";
		}else{
			shutdownCommand = "shutdown -r now";
		}
		
		// Runtime.exec(String) splits the command on whitespace. The JVM exits immediately after
		// starting the command without waiting for it.
		Runtime.getRuntime().exec(shutdownCommand);
		System.exit(0);
	}

	public static String getOSInfo(){
		return System.getProperty("os.name") + "(" + System.getProperty("os.version") + ")";
	}

	public static String getModelInfo(){
		if(isWindows()) {
			// On XP without admin rights the tool is not run at all and a fixed message is
			// returned.
			if(isXP() && !AdminPrefs.getPrefs().isAdmin()) {
				return "Not available on XP without Admin access";
			} else {
				try {
					Process p = FileUtility.runTool("getModel.bat", "", false);
					p.getOutputStream().close(); // close the tool's input so it doesn't wait on it
					try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
							InputStream err = p.getErrorStream()) {
					String output = "", line = null;
					// Blank lines are skipped and the rest are joined with CRLF. The final trim
					// drops the last CRLF.
					while((line = in.readLine()) != null) {
						if(!line.isEmpty()) {
							output += line + "\r\n";
						}
					}
					return output.trim();
					}
				} catch(Exception e) {
					logger.warn("Could not get model info.", e);
				}
				return "unavailable";
			}
			
		} else if(isMac()) {
			String ret = "unavailable";
			try{
			    Process process = Runtime.getRuntime().exec(new String[] { "/usr/sbin/system_profiler", "SPHardwareDataType" });
			    try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			    		InputStream err = process.getErrorStream();
			    		java.io.OutputStream out = process.getOutputStream()) {
			    String line;
			    String model_id = "Model Identifier: ";

			    // Each trimmed line is checked. If several match, the last "Model Identifier: "
			    // line wins, and if none matches the result stays "unavailable".
			    while ((line = in.readLine()) != null) {
				line = line.trim();
				if ( line.startsWith( model_id ) ) {
				    ret = line.substring( model_id.length() );
				}
			    }
			    }
			} catch (Exception e){
			    logger.warn("Could not get model info.", e);
			}
			return ret;
		}
		return "Info not available for this OS.";
	}

}
