/*
 * Parses the device's reply to the "getstatus" request into typed fields. Each reply line is a
 * "name: value" pair, and the powerSource, sessionStatus, errorStates, warningStates and
 * errorHistory fields become an enum constant or an unmodifiable enum set. The shared request
 * object sends the request and hands the reply lines to the private constructor, which is the only
 * way to build an instance. Each field is removed from the parsed map as it is read, so the names
 * left over are logged at debug level as unrecognized.
 */
package com.beldevia.usbd;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Representation of status information returned from
 * a field device.
 */
public class USBDStatus {
    private static final Logger logger = Logger.getLogger(USBDStatus.class);

    public enum PowerSource {
        USB, EXTERNALPOWER;
    }

    public enum Session {
        NONE,
        SESSIONONLY,
        SESSIONDATA,
        CREDITED;
    }

    public enum TestCredit {
        NONE, CREDITED;
    }

    public enum Calibration {
        NONE, CALIBRATED, CALIBRATING;
    }

    public enum Microswitch {
        NONE, WAITING;
    }

    public enum Error {
        CAN_COMMUNICATIONS_ERROR,
        NO_STATUS_MESSAGE_RECEIVED_ERROR,
        FLASH_WRITE_ERROR,
        FLASH_ERASE_ERROR,
        FLASH_PREPARE_ERROR,
        MICROSWITCH_BAD_POWER,
        MICROSWITCH_BROKEN_SWITCH,
        BROWNOUT_DETECTED,
        CAN_BUS_ERROR;
    }

    public enum Warning {
        ISR_OVERRUN;
    }

    public enum SessionData {
        NONE, READY, DONE;
    }

    /**
     * A shared, stateless request: each run sends "getstatus" with no parameters and parses a
     * fresh status from the reply lines.
     */
    public static final USBDRequest<USBDStatus> request =
	new USBDRequest<USBDStatus>() {
	    public USBDStatus run(USBD device) throws USBDException, IOException {
                return new USBDStatus(device.request("getstatus", null));
	    }
	};

    public final PowerSource powerSource;
    public final Session session;
    public final Set<Error> errors;
    public final Set<Error> errorHistory;
    public final Set<Warning> warnings;

    /**
     * Decode the info into a parsed map.
     */
    private USBDStatus(Iterable<String> rawlines) throws USBDException {
        // Decode the info into a parsed map.
        Map<String,String> lines = new HashMap<String,String>();
        for (String line : rawlines) {
            // Splits only at the first ": ", so "a: b: c" gives name "a" and value "b: c". A line
            // with no ": " fails the whole parse, and a repeated name keeps its last value.
            String[] parts = line.split(": ", 2);
            if (parts.length != 2) {
                throw new USBDException("expected status name/value pair but got '" +
                        parts[0] + "'");
            }
            lines.put(parts[0], parts[1]);
        }
        // Now set stuff up.
        powerSource = USBD.enumValue(PowerSource.class, value("powerSource", lines));
        // Only the first space-separated word selects the Session constant; anything after the
        // first space is dropped.
        String[] session = value("sessionStatus", lines).split(" ", 2);
        // WARNING: we are not specifically looking at the credits in this value!!!
        this.session = USBD.enumValue(Session.class, session[0]);
        String errorStates = value("errorStates", lines);
        Set<Error> errors = EnumSet.noneOf(Error.class);
        // Splitting "" yields one empty piece, so an empty field gives an empty set. Pieces are
        // trimmed, so "A, B" and "A,B" parse alike, and repeated names collapse into one set
        // entry.
        for ( String error : errorStates.split(",") ) {
            error = error.trim();
            if (!error.equals("")) {
                errors.add(USBD.enumValue(Error.class, error));
            }
        }
        this.errors = Collections.unmodifiableSet(errors);
        String warningStates = value("warningStates", lines);
        Set<Warning> warnings = EnumSet.noneOf(Warning.class);
        for ( String warning : warningStates.split(",") ) {
            warning = warning.trim();
            if (!warning.equals("")) {
                warnings.add(USBD.enumValue(Warning.class, warning));
            }
        }
        this.warnings = Collections.unmodifiableSet(warnings);
        String errorHistoryStates = value("errorHistory", lines);
        Set<Error> errorHistory = EnumSet.noneOf(Error.class);
        for ( String error : errorHistoryStates.split(",") ) {
            error = error.trim();
            if (!error.equals("")) {
                errorHistory.add(USBD.enumValue(Error.class, error));
            }
        }
        this.errorHistory = Collections.unmodifiableSet(errorHistory);
        // This check has to come after every value() call, since only then does the map hold just
        // the names nothing read. The map is non-empty here, so the first next() always has an
        // element; names come out in hash order.
        if ( !lines.isEmpty() && logger.isDebugEnabled() ) {
            StringBuilder b = new StringBuilder();
            b.append("unrecognized status fields: ");
            Iterator<String> it = lines.keySet().iterator();
            b.append(it.next());
            while ( it.hasNext() ) {
                b.append(", ");
                b.append(it.next());
            }
	    logger.debug(b);
        }
    }

    private static String value(String name, Map<String,String> lines) throws USBDException {
        // Removing rather than reading the entry is what lets the constructor find leftover fields
        // afterwards. A missing name aborts the parse with USBDException.
        String value = lines.remove(name);
        if (value == null) {
            throw new USBDException("missing status field " + name);
        }
        return value;
    }
}
