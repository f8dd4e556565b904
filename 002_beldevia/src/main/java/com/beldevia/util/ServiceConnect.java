/*
 * Sends one text command to a local service over TCP and returns the service's one-line reply, or
 * an error string if the exchange fails. The port comes from the admin preferences. Each call
 * opens its own socket, writes the command, reads a single line and closes the socket, so nothing
 * is shared between calls.
 */
package com.beldevia.util;

import com.beldevia.data.AdminPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class ServiceConnect {
	public static final String CONNECT_FAILED = "Our attempts to connect to the \"TOVA 8 PTE Activation\" service failed. "
			+ "It may have been stopped or failed to start and may be needed to boot to the PTE.";
	
	public static final String CLEANUP_FAILED = "The T.O.V.A. service failed to clean up PTE booting changes.";
	
	public static final String PREPARE_FAILED = "The T.O.V.A. service failed to prepare this system for the PTE.";
	
	public static final String IO_ERROR = "I/O ERROR";
	
    private final static Logger logger = Logger.getLogger(ServiceConnect.class);
    
	public static String sendCommand(String aCommand) {
		PrintWriter out = null;
		final int port = AdminPrefs.getPrefs().getTOPASPort();
		Socket serverSocket = null;
		String response = null;

		try {
			serverSocket = new Socket("localhost", port);

			logger.info("Connected to server - '" + "localhost" + "', '" + port + "'");

			// Auto-flush is on, so println pushes the command out before the blocking read below
			// waits for the reply.
			out = new PrintWriter(serverSocket.getOutputStream(), true);
			
			out.println(aCommand);
			
			logger.info("Sent command - '" + aCommand + "'");
			
			BufferedReader in = null;

			in = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));

			// If the service closes without sending a line, readLine returns null and the replace
			// below throws. The generic catch then turns that into an "ERROR - " string, so
			// callers never receive null.
			response = in.readLine();
			
			// The newlines get sent as tabs, so convert them back.
			response = response.replace("\t", "\r\n");
			
			logger.info("Received response = '" + response + "'");
			
			in.close();
			out.close();
			serverSocket.close();
		} catch (UnknownHostException e) {
			response = "ERROR - Don't know about this host ('localhost') at this port ('" + port
					+ "'). - " + e.getMessage();
			logger.error(response, e);
		} catch (IOException e) {
			response = "I/O ERROR - Couldn't get I/O for the connection to this host ('localhost') at this port ('" + port
					+ "'). - " + e.getMessage();
			logger.warn(response, e);
		} catch (Exception e) {
			response = "ERROR - " + e.getMessage();
			logger.error(response, e);
		} finally {
			// This close runs on the error paths too. On success the socket is already closed, and
			// closing it again has no effect.
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					logger.warn("Couldn't close the connection - " + e.getMessage(), e);
				}
			}
		}

		return response;
	}
}
