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

import org.apache.log4j.Logger;

/**
 * Monitors whether the T.O.V.A. Service is running. Will generate events when the status changes.
 *
 */
public class ServiceMonitor extends StatusMonitor {
    // Constants used for error messaging.
    public static final String CONNECT_FAILED = "Our attempts to connect to the TOVA 8 PTE Activation service failed.";
public static final String CLEANUP_FAILED = "The T.O.V.A. service failed to clean up PTE booting changes.";
    public static final String PREPARE_FAILED = "The T.O.V.A. service failed to prepare this system for the PTE.";
    public static final String IO_ERROR = "Couldn't get I/O for the connection";
    public static final String NOT_RUNNING = "The T.O.V.A. service is not running.";

	/** Class variable used for the 'service is working' condition. */
	public static final StatusCondition WORKING = new StatusCondition(StatusListener.Status.ALL_GOOD);
	/** 
	 * Class variable used for the condition if the service can't be reached and 
	 * PTE booting depends on it.
	 */
	public static final StatusCondition UNREACHABLE_NECESSARY = new StatusCondition(StatusListener.Status.ERROR);
	/**
	 * Class variable used for the condition if the service can't be reached and 
	 * PTE booting is not set to automatic.
	 */
	public static final StatusCondition UNREACHABLE_USEFUL = new StatusCondition(StatusListener.Status.WARNING);
	/** 
	 * Class variable used for the condition if the service is not running and 
	 * PTE booting depends on it. 
	 */
	public static final StatusCondition STOPPED_NECESSARY = new StatusCondition(StatusListener.Status.ERROR);
	/**
	 * Class variable used for the condition if the service is not running and 
	 * PTE booting is not set to automatic.
	 */
	public static final StatusCondition STOPPED_USEFUL = new StatusCondition(StatusListener.Status.WARNING);
	
	/**
	 * Class variable used for the condition if the service is currently stopping or starting up.
	 */
	public static final StatusCondition STOPPING_OR_STARTING = new StatusCondition(StatusListener.Status.CHECKING);
	
		
	/**
	 * Singleton instance.
	 */
	private static ServiceMonitor service = null;
	
	/**
	 * Logger for service-related messages.
	 */
	private static final Logger logger = Logger.getLogger(ServiceMonitor.class);
	
	/**
	 * Interval between status checks: 5 seconds.
	 */
	private static final int WAIT_TIME = 5 * 1000;
	
	/**
	 * A timer that checks the service status every few seconds for a minute.
	 */
	// The post-increment against 12 stops the timer on its 14th tick, about 70 seconds after
	// start, unless updateStatus stops it earlier. startService and stop reset it.
	private static int timerCount = 0;
	private static final Timer statusChecker = new Timer(WAIT_TIME, new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			// The singleton must already exist through getService() before this timer runs;
			// startService and stop need it too.
			service.updateStatus();
			if (timerCount++ > 12) {statusChecker.stop(); timerCount = 0;}
		}		
	});

	/**
	 * Method to get the status (if any) of the service in the case of any error.
	 */
	public String getLastError() {
		return lastErrorMsg;
	}
	
	/** Details (if any) for the latest error message. */
	private String lastErrorMsg = "";
	
	/** Method to get the current service status. */
	public StatusCondition getCondition() {
		return currentCondition;	
	}
	
	/** Set service status to a new condition and notify observers. */
	private void setCondition(StatusCondition newCondition) {
		currentCondition = newCondition;
		// Observable delivers notifications only after setChanged.
		service.setChanged();
		service.notifyObservers(service.currentCondition);
	}
	
	/**
	 * Set service status to error and include given details.
	 */
	public void setErrorState(String message) {
		lastErrorMsg = message;
		setCondition(StatusMonitor.ERROR);
	}
	
	/**
	 * Gets whether or not the service is enabled in preferences.
	 * @return <code>true</code> if the service is enabled.
	 */
	public static boolean isEnabled() {
		return SystemPrefs.get().getServiceEnabled();
	}


	/**
	 * Get whether the service is currently working.
	 */
	public static boolean isWorking() {
		// An identity test is enough because conditions are shared constants.
		if (ServiceMonitor.getService().getCondition() == WORKING) {return true;}
		return false;
	}


	/**
	 * Get whether the service is not running.
	 */
	public static boolean isStopped() {
		// Get the service's status from the status monitor.
		StatusCondition sc = ServiceMonitor.getService().getCondition();
		if ((sc == STOPPED_NECESSARY) || (sc == STOPPED_USEFUL)) {return true;}
		return false;
	}


	/**
	 * Gets the singleton instance of the monitor, creating it if necessary.
	 */
	public static ServiceMonitor getService() {
		if (service == null) {service = new ServiceMonitor();}
		return service;
	}
	
	
	/**
	 * Checks with the service for updates to the status.
	 */
	public void updateStatus() {
		// Runs on the Swing event thread, where conditions are set and observers are notified.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// If the service is disabled, set the condition to disabled.
				if (!ServiceMonitor.isEnabled()) {
					setCondition(DISABLED);
					return;
				}
				// Check with service.
				String text = ServiceMonitor.queryTOVAService();
				// See if the service is still necessary.
				SystemPrefs prefs = SystemPrefs.get();
				// The service is needed only when launching to the PTE with automatic boot;
				// otherwise its failures are reported as warnings.
				boolean isNecessary = 
					(prefs.getLaunchOption() == SystemPrefs.LaunchOption.PTE) && 
					(prefs.getBootMethod() == SystemPrefs.BootMethod.AUTOMATIC);
				// The sc output is matched by substring, with RUNNING checked first. Pending
				// states match none of these and become STOPPING_OR_STARTING.
				if (text.contains("RUNNING")) {
					// RUNNING and STOPPED are final states, so the watchdog timer stops; it keeps
					// polling through pending states.
					statusChecker.stop();
					// The PREPARED query checks that the service also answers on its socket, not
					// just that Windows reports it running.
					String response = sendCommand("PREPARED");
					// sendCommand reports connection failures by starting its reply with
					// CONNECT_FAILED instead of throwing.
					if (response.contains(CONNECT_FAILED)) {
						setCondition((isNecessary) ? UNREACHABLE_NECESSARY : UNREACHABLE_USEFUL);
					}
					else if (response.contains("ERROR")) {
						setErrorState(response);
					}
					else {
						setCondition(WORKING);
					}
				}
				else if (text.contains("STOPPED")) {
					statusChecker.stop();
					setCondition((isNecessary) ? STOPPED_NECESSARY : STOPPED_USEFUL);
				}
				else if (text.contains("ERROR")) {
					lastErrorMsg = "Failed to query the TOVA Service.";
					setCondition(StatusMonitor.ERROR);
				}
				else {
					setCondition(STOPPING_OR_STARTING);
				}
			}
		});
	}

	
	/**
	 * Starts the service.
	 */
	public static void startService() {
		// Stops any watchdog left from an earlier start or stop before changing state.
		statusChecker.stop();
		timerCount = 0;
		logger.debug("Starting");
		// Set status to starting and start up the service.
		service.setCondition(STOPPING_OR_STARTING);
		try {
			// Runs the batch file on the caller's thread and waits for it before polling begins.
			FileUtility.runTool("start-service.bat", "", true).waitFor();
			// Start a watchdog timer to check when the service comes back up.
			statusChecker.start();
			}
		catch (Exception e) {
			logger.error("Error starting the service.", e);
			service.setCondition(StatusMonitor.ERROR);
		}
	}
	
	/**
	 * Prevent the service from running.
	 */
	public static void stop() {
		statusChecker.stop();
		timerCount = 0;
		logger.debug("Stopping");
		// Set status to stopping and stop the service.
		service.setCondition(STOPPING_OR_STARTING);
		// The state change shows at once; the batch file runs later on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					FileUtility.runTool("stop-service.bat", "", true).waitFor();
					// Start a watchdog timer to check when the service stops.
					statusChecker.start();
					}
				catch (Exception e) {
					new ErrorDialog(e, "Error stopping the service.");
				}
			}
		});
	}
	
	/**
	 * Communicates with the TOVA service to perform a command.
	 * @param aCommand	Command to be sent.
	 * @return Response returned by the service; error message if applicable.
	 */
	public static String sendCommand(String aCommand) {
		// Never throws: every failure returns text that starts with CONNECT_FAILED and includes
		// the port.
		PrintWriter out = null;
		int port = AdminPrefs.getPrefs().getTOPASPort();

		Socket serverSocket = null;
		String response;
		
		// Connect to the service and send the command.
		try {
			serverSocket = new Socket("localhost", port);
			// A status check runs on the Swing event thread, which must not wait for ever on the reply.
			if (SwingUtilities.isEventDispatchThread()) {serverSocket.setSoTimeout(WAIT_TIME);}
			logger.info("Connected to server - 'localhost', '"+port+"'");
			// Auto-flush makes println send the command at once.
			out = new PrintWriter(serverSocket.getOutputStream(), true);
			out.println(aCommand);
			logger.info("Sent command - '"+aCommand+"'");
					
		} 
		// Process errors in connecting to service.
		catch (UnknownHostException e) {
			response = CONNECT_FAILED+"\n\nDon't know about this host ('localhost') at this port ('"+port+"'). - "+e.getMessage();
			logger.error(response, e);
			return response;
		}
		catch (IOException e) {
			response = CONNECT_FAILED+"\n\nCouldn't get I/O for the connection to this host ('localhost') at this port ('"+port+"'). - "+e.getMessage();
			logger.warn(response, e);
			return response;
		}
		catch (Exception e) {
			response = CONNECT_FAILED+"\n\n"+e.getMessage();
			logger.error(response, e);
			return response;
		}

		/*
		 * Attempt to receive response from the service.
		 */
		BufferedReader in = null;
		// The reply is one line, and tabs in it stand for line breaks that become CRLF. A
		// connection closed without a line makes readLine return null, which the general catch
		// turns into a CONNECT_FAILED reply.
		try {
			// Set up for listening on the socket.
			in = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));

			// Get the response from the service.
            response = in.readLine().replace("\t", "\r\n");
            logger.info("Received response = '"+response+"'");
            
			// Close the connection.
			in.close();
			out.close();
			serverSocket.close();

		}
		// Process errors in getting I/O.
		catch (IOException e) {
			response = CONNECT_FAILED+"\n\nCouldn't get I/O for the connection to this host ('localhost') at this port ('"+port+"'). - "+e.getMessage();
			logger.warn(response, e);
		}
		catch (Exception e) {
			response = CONNECT_FAILED+"\n\n"+e.getMessage();
			logger.error(response, e);			
		}
		finally {
			try {serverSocket.close();} catch (IOException e) {}
		}
		
		return response;
	}
	
	
	/**
	 * Checks with Windows to get the status of the service.
	 */
	public static String queryTOVAService() {
		// Returns "" when the service is disabled and "ERROR" when sc can't be run; otherwise it
		// returns the whole sc output joined with newlines.
		if (!isEnabled()) {return "";}	// Don't query if service is not in use.
		
		String line;
		BufferedReader in;
		// The service name contains spaces, so it is passed quoted as one argument.
		String[] args = new String[] {"sc", "query", "\"TOVA 8 PTE Activation\""};

		try {
			logger.debug("Running '" + FileUtility.join(args, " ") + "'");
			Process proc = Runtime.getRuntime().exec(args);
			in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String text = "";
			while ((line = in.readLine()) != null) {
				text += line + "\n";
			}
			in.close();
			proc.getErrorStream().close();
			proc.getOutputStream().close();
			try {proc.waitFor();} catch (InterruptedException e) {Thread.currentThread().interrupt();}
			logger.info(text);
			return text;
		}
		catch (IOException e) {
			logger.error("Failed to query the T.O.V.A. service", e);
			return "ERROR";
		}
	}	
}
