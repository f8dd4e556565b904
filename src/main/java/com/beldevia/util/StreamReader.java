package com.beldevia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Consumes a stream (the output of a subprocess, so it does not block),
 * logging each line to the logger of the given name.
 */
public class StreamReader extends Thread {

	private final Logger logger;
	private final InputStream in;

	public StreamReader(String name, InputStream in) {
		super(name);
		this.logger = Logger.getLogger(name);
		this.in = in;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null)
				logger.debug(line);
		} catch (IOException e) {
			logger.debug("stream closed", e);
		}
	}
}
