/*
 * Parses the device's reply to getsyncstatus into fixed fields. The constructor loads each
 * "name:value" line into a map and takes the fields out one by one through value(). A line without
 * a colon or a missing field raises USBDException, and leftover fields are only logged.
 */
package com.beldevia.usbd;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Status returned from getsyncstatus.
 */
public class SyncStatus {
	private static final Logger logger = Logger.getLogger(SyncStatus.class);
	
	public static final USBDRequest<SyncStatus> request = new USBDRequest<SyncStatus>() {
		@Override
		public SyncStatus run(USBD device) throws USBDException, IOException {
			return new SyncStatus(device.request("getsyncstatus",null));
		}
	};

	public final int hardwareVersion;
	public final int firmwareVersion;
	public boolean isConfigured;
	public final int vout;
	public boolean isAnalog;
	public final int output;
	public final int led;
	public final int error;
	
	private SyncStatus(Iterable<String> rawlines) throws USBDException {
		Map<String,String> lines = new HashMap<>();
		for(String line:rawlines) {
			// The split limit of 2 keeps later colons inside the value, so "x:a:b" maps x to
			// "a:b". If a name appears twice, its last value wins.
			String[] parts = line.split(":", 2);
			if(parts.length==2) lines.put(parts[0],parts[1]);
			else throw new USBDException("expected status name/value pair but got '"+parts[0]+"'");
		}
		hardwareVersion = value("hw",lines);
		firmwareVersion = value("fw",lines);
		isConfigured = value("conf",lines)!=0;
		vout = value("vout",lines);
		isAnalog = value("analog",lines)!=0;
		output = value("out",lines);
		led = value("led",lines);
		error = value("err",lines);
		// Because value() removes every field it reads, whatever is left in the map is
		// unrecognized.
		if(!lines.isEmpty() && logger.isDebugEnabled()) {
			StringBuilder b = new StringBuilder("unrecognized status fields: ");
			Iterator<String> it = lines.keySet().iterator();
			b.append(it.next());
			while(it.hasNext()) b.append(", ").append(it.next());
			logger.debug(b);
		}
	}
	
	/**
	 * Removes and parses the named field, as hex if prefixed with "0x".
	 */
	private static int value(String name, Map<String,String> lines) throws USBDException {
		String value = lines.remove(name);
		if(value==null) throw new USBDException("missing status field "+name);
		// For example, "0x1F" parses as 31. A non-numeric value throws NumberFormatException
		// rather than USBDException.
		if(value.startsWith("0x")) return Integer.parseInt(value.substring(2),16);
		else return Integer.parseInt(value);
	}
}
