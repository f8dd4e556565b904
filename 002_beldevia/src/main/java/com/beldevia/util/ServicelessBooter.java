package com.beldevia.util;

import com.beldevia.data.SystemPrefs;
import com.beldevia.ui.ErrorDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * <code>PTEBooter</code> that drives boot-prepare.exe directly.
 * 
 */
public class ServicelessBooter implements PTEBooter {
    
    private static final Logger logger = Logger.getLogger(ServicelessBooter.class);
    
    /**
     * Call the boot-prepare executable with the given argument and log its
     * output.
     * 
     * @return the exit code of boot-prepare, or -100 if it could not be run
     */
    public static int callBootPrepare(String arg, boolean elevate) {
        try {
            // Runs the tool, elevated when asked, and logs everything it printed before returning
            // its exit code.
            Process proc = FileUtility.runTool("boot-prepare.exe", arg, elevate);
            // This is the tool's standard output. It is read to the end before waitFor, so the
            // tool cannot stall on a full output pipe while being waited on.
            InputStream stderr = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(stderr);
            BufferedReader br = new BufferedReader(isr);
            try {
            String line = null;
            String text = "";
            while ( (line = br.readLine()) != null) {
                text += line + "\n";
            }
            logger.debug(text);
            int exitVal = proc.waitFor();
            return exitVal;
            } finally {
                br.close();
                proc.getErrorStream().close();
                proc.getOutputStream().close();
            }
        } catch (Exception e) {
            logger.error("- Error calling 'boot-prepare " + arg + "'", e);
            // -100 lies outside the codes 1 to 3 handled below. checkBootStatus therefore treats
            // it as a mismatch, and getStateForExitCode reports it as an unexpected exit code.
            return -100;
        }
    }

    /**
     * Call the boot-prepare process with -p and confirm with -i.
     * 
     */
    public boolean prepare() {
        // The exit code of -p is ignored. Success is decided only by the following -i query
        // returning 1.
        callBootPrepare("-p", true);
        return checkBootStatus("preparing the system to boot the PTE",1);
    }

    /**
     * Use boot-prepare.exe to set the boot state to normal.
     * 
     */

    public boolean cleanUp() {
        // Success here means the -i query returns 2, the "Not Prepared" state.
        callBootPrepare("-c", true);
        return checkBootStatus("restoring the system after booting the PTE",2);
    }

    public void reboot() {
        try {
            Platform.reboot();
        } catch (IOException e) {
            new ErrorDialog(e, "Failed to reboot for PTE. You may reboot your system manually.");
        }
    }

    
    /**
     * call boot-prepare with "-i" for "status". Check if the chosen setup method 
     * is used by boot-prepare.exe
     * @return returns true if yes, else false
     */
    public boolean isPrepared() {
        // The status query runs unelevated. Only the calls that change boot state ask for
        // elevation.
        int exitCode = callBootPrepare("-i", false);
        switch (SystemPrefs.get().getBootMethod()) {
        case AUTOMATIC:
            if(exitCode==1)
                return true;
            else
                return false;
        case BOOT_MENU:
            if(exitCode==3)
                return true;
            else
                return false;
        // Any other boot method counts as prepared whatever the exit code, including -100.
        default:
            return true;
        }
    }
    
    /**
     * Check if the system is ready to boot to the PTE, either temporarily or
     * permanently.
     * @return String "TRUE" if the system is ready to boot to the PTE
     *         "PERMANENTLY" if the system is permanently ready to boot to PTE
     *         "FALSE" if the system is not ready to boot to the PTE
     */
    public String getPreparedState(){
        int exitCode = callBootPrepare("-i", false);
        // -i exit codes: 1 is prepared for one boot, 2 is not prepared, and 3 is the permanent
        // boot menu.
        switch(exitCode){
        case 1:
            return "TRUE";
        case 2:
            return "FALSE";
        case 3:
            return "PERMANENTLY";
        default:
            return "ERROR: Unexpected exit code - " + exitCode;
        }
    }
    
    /**
     * get the currently setup state
     * @param code - the exit code from callBootPrepare()
     * @return - String "Prepared" , "Not Prepared" , "Permanent Boot Menu"
     */
    private String getStateForExitCode(int code) {
        switch (code) {
        case 1:
            return "Prepared";
        case 2:
            return "Not Prepared";
        case 3:
            return "Permanent Boot Menu.";
        default:
            return "ERROR: Unexpected exit code - " + code;
        }
    }

    /**
     * check the current boot configuration 
     * @return returns true if permanent boot menu is already setup else false
     */
    public boolean isPermanent() {
        int exitCode = callBootPrepare("-i", false);
        if (exitCode == 3)
            return true;
        else
            return false;
    }
    
    /**
     * call boot-prepare.exe to set up permanent boot menu 
     * @return returns true if permanent boot menu is setup else false
     */
    public boolean setupBootMenu() {
        // Success requires the follow-up -i query to report 3, the permanent boot menu.
        callBootPrepare("-b", true);
        return checkBootStatus("setting up the permanent boot menu",3);
    }
    
    /**
     * Call boot-prepare.exe to check status.
     * 
     * @param msg
     *            A brief description of the status being checked
     * @param expectedCode
     *            The exit code expected from boot-prepare.exe to report success
     * 
     * @return true if boot-prepare responded with the indicated exit code.
     */
    private boolean checkBootStatus(String msg, int expectedCode) {
     
        int code = callBootPrepare("-i", false);
        if (code != expectedCode) {
            // The dialog shows both states by name, with the tail of the tool's log attached.
            new ErrorDialog(
                    "There was a problem " + msg + ".\n\n" +
                    "Expected '"+getStateForExitCode(expectedCode)+", got '"+getStateForExitCode(code)+"'.",
                    getBootPrepareError());
        }
        return (code == expectedCode);
    }
    
    /**
     * Recover the entries of the most recent boot-prepare run from its log.
     * For debugging purposes.
     * 
     * @return Contents of boot prepare's output
     */
    private String getBootPrepareError() {
        String lastEntries;
        try {
            lastEntries = FileUtility.readTextFile(Platform.getBootPrepareLogPath());
        } catch (Exception e) {
            return "Could not read Boot-Prepare log - '" + Platform.getBootPrepareLogPath() + "'";
        }
        /* Each run starts with a line beginning "### Begin Boot-Prepare";
         * keep only the part from the last such line on.
         */
        int startIndex = lastEntries.lastIndexOf("### Begin Boot-Prepare");
        // With no begin marker, the whole log is returned.
        if(startIndex==-1)
            return lastEntries;
        else
            return lastEntries.substring(startIndex);
    }
}
