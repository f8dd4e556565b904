package com.beldevia.util;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.SystemPrefs;
import com.beldevia.ui.ErrorDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * This class communicates with the Windows service that will boot the PTE for participants
 *
 */
public class ServiceMonitor extends StatusMonitor {

    public static final String CONNECT_FAILED 	 = "Our attempts to connect to the TOVA 8 PTE Activation service failed.";
    public static final String CLEANUP_FAILED = "The T.O.V.A. service failed to clean up PTE booting changes.";
    public static final String PREPARE_FAILED	 = "The T.O.V.A. service failed to prepare this system for the PTE.";
	public static final String IO_ERROR = "Couldn't get I/O for the connection";
	public static final String NOT_RUNNING = "The T.O.V.A. service is not running.";

	/* Status conditions of the TOVA service */
	public static final StatusCondition WORKING			  = new StatusCondition(StatusListener.Status.ALL_GOOD);
    public static final StatusCondition UNREACHABLE_NECESSARY = new StatusCondition(StatusListener.Status.ERROR);
    public static final StatusCondition UNREACHABLE_USEFUL	  = new StatusCondition(StatusListener.Status.WARNING);
    public static final StatusCondition STOPPED_NECESSARY	  = new StatusCondition(StatusListener.Status.ERROR);
    public static final StatusCondition STOPPED_USEFUL		  = new StatusCondition(StatusListener.Status.WARNING);
    public static final StatusCondition STOPPING_OR_STARTING  = new StatusCondition(StatusListener.Status.CHECKING);

    private static ServiceMonitor service = null;
	private final static Logger logger = Logger.getLogger(ServiceMonitor.class);

    /**
     * How often to check for service status changes
     */
    private static final int WAIT_TIME = 5000;

    /**
     * Number of timer ticks since polling was last started
     */
    private static int timerCount = 0;
   
    /**
     * Check the service periodically while it's starting or stopping
     */
    private final static Timer statusChecker = new Timer(WAIT_TIME,new ActionListener(){
		public void actionPerformed(ActionEvent evt){
			// Uses the static singleton, so getService() must have created it before the timer
			// first fires.
			service.updateStatus();
			
			// With a 5000 ms period the limit is 1000*60/5000 = 12. The old count is compared, so
			// ticks 1 to 13 keep polling and tick 14 stops the timer, about 70 seconds in all.
			if( timerCount++ > 1000*60/WAIT_TIME ) {
				statusChecker.stop();
				timerCount = 0;
			}
		}
    });
    
    
    // -----------------------------------------------------------------------

    public StatusCondition getState(){ 
    	return currentStatus; 
    }
    
    /**
     * Unlike StatusMonitor.switchStatus, this notifies observers for every state, including the
     * CHECKING-level STOPPING_OR_STARTING.
     */
    private void setState(StatusCondition newState) { 
    	currentStatus = newState;
    	
    	service.setChanged();
    	service.notifyObservers(service.currentStatus);
    }



    private String lastErrorMsg =  "";
    /**
     * The message is stored before the state is set, so observers read it from getLastError().
     */
    public void setErrorState(String msg) { lastErrorMsg = msg; setState(ERROR); }

    /**
     * Get the last error message
     */
    public String getLastError() { return lastErrorMsg; }

    public static boolean isEnabled(){
    	return SystemPrefs.get().getServiceEnabled();
    }
    
    /**
     * Is the service running and answering?
     */
    public static boolean isWorking() {
    	// Compares identity. Conditions sharing one Status are distinct objects, so only the
    	// WORKING instance itself matches.
    	return ( getService().getState() == WORKING );
    }

    /**
     * Lazy and unsynchronized. startService() and stop() use the field directly, so this must have
     * run first.
     */
    public static ServiceMonitor getService() {
    	if( service == null ) service = new ServiceMonitor();
    	return service;
    }
    
    /**
     * Query the service and send the check command
     */
    public void updateStatus() {
    	// The whole check runs later on the Swing event thread, including the sc query and the
    	// socket call, so the caller returns before the state changes.
    	SwingUtilities.invokeLater(new Runnable(){
    		public void run(){
    			/* Are we enabled? */
    			if( !ServiceMonitor.isEnabled() ){
    				// A disabled service is never queried.
    				setState(DISABLED);
    				return;
    			}

    			/* Does the service exist? */
    			String text = queryTOVAService();

    			/* used for special error message */
    			boolean isNecessary = false;

    			// Only a PTE launch with automatic booting makes an unreachable or stopped service
    			// an error; otherwise it is a warning.
    			SystemPrefs prefs = SystemPrefs.get();
    			/* Are we autobooting? */
    			isNecessary = prefs.getLaunchOption() == SystemPrefs.LaunchOption.PTE && 
				prefs.getBootMethod() == SystemPrefs.BootMethod.AUTOMATIC;

    			/* Can we get the device status? */
    			if( text.contains("RUNNING") ) {
    				// A settled RUNNING or STOPPED state ends the polling started by
    				// startService() or stop().
    				statusChecker.stop();
    				// Every failure text from sendCommand starts with CONNECT_FAILED, so that is
    				// tested before the generic ERROR match.
    				String response = sendCommand("PREPARED");

    				/* Is it reachable? */
    				if( response.contains(CONNECT_FAILED) ) {
    					setState( isNecessary ? UNREACHABLE_NECESSARY : UNREACHABLE_USEFUL );

    					/* Is it ready? */
    				} else if( response.contains("ERROR") ) {
    					// The whole service response becomes the error message.
    					setErrorState( response );

    				} else {
    					setState(WORKING);
    				}

    			} else if( text.contains("STOPPED") ) {
    				statusChecker.stop();
    				setState( isNecessary ? STOPPED_NECESSARY : STOPPED_USEFUL );	
    			} else if( text.contains("ERROR") ) {
    				lastErrorMsg = "Failed to query the TOVA Service.";
    				setState(ERROR);
    				
    			} else {
    				// Any other sc output, such as a pending state, counts as a transition.
    				setState(STOPPING_OR_STARTING);
    			}

    		}
    	});
    }
    
    /**
     * Run start-service.bat to start the T.O.V.A. service
     * 
     * Starts the timer to see when it's on
     */
    static public void startService() {
    	statusChecker.stop();
    	timerCount = 0;
    	logger.debug("Starting");
	    
	    // Switched before the batch runs, so observers see the transition at once.
	    service.setState(STOPPING_OR_STARTING);

	    try	{		    	
	    	// Runs on the caller's thread and blocks until the batch exits. Polling starts only if
	    	// it finished without an exception.
	    	Process updateProc = FileUtility.runTool("start-service.bat", "", true);
			// Waits for the updating to finish	 
	    	updateProc.waitFor();
	    	statusChecker.start();
		} catch (Exception e) {	
			logger.error("Error starting the service.",e);
			// A failure sets ERROR without storing a message.
			service.setState(ERROR);
		}
    }
    
    static public void stop() {
    	statusChecker.stop();
    	timerCount = 0;
		logger.debug("Stopping");
		
		// The state changes now, but the batch runs later on the Swing event thread.
		service.setState(STOPPING_OR_STARTING);
		SwingUtilities.invokeLater(new Runnable(){
			@Override public void run() {
				try	{		    	
			    	Process updateProc = FileUtility.runTool("stop-service.bat", "", true);
					// Waits for the updating to finish	 
			    	updateProc.waitFor();
			    	statusChecker.start();
				} catch (Exception e) {
					new ErrorDialog(e, "Error stopping the service.");
				}
			}
		});
	}
    

    /**
     * sendCommand
     * - Sends a command to the PTE Activation Service and returns its response
     */
     static public String sendCommand(String aCommand) {
		String response = "";
		PrintWriter out = null;
		int port = AdminPrefs.getPrefs().getTOPASPort();
		Socket serverSocket = null;
		try	{			
			serverSocket = new Socket("localhost", port);
			// A status check runs on the Swing event thread, which must not wait for ever on the reply.
			if( SwingUtilities.isEventDispatchThread() ) serverSocket.setSoTimeout(WAIT_TIME);
			logger.info("Connected to server - 'localhost', '" + port + "'");
			// Auto-flush is on, so println sends the command without an explicit flush.
			out = new PrintWriter(serverSocket.getOutputStream(), true);

			// Send the command
			out.println(aCommand);
			logger.info("Sent command - '" + aCommand + "'");
			
			// Reader for response
			BufferedReader in = null;
			in = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
			
			// Waits for the server to respond
			response = in.readLine().replace("\t", "\r\n");

			// Tabs in the single response line have already been turned into CRLF line breaks.
			logger.info("Received response = '" + response + "'");
			
			// Ends connection
			in.close();
			out.close();
			serverSocket.close();
			
		} catch (UnknownHostException e) {
			// Each failure response starts with CONNECT_FAILED so updateStatus can recognise it.
			response = CONNECT_FAILED + "\n\n" + "Don't know about this host ('localhost') at this port ('" + port + "'). - " + e.getMessage();
			logger.error(response, e);
		} catch (IOException e) {
			response = CONNECT_FAILED + "\n\n" + "Couldn't get I/O for the connection to this host ('localhost') at this port ('" + port + "'). - " + e.getMessage();
			logger.warn(response, e);
		} catch (Exception e) {
			// Also reached when the server closes without sending a line: readLine returns null
			// and the replace call throws.
			response = CONNECT_FAILED + "\n\n" + e.getMessage();
			logger.error(response, e);
		} finally {
			IOUtils.closeQuietly(serverSocket);
		}
	
		// Never null. Failures return text, and a null exception message becomes the literal
		// "null".
		return response;
	}
     
 
 	/**
     * Query the TOVA service
     */
    public static String queryTOVAService() {
    	// The empty string matches none of the states updateStatus looks for.
    	if( !isEnabled() ) return "";
    	
		try {
			String cmd[] = {"sc", "query", "\"TOVA 8 PTE Activation\""};
			logger.debug("Running '" + FileUtility.join(cmd," ") + "'");
			Process checkServiceProc = Runtime.getRuntime().exec(cmd);
					
			BufferedReader reader = new BufferedReader(new InputStreamReader(checkServiceProc.getInputStream()));
			String output = "";
			String line = null;	        
	        // Standard output is read to its end. The exit code is never checked, so only the text
	        // matters.
	        while((line = reader.readLine()) != null) {
	            output += line + "\n";
	        }
	        reader.close();
	        checkServiceProc.getErrorStream().close();
	        checkServiceProc.getOutputStream().close();
	        try {
	        	checkServiceProc.waitFor();
	        } catch (InterruptedException e) {
	        	Thread.currentThread().interrupt();
	        }
	        logger.info(output);
	        
	        return output;
	        
		} catch (IOException e) {
			logger.error("Failed to query the T.O.V.A. service",e);
			// This sentinel is matched by updateStatus as a query failure.
			return "ERROR";
		}
    }
}
