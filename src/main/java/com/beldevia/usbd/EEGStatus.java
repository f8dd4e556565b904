package com.beldevia.usbd;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/** 
 * Data structure that holds status of the EEG Interface hardware.
 * 
 */
public class EEGStatus {

    /** Possible output voltage lines. */
    public enum OutputVoltageLine {
    	/** 5.0 Volt supply line */
    	V5_0,
    	/** 3.3 Volt supply line */
    	V3_3,
    	/** Analog output from the DAC */
    	VDAC,
    	/** No connection */
    	VNC
    };

    private final static Logger logger = Logger.getLogger(EEGStatus.class);

    /** A one-shot {@link USBDRequest} that returns the current status. */
    public static final USBDRequest<EEGStatus> request = new USBDRequest<EEGStatus>() {
        public EEGStatus run(USBD device) throws USBDException, IOException {
            // The status is fetched with no arguments and parsed from the returned lines.
            return new EEGStatus(device.request("geteegstatus", null));
        }
    };

    /** Board hardware version number. */
    public final int hardwareVersion;

    /** Board firmware version number. */
    public final int firmwareVersion;
    
    /** Current DAC setting. */
    public final int dac;

    /** Current output line voltages (one bit for each boolean output line). */
    public final int output;

    /** Diagnostic board LED flags (one bit for each LED). */
    public final int led;

    /** Error status reported by the board. */
    public final int error;
    
    /** Whether the interface has been configured. */
    public boolean isConfigured;
    
    /** Whether the outputs are isolated. */
    public boolean isIsolated;
    
    /** Currently selected output voltage line. */
    public final OutputVoltageLine vout;
    
    // Parses the "name:value" status lines returned by the device
    private EEGStatus(Iterable<String> rawlines) throws USBDException {
        Map<String, String> lines = new HashMap<String, String>();
        for (String line : rawlines) {
            // The limit of 2 keeps any further colons in the value, so "a:b:c" gives name "a" and
            // value "b:c".
            String[] parts = line.split(":", 2);
            // A line with no colon, including a blank line, rejects the whole status.
            if (parts.length != 2)
                throw new USBDException("expected status name/value pair but got '" + parts[0] + "'");
            // If a name is repeated, the later value wins.
            lines.put(parts[0], parts[1]);
        }
        hardwareVersion = value("hw", lines);
        firmwareVersion = value("fw", lines);
        isConfigured 	= value("conf", lines) != 0;
        isIsolated 		= value("iso", lines) != 0;
        // The device number indexes the enum's declaration order, so 0 is V5_0 and 3 is VNC. An
        // out-of-range number throws an array index exception here.
        vout 			= OutputVoltageLine.values()[value("vout", lines)];
        dac 			= value("dac", lines);
        output 			= value("out", lines);
        led 			= value("led", lines);
        error 			= value("err", lines);
        // Every known field was removed by value(), so any keys left are unknown. They are only
        // logged, never treated as errors.
        if (!lines.isEmpty() && logger.isDebugEnabled()) {
            StringBuilder b = new StringBuilder("unrecognized status fields: ");
            for (Iterator<String> it = lines.keySet().iterator(); it.hasNext();) {
                b.append(it.next());
                if (it.hasNext())
                    b.append(", ");
            }
            logger.debug(b);
        }
        
    }

    // Removes and parses the value for the given name (decimal or 0x-prefixed hex); throws if missing.
    private static int value(String name, Map<String, String> lines) throws USBDException {
        // The field is removed rather than read, so the leftovers identify unrecognized fields.
        String value = lines.remove(name);
        if (value == null)
            throw new USBDException("missing status field " + name);
        // "0x1F" parses as 31. A value that is not numeric throws NumberFormatException, not
        // USBDException.
        if (value.startsWith("0x"))
            return Integer.parseInt(value.substring(2), 16);
        return Integer.parseInt(value);
    }

}
