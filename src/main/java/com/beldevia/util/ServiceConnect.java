/*
 * Sends one text command to a service listening on localhost at the port from the admin
 * preferences and returns its one-line reply. Failures never throw; they come back as a message
 * string starting with "ERROR" or with IO_ERROR.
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
	
	/**
	 * Prefix of the reply returned for connection or stream failures, so callers can test a result
	 * with startsWith.
	 */
	static public final String IO_ERROR = "I/O ERROR";
	
	private static final Logger logger = Logger.getLogger(ServiceConnect.class);
	
	public String sendCommand(String aCommand) {
		PrintWriter out = null;
		int port = AdminPrefs.getPrefs().getTOPASPort();
		String response;
		
		Socket serverSocket = null;
		try {
			serverSocket = new Socket("localhost", port);
			logger.info("Connected to server - 'localhost', '" + port + "'");
			// Autoflush makes println send the command at once, before the reply is awaited.
			out = new PrintWriter(serverSocket.getOutputStream(), true);
			out.println(aCommand);
	
			logger.info("Sent command - '" + aCommand + "'");

			BufferedReader in = null;
			in = new BufferedReader(
				new InputStreamReader(serverSocket.getInputStream()));
				
			// Reads up to the first line break; a server that closes without sending a line yields
			// null.
			response = in.readLine();
			
			logger.info("Received response = '" + response +"'");
			
			in.close();
			out.close();
			serverSocket.close();
		} 
		catch (UnknownHostException e) {
			response = "ERROR - Don't know about this host ('localhost') at this port ('" + port + "'). - " + e.getMessage();
			logger.error(response, e);
		}
		catch (IOException e) {
			response = "I/O ERROR - Couldn't get I/O for the connection to this host ('localhost') at this port ('" + port + "'). - " + e.getMessage();
			logger.warn(response, e);
		}
		catch (Exception e) {
		    response = "ERROR - " + e.getMessage();
		    logger.error(response, e);
		}
		finally {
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
