package com.beldevia.usbd;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The status of the usb device. Use <code>USBDStatus.request</code> to fetch 
 * the current status. See the embedded usbd programmers guide for details.
 *
 */
public class USBDStatus {
	private static final Logger logger=Logger.getLogger(USBDStatus.class);
	/**
	 * A request to get current status from the usb device. See the embedded
	 * usbd programmers guide for details.
	 */
	public static final USBDRequest<USBDStatus> request=new USBDRequest<USBDStatus>() {
		@Override
		public USBDStatus run(USBD device) throws USBDException, IOException {
			List<String> response;
			// Retries with no limit for as long as the device answers with an empty list.
			while((response=device.request("getstatus",null)).isEmpty()) {
				logger.warn("getstatus returned nothing! Retrying...");
				USBD.pause();
			}
			return new USBDStatus(response);
		}

	};
	/**
	 * Constant names must match the names the device reports, because parsing goes by name.
	 * toString returns display text and is not suitable for parsing.
	 */
	public enum Error
	{
		NO_ERROR("No error"),
		CAN_COMMUNICATIONS_ERROR("Microswitch communication error"),
		NO_STATUS_MESSAGE_RECEIVED_ERROR("Microswitch disconnected"),
		MICROSWITCH_IN_BOOTLOADER_MODE_ERROR("Microswitch in bootloader"),
		FLASH_WRITE_ERROR("Flash memory write failed"),
		FLASH_ERASE_ERROR("Can't erase Flash memory"),
		FLASH_PREPARE_ERROR("Can't prepare Flash memory for writing"),
		FLASH_COMPARE_ERROR("Internal Flash memory didn't write correct data"),
		MICROSWITCH_BAD_POWER("Microswitch power failure"),
		MICROSWITCH_BROKEN_SWITCH("Microswitch is broken"),
		BROWNOUT_DETECTED("TOVA device power failure"),
		CAN_BUS_ERROR("TOVA device communication error"),
		ISR_OVERRUN("ISR overrun"),
		DUPLICATE_CAN_MESSAGE("Microswitch message flooding"),
		MICROSWITCH_FLOODING_OVERFLOW("Microswitch message flooding overflowed Flash memory"),
		PAUSE_COUNT("User interrupted the test"),
		SYNC_NOT_CONFIGURED("Sync interface reset"),
		SYNC_BROWN_OUT("Sync interface power glitch");
		
		private String s;
		private Error(String text) {
			s = text;
		}
		@Override
		public String toString() {
			return s;
		}
	}
	/**
	 * Errors that will stop a run when detected.
	 */
	public static final Set<Error> aborting=EnumSet.of(
			Error.MICROSWITCH_IN_BOOTLOADER_MODE_ERROR,
			Error.FLASH_WRITE_ERROR,
			Error.FLASH_COMPARE_ERROR,
			Error.FLASH_ERASE_ERROR,
			Error.FLASH_PREPARE_ERROR,
			Error.BROWNOUT_DETECTED
		);
	/**
	 * Errors that can be recovered from by more retries.
	 */
	public static final Set<Error> recoverable=EnumSet.of(
			Error.CAN_COMMUNICATIONS_ERROR,
			Error.NO_STATUS_MESSAGE_RECEIVED_ERROR,
			Error.MICROSWITCH_BAD_POWER,
			Error.MICROSWITCH_BROKEN_SWITCH,
			Error.SYNC_NOT_CONFIGURED
		);	/**
	 * Helper method to create an error set from a list of strings, ignoring strings which do not match an error name.
	 */
	public static Set<Error> toErrorSet(Set<String> strings) {
		// valueOf throws for names not in Error, and those names are dropped here.
		Set<Error> ret=EnumSet.noneOf(Error.class);
		for(String s : strings)
			try{ret.add(Error.valueOf(s));} catch(Exception e){}
		return ret;
	}
	public enum PowerSource {
		USB,EXTERNALPOWER
	}
	public enum Session {
		NONE,SESSIONONLY,SESSIONDATA,CREDITED
	}
	public final PowerSource powerSource;
	public final Session session;
	/**
	 * The current list of errors detected by the usb device.
	 */
	public final Set<Error> errors;
	/**
	 * The recent errors detected by the usb device.
	 */
	public final Set<Error> errorHistory;
	/**
	 * The current list of warnings detected by the usb device.
	 */
	public final Set<Error> warnings;

	private USBDStatus(Iterable<String> rawlines) throws USBDException {
		Map<String,String> lines=new HashMap<String,String>();
		for(String line : rawlines) {
			// Splits only at the first ": ", so a value may itself contain ": ". A line without it
			// aborts the whole parse.
			String[] parts=line.split(": ",2);
			if(parts.length!=2) throw new USBDException("expected status name/value pair but got '"+parts[0]+"'");
			// For a duplicate field name, the last line wins.
			lines.put(parts[0],parts[1]);
		}
		// value() removes each field it reads from lines, so whatever remains at the end is
		// reported as unrecognized.
		powerSource=USBD.enumValue(PowerSource.class,value("powerSource",lines));
		// Only the first space-separated word is parsed as the Session; the rest is ignored.
		String[] session=value("sessionStatus",lines).split(" ",2);
		this.session=USBD.enumValue(Session.class,session[0]);

		String errorStates=value("errorStates",lines);
		Set<Error> errors=EnumSet.noneOf(Error.class);
		
		// Comma-separated and trimmed, with empty entries skipped. An empty field yields an empty
		// set, and "A, B," yields {A, B}.
		for(String error:errorStates.split(",")) {
			error=error.trim();
			
			if(!error.equals("")) {
				errors.add(USBD.enumValue(Error.class,error));
			}		}
		this.errors=Collections.unmodifiableSet(errors);
		Set<Error> warnings=EnumSet.noneOf(Error.class);
		// A USBDException in this block, including a missing field, leaves warnings with whatever
		// was added before it.
		try {	// The warningStates field is optional.
			String warningStates=value("warningStates",lines);
			for(String warning:warningStates.split(",")) {
				warning=warning.trim();
				if(!warning.equals("")) {
					warnings.add(USBD.enumValue(Error.class,warning));
				}		}

		}
		catch (USBDException e) {}
		this.warnings=Collections.unmodifiableSet(warnings);

		String errorHistoryStates=value("errorHistory",lines);
		Set<Error> errorHistory=EnumSet.noneOf(Error.class);
		for(String error:errorHistoryStates.split(",")) {
			error=error.trim();
			// Entries beginning with a digit are skipped rather than parsed as names.
			if(!error.equals("")&&!Character.isDigit(error.charAt(0))) {
				errorHistory.add(USBD.enumValue(Error.class,error));
			}		}
		this.errorHistory=Collections.unmodifiableSet(errorHistory);

		// The message is built only when debug logging is enabled.
		if (!lines.isEmpty()&&logger.isDebugEnabled()) {
			StringBuilder b=new StringBuilder("unrecognized status fields: ");
			for(Iterator<String> it=lines.keySet().iterator();it.hasNext();)
				b.append(it.next()).append(it.hasNext()?", ":"");
			logger.debug(b);
		}
	}
	private static String value(String name, Map<String,String> lines) throws USBDException {
		String value=lines.remove(name);
		if (value==null) throw new USBDException("missing status field "+name);
		return value;
	}

}
