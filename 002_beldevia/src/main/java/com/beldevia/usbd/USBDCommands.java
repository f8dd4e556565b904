/*
 * Builds the text commands for the device behind USBD and parses its replies into Java values. The
 * enum constants each send a fixed command with no data, and the static fields are anonymous
 * USBDRequest and USBDCommand objects that send one named command and turn the reply lines into a
 * value. The static factory methods return USBDVoidCommand objects that pair a command name with
 * argument lines ending in CRLF. The newSession methods send a semicolon-separated key:value
 * header and an event schedule. Its indices follow the order of TovaEvent.values(). getSession,
 * getSessionData, fromSubjectInfoString and getSessionEvents read the same formats back. The
 * shared state is the static creditListeners list and the Prefs and SystemPrefs singletons: the
 * credit and getSessionData requests notify the listeners on the Swing event thread, and the user,
 * serial and session parsers write to the preferences as a side effect.
 */
package com.beldevia.usbd;

import com.beldevia.data.EventType;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.SystemPrefs;
import com.beldevia.data.TestEvent;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.data.TovaEvent;
import com.beldevia.ui.UI;
import com.beldevia.util.I18N;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/** some pre-defined {@link USBDCommand}s and {@link USBDRequest}s that do things on the USBD */
public enum USBDCommands implements USBDCommand
{
    run,
    startPractice,
    startSession,
    stop,
    pause,
    resume,
    clearSession, clearErrorHistory,

    calibrate,
    clearCalibration,

    resetButtonPressCount,

    video_on, video_off,
    vmux_on, vmux_off,
    vbuf_on, vbuf_off,

    can_on, can_off,

    amux_on, amux_off,
    toneTarget, toneNonTarget, toneOff,
    clearISROverrunFlag,;

    static final Logger logger = Logger.getLogger(USBDCommands.class);

    /**
     * These two patterns both write the session header in newSession and parse it back in
     * fromSubjectInfoString, so a change here changes both sides of the wire format.
     */
    private static final DateFormat fmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The reply to the "user" command is converted to one of these values.
     */
    public enum UserType {CLINICAL, SCREENING, RESEARCH, SCHOOL}


    /**
     * The command text is the constant's name in lower case with underscores turned into spaces:
     * video_on sends "video on", startPractice sends "startpractice", and no extra data is
     * attached.
     */
    @Override
    public void run(USBD dev) throws USBDException, IOException
    {
        dev.request(name().toLowerCase().replace('_', ' '), null);
    }

    public static class DeviceVersion
    {
        public final String deviceType;
        public final String deviceFirmwareVersion;
        public final String deviceBoardVersion;
        public final String deviceBoardNumber;

        /**
         * Splits one comma-separated reply line such as "A, 1.2, B, 7" into trimmed fields. A line
         * with only three fields gets board number "0". A line with fewer than three fields throws
         * ArrayIndexOutOfBoundsException.
         */
        private DeviceVersion(String line)
        {
            String[] parts = line.split(",");
            deviceType = parts[0].trim();
            deviceFirmwareVersion = parts[1].trim();
            deviceBoardVersion = parts[2].trim();
            if (parts.length == 4)
                deviceBoardNumber = parts[3].trim();
            else
                deviceBoardNumber = "0";
        }

        /**
         * Renders the four fields in parentheses, e.g. "(A, 1.2, B, 7)".
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder("(");
            sb.append(deviceType).append(", ");
            sb.append(deviceFirmwareVersion).append(", ");
            sb.append(deviceBoardVersion).append(", ");
            sb.append(deviceBoardNumber).append(")");

            return sb.toString();
        }
    }

    public static enum DeviceMode
    {
        UNKNOWN,
        BOOTLOADER,
        FIRMWARE,
        ;
    }

    /**
     * The reply must equal "bootloader" or "firmware" exactly, case included. Any other text maps
     * to UNKNOWN instead of failing.
     */
    public static final USBDRequest<DeviceMode> deviceMode = new USBDRequest<DeviceMode>()
    {
        @Override
        public DeviceMode run(USBD dev) throws USBDException, IOException
        {
            String r = dev.commandChecked("devicemode");
            if (r.equals("bootloader"))
                return DeviceMode.BOOTLOADER;
            else if (r.equals("firmware"))
                return DeviceMode.FIRMWARE;
            else
                return DeviceMode.UNKNOWN;
        }
    };

    /**
     * The command is written raw instead of through request, so no reply is read or checked before
     * the delay.
     */
    public static final USBDCommand reset = new USBDCommand()
    {
        public void run(USBD dev) throws USBDException, IOException
        {
            dev.write("reset\r\n");
            // give the device time to come back before clearing the FIFOs
            USBD.delay(2000);
            dev.flushFIFOs();
        }
    };

    public static final USBDRequest<UserType> user = new USBDRequest<UserType>()
    {
        @Override
        public UserType run(USBD device) throws USBDException, IOException
        {
            // The reply is converted to a UserType first. Only then is its name stored as the last
            // report type, so a failed conversion leaves the cached value untouched.
            UserType type = USBD.enumValue(UserType.class, device.commandChecked("user"));

            // cache the user report type
            Prefs.getPrefs().setLastReportType(type.name());

            return type;
        }
    };

    /**
     * get a list of possible session (report) types
     * such as {@link UserType}
     */
    public static final USBDRequest<String[]> sessionTypes = new USBDRequest<String[]>()
    {
        // Splits the single reply on commas without trimming, so "A, B" yields "A" and " B".
        @Override
        public String[] run(USBD device) throws USBDException, IOException
        {
            return device.commandChecked("sessiontypes").split(",");
        }
    };

    /** version of the device */
    public static final USBDRequest<DeviceVersion> version = new USBDRequest<DeviceVersion>()
    {
        public DeviceVersion run(USBD dev) throws USBDException, IOException
        {
            // The reply may have several lines, but only the first one is parsed.
            List<String> raw = dev.request("version", null);
            return new DeviceVersion(raw.get(0));
        }
    };

    /** one version per line reported by the device */
    public static final USBDRequest<List<DeviceVersion>> versions = new USBDRequest<List<DeviceVersion>>()
    {
        public List<DeviceVersion> run(USBD dev) throws USBDException, IOException
        {
            // Builds one DeviceVersion per reply line, in the device's order. One malformed line
            // fails the whole request.
            List<String> raw = dev.request("versions", null);
            List<DeviceVersion> ret = new ArrayList<DeviceVersion>(raw.size());
            for (String s : raw)
                ret.add(new DeviceVersion(s));
            return ret;
        };
    };

    public static final USBDRequest<Integer> getKeyspaceOffsetHint = new USBDRequest<Integer>()
    {
        @Override
        public Integer run(USBD device) throws USBDException, IOException
        {
            // The single reply line is converted with requireInt. The same pattern is used for the
            // button press count below.
            return USBD.requireInt(device.commandChecked("getkeyspaceoffsethint"));
        }
    };

    public static final USBDRequest<Integer> getButtonPressCount = new USBDRequest<Integer>()
    {
        @Override
        public Integer run(USBD device) throws USBDException, IOException
        {
            return USBD.requireInt(device.commandChecked("getbuttonpresscount"));
        }
    };

    public static final USBDRequest<List<Double>> getCalibration = new USBDRequest<List<Double>>()
    {
        @Override
        public List<Double> run(USBD device) throws USBDException, IOException
        {
            // Non-numeric fields are dropped silently, so "1.5, x, 2" yields [1.5, 2.0]. An empty
            // reply yields an empty list.
            String ret = device.commandChecked("getcalibration");
            List<Double> times = new ArrayList<Double>();
            for (String part : ret.split(","))
            {
                try
                {
                    double time = Double.parseDouble(part.trim());
                    times.add(time);
                }
                catch (NumberFormatException e)
                {
                    // ignore
                }
            }
            return times;
        }
    };

    public static final USBDRequest<SessionProgress> getSessionProgress = new USBDRequest<SessionProgress>()
    {
        @Override
        public SessionProgress run(USBD device) throws USBDException, IOException
        {
            // gives us 0: progress line, 1: error list
            List<String> result = device.request("getsessionprogress", null);
            SessionProgress ret;
            // The first reply line is split on spaces. Example: "progress 12/40" gives PROGRESS
            // with current 12 and total 40.
            String[] part = result.get(0).split(" ");

            // A line such as "ERROR E5" maps to NONE with an error map {E5=1}. Because errors is
            // then non-null, the count parsing below is skipped.
            if (part[0].toUpperCase().startsWith("ERROR"))
            {
                // The returned value is the shared enum constant itself, so errors, current and
                // total are overwritten on every call, and each caller sees the values from the
                // latest call.
                ret = SessionProgress.NONE;
                // an ERROR progress line carries the error code
                ret.errors = new TreeMap<String, Integer>();
                ret.errors.put(part[1], 1);
            }
            else
            {
                // valueOf throws IllegalArgumentException for any first word that is not NONE,
                // PAUSED or PROGRESS after upper-casing.
                ret = SessionProgress.valueOf(part[0].toUpperCase());
                ret.errors = null;
            }

            // A bare state word with no count leaves current and total at whatever the previous
            // call stored on that constant.
            if (part.length > 1 && ret.errors == null)
            {
                part = part[1].split("/");
                ret.current = Integer.parseInt(part[0]);
                ret.total = Integer.parseInt(part[1]);
            }

            // A non-empty second line replaces any error map set above, including the one from an
            // ERROR line.
            if (result.size() > 1 && result.get(1).length() > 0)
            {
                part = result.get(1).split(",");
                ret.errors = new TreeMap<String, Integer>();
                // The errors come in code,count pairs, e.g. "E1,2,E3,1" gives {E1=2, E3=1}. An odd
                // trailing code without a count is ignored.
                for (int i = 0; i + 1 < part.length; i += 2)
                    ret.errors.put(part[i], Integer.parseInt(part[i + 1]));
            }
            return ret;
        }
    };

    public static final USBDRequest<PracticeSummary> getPracticeSummary = new USBDRequest<PracticeSummary>()
    {
        @Override
        public PracticeSummary run(USBD device) throws USBDException, IOException
        {
            return new PracticeSummary(device.request("getpracticesummary", null));
        }
    };

    public static final USBDRequest<SessionSummary> getSessionSummary = new USBDRequest<SessionSummary>()
    {
        @Override
        public SessionSummary run(USBD device) throws USBDException, IOException
        {
            return new SessionSummary(device.request("getsessionsummary", null));
        }
    };

    public static final USBDRequest<TestInfo> getSession = new USBDRequest<TestInfo>()
    {
        @Override
        public TestInfo run(USBD device) throws USBDException, IOException
        {
            // Only the line count, the version line and the subject line are checked, by the
            // private getSession parser.
            return getSession(device.request("getsession", null));
        }
    };

    public static final USBDRequest<TestInfo> getSessionData = new USBDRequest<TestInfo>()
    {
        @Override
        public TestInfo run(USBD device) throws USBDException, IOException
        {
            // An empty reply gets exactly one retry. If the reply is still empty, an exception is
            // thrown before any listener is told to spend a credit.
            List<String> results = device.request("getsessiondata", null);

            // The request is repeated once after 500 ms when it returns no lines.
            for (int retries = 0; results.size() == 0 && retries < 1; retries++, results = device.request("getsessiondata", null))
            {
                logger.warn("getsessiondata returned nothing! Retrying once...");
                USBD.delay(500);
            }
            if (results.size() == 0)
                throw new USBDException("getsessiondata returned nothing");

            // Read completed
            // We know the session is over, the stop report won't show
            // up. Spawn a credit here
            TestInfo test = getSessionEvents(results);

            // send the event here, upon download/deserialization
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs later on the Swing event thread, after this request has returned. It
                    // calls each registered listener's spend method with 1 for every downloaded
                    // session.
                    for (CreditListener cl : creditListeners)
                        cl.spend(1);
                }
            });

            return test;
        }
    };

    /**
     * The list is shared by all requests. It is iterated only inside invokeLater runnables, while
     * add and remove run on the caller's thread.
     */
    static List<CreditListener> creditListeners = new ArrayList<CreditListener>();

    /** @return credits remaining */
    public static final USBDRequest<Integer> credit = new USBDRequest<Integer>()
    {
        @Override
        public Integer run(USBD dev) throws USBDException, IOException
        {
            // This is declared final so the anonymous Runnable below can capture it. The listeners
            // get the count the device reported, after this method has already returned it.
            final int credits = USBD.requireInt(dev.commandChecked("credit"));

            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    for (CreditListener cl : creditListeners)
                        cl.credits(credits);
                }
            });

            return credits;
        }
    };

    /**
     * Holds the first two reply lines of getkeyspaceoffsets, in order: the device offset, then the
     * server offset.
     */
    public static class KeyspaceOffsets
    {
        public final int device;
        public final int server;

        private KeyspaceOffsets(List<String> offsets) throws USBDException
        {
            this.device = USBD.requireInt(offsets.get(0));
            this.server = USBD.requireInt(offsets.get(1));
        }
    }

    public static final USBDRequest<KeyspaceOffsets> getKeyspaceOffsets = new USBDRequest<KeyspaceOffsets>()
    {
        @Override
        public KeyspaceOffsets run(USBD device) throws USBDException, IOException
        {
            return new KeyspaceOffsets(device.request("getkeyspaceoffsets", null));
        }
    };

    /**
     * get the serial number of the hardware
     */
    public static final USBDRequest<String> serial = new USBDRequest<String>()
    {
        @Override
        public String run(USBD dev) throws USBDException, IOException
        {
            // In screenshot mode a fixed serial is returned without contacting the device and
            // without touching the cached serial.
            if (UI.isScreenshotMode())
                return "20000";
            else
            {
                // cache the serial number
                String serial = dev.commandChecked("serial");
                Prefs.getPrefs().setLastSerialNumber(serial);
                return serial;
            }
        }
    };

    public static final USBDRequest<String> isFirmwareValid = new USBDRequest<String>()
    {
        @Override
        public String run(USBD device) throws USBDException, IOException
        {
            // The reply text is passed back unchanged. Callers interpret it themselves.
            String result = device.commandChecked("isfirmwarevalid");
            return result;
        }
    };

    /** read back the device log */
    public static final USBDRequest<String> readlog = new USBDRequest<String>()
    {
        @Override
        public String run(USBD device) throws USBDException, IOException
        {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            device.write("readlog\r\n");

            while (true)
            {
                // Each line is read with a 10000 ms timeout and passed to checkError before being
                // treated as data. The literal line "OK" ends the transfer.
                String s = device.readLine(10000);
                USBD.checkError(s);
                if (s.equals("OK"))
                    break;
                // Each line is hex text, two digits per byte, so "0a41" appends bytes 10 and 65.
                // The loop reads the character at i + 1, so the line must have an even length.
                for (int i = 0; i < s.length(); i += 2)
                    zipped.write((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }

            // No data lines before "OK" gives an empty string, with no attempt at decompressing.
            if (zipped.size() == 0)
                return "";

            InputStream zip;
            try
            {
                // The GZIPInputStream constructor reads the header at once, so data that is not
                // gzip fails here and is returned as plain UTF-8 text.
                zip = new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray()));
            }
            catch (IOException io)
            {
                // corrupt data, or not a gzip file
                logger.debug("readlog: corrupt or not gzipped! " + io.getMessage());
                return zipped.toString("UTF-8");
            }
            
            // The decompressed bytes are decoded as UTF-8 and rebuilt line by line, each line
            // ending in '\n'.
            BufferedReader reader = new BufferedReader(new InputStreamReader(zip, "UTF-8"));

            StringBuffer out = new StringBuffer();
            while (true)
            {
                String line = null;
                try
                {
                    // When a read fails, the truncation note is appended and line stays null, so
                    // the check below ends the loop with the text decoded so far.
                    line = reader.readLine();
                }
                catch (IOException io)
                {
                    // just return what we can
                    logger.debug("readlog: I/O exception. " + io.getMessage());
                    out.append("\n[TOVA USB device readlog data was truncated: " + io.getMessage() + "]\n");
                }
                if (line == null)
                    break;
                out.append(line).append('\n');
            }
            return out.toString();
        }
    };

    /**
     * Inform the device what the keyspace offset is
     * @param hint value to set it to
     * @return the command
     */
    public static USBDCommand setKeyspaceOffsetHint(int hint)
    {
        // The hint goes out as a single decimal line, e.g. 12 becomes "12\r\n".
        return new USBDVoidCommand("setkeyspaceoffsethint", hint + "\r\n");
    }

    public static USBDCommand setCalibration(List<Double> calibrationValues)
    {
        // Joins the values with commas and no spaces, using Double.toString: [1.5, 2.0] becomes
        // "1.5,2.0\r\n", and an empty list sends just "\r\n".
        String data = "";
        for (int i = 0; i < calibrationValues.size(); ++i)
        {
            if (i > 0)
                data += ",";
            data += calibrationValues.get(i).toString();
        }
        data += "\r\n";
        
        return new USBDVoidCommand("setcalibration", data);
    }

    /**
     * create a Practice session
     * 
     * @param test with an ISI
     * @return the command
     */
    public static USBDCommand newPracticeSession(TestInfo test)
    {
        // A practice session sends only the line "2" before the event list, with no subject
        // header, and always uses the fixed practice pattern.
        return newSession("newpractice", "2\r\n", TestPattern.getPractice(), test.getOnTime(), test
            .getOffTime(), test.getIsi(), test.isVisual());
    }

    /**
     * create a session for running the test
     * 
     * @param test with an ISI
     * @return the command
     */
    public static USBDCommand newSession(TestInfo test, boolean isPTE, boolean isQuiet)
    {
        // The subject must have a birth date and the test a date, because both are formatted
        // without a null check. A null name is simply left out of the header.
        SubjectInfo s = test.getSubject();
        String type = (test.isVisual() ? "Visual" : "Auditory");
        
        // The header is one line of key:value pairs, each ending in ';', after a leading "3" line.
        // fromSubjectInfoString parses the same keys back.
        StringBuffer sb = new StringBuffer("3\r\n");
        sb.append("time:").append(fmtTime.format(test.getDate().getTime())).append(";");
        sb.append("session:").append(type).append(" T.O.V.A. test;");
        sb.append("guid:").append(test.getGuid()).append(";");
        sb.append("format:").append(test.getFormat()).append(";");
        sb.append("version:").append(test.getVersion()).append(";");

        if (s.getName() != null)
            sb.append("name:").append(s.getName()).append(";");
        sb.append("dob:").append(fmtDate.format(s.getBirthDate().getTime())).append(";");
        sb.append("gender:").append(s.isMale() ? "m" : "f").append(";");
        sb.append("subjectid:").append(s.getSubjectNumber()).append(";");
        // The environment decides which optional keys follow. Only "PTE" adds the audio, volume,
        // size and sync keys taken from SystemPrefs.
        String env = test.getSessionEnvironment();
        if (env == null)
        {
            // old data file, decide default based on if its PTE or EAV
            env = isPTE ? "PTE" : "EAV";
        }
        sb.append("env:").append(env).append(";");
        SystemPrefs prefs = SystemPrefs.get();
        if (env.equals("PTE")) {
            // The audio device key is left out when the stored device name is empty. All the other
            // PTE keys are always sent.
            if (!prefs.getPTEAudioDevice().isEmpty())
                sb.append("pteaudio:").append(prefs.getPTEAudioDevice()).append(";");
            sb.append("ptequiet:").append(isQuiet ? "1" : "0").append(";");
            sb.append("ptevolume:").append(prefs.getPTEVolume()).append(";");
            sb.append("ptehsize:").append(prefs.getPTEStimuliWidth()).append(";");
            sb.append("ptevsize:").append(prefs.getPTEStimuliHeight()).append(";");
            sb.append("syncanalog:").append(prefs.getSyncAnalog() ? "1" : "0").append(";");
            sb.append("syncvdac:").append(prefs.getSyncVdac()).append(";");
        }
        
        return newSession("newsession", sb.append("\r\n").toString(),
            TestPattern.getForTest(test), test.getOnTime(), test.getOffTime(),
            test.getIsi(), test.isVisual());
    }

    /** convert ms to the "seconds" format used by the device */
    private static String interval(int ms)
    {
        // Converts through float division, so 1500 gives "1.5", 100 gives "0.1" and 0 gives "0.0".
        return Float.toString(ms / 1000f);
    }

    /**
     * Finds the position of the event by identity. That position is the number the device uses for
     * the event in the schedule below.
     */
    private static int indexOfEvent(TovaEvent events[], TovaEvent which)
    {
        for (int i = 0; i < events.length; ++i)
            if (events[i] == which)
                return i;
        throw new RuntimeException(I18N.__("Unknown event! ") + which.getCode());
    }

    /**
     * create a session
     * 
     * @param command device command name
     * @param prefix data written before the event list
     * @param pattern stimuli pattern
     * @param onTime stimulus on time in ms
     * @param offTime stimulus off time in ms
     * @param isiTime inter-stimulus interval in ms
     * @param visual visual or auditory stimuli
     * @return the command
     */
    private static USBDCommand newSession(String command, String prefix, TestPattern pattern, int onTime, int offTime,
        int isiTime, boolean visual)
    {
        // The output has three parts: the prefix, one line with every event code, and one line of
        // "delay,index" pairs separated by ';'. Each delay is in seconds and counts from the
        // previous event, which is why getSessionEvents sums them.
        StringBuilder sb = new StringBuilder(prefix);

        // write the event list
        // This list indexes define the meaning of the index values in all the
        // following steps. Do not change or change all down the line.
        TovaEvent[] events = TovaEvent.values();
        // Every TovaEvent is listed in values() order, so the device and the indices below agree.
        // Removing or reordering enum constants shifts every index.
        for (TovaEvent te : events)
            sb.append(te.getCodeAndFlags()).append(",");
        // Drops the comma after the last code.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("\r\n");

        // scheduled events
        int focusTime = offTime - onTime;
        // Worked example with onTime 100, offTime 300, isiTime 2000: focusTime is 200, first is
        // "0.1,", rest is "1.8,", focus is "0.2,", and the final stop delay is "1.7".
        String first = interval(onTime) + ",";
        String rest = interval(isiTime - focusTime) + ",";
        String stim = first;
        String focus = interval(focusTime) + ",";
        // The countdown: three right away, then two, one and the focus point each 2 seconds apart.
        // START follows with no further delay.
        sb.append("0.0," + indexOfEvent(events, TovaEvent.TOVA_COUNT_THREE) + ";");
        sb.append("2.0," + indexOfEvent(events, TovaEvent.TOVA_COUNT_TWO) + ";");
        sb.append("2.0," + indexOfEvent(events, TovaEvent.TOVA_COUNT_ONE) + ";");
        sb.append("2.0," + indexOfEvent(events, TovaEvent.TOVA_VISUAL_FOCUS_POINT) + ";");

        // start
        sb.append("0.0," + indexOfEvent(events, TovaEvent.START) + ";");
        
        // stimuli patterns
        String eventOff = Integer.toString(indexOfEvent(events, visual ? TovaEvent.TOVA_VISUAL_FOCUS_POINT
            : TovaEvent.TOVA_AUDITORY_OFF));

        String eventTarget = Integer.toString(indexOfEvent(events, visual ? TovaEvent.TOVA_VISUAL_TARGET
            : TovaEvent.TOVA_AUDITORY_TARGET));
        String eventNontarget = Integer.toString(indexOfEvent(events, visual ? TovaEvent.TOVA_VISUAL_NONTARGET
            : TovaEvent.TOVA_AUDITORY_NONTARGET));

        for (int i = 0; i < pattern.size(); ++i)
        {
            // Each stimulus is followed by its off event after the focus delay. The first stimulus
            // waits onTime and every later one waits isiTime minus focusTime, so each stimulus
            // starts isiTime after the one before it.
            sb.append(stim + (pattern.isTarget(i) ? eventTarget : eventNontarget) + ";");
            sb.append(focus + eventOff + ";");
            // After the first stimulus, the delay switches to the between-stimulus delay for the
            // rest of the pattern.
            stim = rest;
        }

        // stop
        sb.append(interval(isiTime - offTime) + "," + indexOfEvent(events, TovaEvent.STOP));
        
        // With an empty pattern the schedule holds only the countdown, START and STOP.
        sb.append("\r\n");
        return new USBDVoidCommand(command, sb.toString());
    }

    /** client-side counterpart to the results of {@link USBDCommands#getSessionProgress} */
    public static enum SessionProgress
    {
        /** test/practice loaded, but not running */
        NONE,
        /** test/practice paused or can be resumed due to error */
        PAUSED,
        /** actively running */
        PROGRESS,
        ;

        /**
         * These are set by getSessionProgress on the shared constants. errors stays null unless
         * the device reported errors.
         */
        public Map<String, Integer> errors;
        public int current;
        public int total;

        /**
         * Returns 0 when total is 0, so a reply without counts never divides by zero. Otherwise 12
         * of 40 gives 0.3.
         */
        public double ratio()
        {
            if (total == 0)
                return 0d;
            return ((double) current) / total;
        }
    }

    /** client-side counterpart to the results of {@link USBDCommands#getSessionSummary} and others */
    protected static class Summary
    {
        /** data: the device-stored events total */
        public int totalNumberOfResumeableEvents = 0;

        /**
         * Maps one tag and value pair from a summary reply onto the fields. Unknown tags are
         * ignored. A non-numeric count throws NumberFormatException.
         */
        protected void init(String tag, String value)
        {
            if (tag.equals("totalNumberOfResumeableEvents"))
                this.totalNumberOfResumeableEvents = Integer.parseInt(value);
            else if (tag.equals("numberOfResumeableEventsInMeasuredEventList"))
                this.numberOfResumeableEventsInMeasuredEventList = Integer.parseInt(value);
            else if (tag.equals("usbdErrorList"))
            {
                // collect individual errors
                String[] errorList = value.split(",");
                // The value is read in code,count pairs: "E1,2,E3,1" adds E1=2 and E3=1, and an
                // unpaired final code is skipped. Repeated codes keep the last count.
                for (int i = 0; i + 1 < errorList.length; i += 2)
                {
                    errors.put(errorList[i], Integer.parseInt(errorList[i + 1]));
                }
            }
        }

        /** data: how many stimuli were actually given */
        public int numberOfResumeableEventsInMeasuredEventList = 0;

        public Map<String, Integer> errors = new TreeMap<String, Integer>();
        
        /**
         * The given and total stimulus counts keep their values of 0 unless the reply carries the
         * matching tags.
         */
        public int givenStimuli() {
            return numberOfResumeableEventsInMeasuredEventList;
        }

        public int totalStimuli()
        {
            return totalNumberOfResumeableEvents;
        }
        
        public boolean hasErrors()
        {
            return !errors.isEmpty();
        }
        
        /** error codes that are not a {@link USBDStatus.Error} are skipped */
        public Set<USBDStatus.Error> getErrorSet()
        {
            // valueOf throws for codes outside USBDStatus.Error, and those codes are skipped, so
            // the set can be smaller than the errors map.
            EnumSet<USBDStatus.Error> errs = EnumSet.noneOf(USBDStatus.Error.class);
            for (String s : errors.keySet())
                try
                {
                    errs.add(USBDStatus.Error.valueOf(s));
                }
                catch (Exception e) {
                    // just skip the error
                }
            return errs;
        }
    }

    /** client-side counterpart to the results of {@link USBDCommands#getPracticeSummary} */
    public static class PracticeSummary extends Summary
    {
        /** data */
        public double meanResponseTime = 0;

        /** data */
        public double variability = 0;

        /** data */
        public int numberOfTargets = 0;

        /** data */
        public int correctResponses = 0;

        /** data */
        public int omissionErrors = 0;

        /** data */
        public int commissionErrors = 0;

        /** data */
        public int multiples = 0;

        /** 0 when not interrupted */
        private int sessionInterrupts = 0;

        /** 0 when no errors occurred */
        private int hardwareErrors = 0;

        public int targets()
        {
            return numberOfTargets;
        }
        
        /**
         * This is derived rather than reported: 20 given stimuli with 5 targets gives 15
         * nontargets.
         */
        public int nontargets()
        {
            return givenStimuli() - numberOfTargets;
        }

        /**
         * Each line is split on ": ", e.g. "number of targets: 5". Lines without that separator
         * are skipped. Labels not matched here go to Summary.init, so the shared tags such as the
         * error list are still read.
         */
        private PracticeSummary(List<String> result)
        {
            for (String line : result)
            {
                String[] part = line.split(": ");
                if (part.length < 2)
                    continue;
                if ("mean response time".equals(part[0]))
                    meanResponseTime = Double.parseDouble(part[1]);
                else if ("variability".equals(part[0]))
                    variability = Double.parseDouble(part[1]);
                else if ("number of targets".equals(part[0]))
                    numberOfTargets = Integer.parseInt(part[1]);
                else if ("correct responses".equals(part[0]))
                    correctResponses = Integer.parseInt(part[1]);
                else if ("omission errors".equals(part[0]))
                    omissionErrors = Integer.parseInt(part[1]);
                else if ("commission errors".equals(part[0]))
                    commissionErrors = Integer.parseInt(part[1]);
                else if ("multiples".equals(part[0]))
                    multiples = Integer.parseInt(part[1]);
                else if ("session interrupts".equals(part[0]))
                    sessionInterrupts = Integer.parseInt(part[1]);
                else if ("hardware errors".equals(part[0]))
                    hardwareErrors = Integer.parseInt(part[1]);
                else
                    super.init(part[0], part[1]);
            }
        }

        /** true when user interrupted practice session */
        public boolean wasInterrupted()
        {
            // Any non-zero interrupt count reported by the device counts as interrupted. Negative
            // values do too.
            if (0 != sessionInterrupts)
                return true;
            return false;
        }

        /** true when practice session has hardware error */
        public boolean hadError()
        {
            // Any non-zero hardware error count counts as an error.
            if (0 != hardwareErrors)
                return true;
            return false;
        }
    }

    /** client-side counterpart to the results of {@link USBDCommands#getSessionSummary} */
    public static class SessionSummary extends Summary
    {
        public int numberOfButtonPressesInMeasuredEventList = 0;

        /** 0 when not paused */
        public int numberOfSessionPauses = 0;
        
        private SessionSummary(List<String> res)
        {
            for (String s : res)
            {
                // Unlike the practice summary, this splits on a bare ':' and trims only the value,
                // so "totalNumberOfResumeableEvents: 40" yields tag
                // "totalNumberOfResumeableEvents" and value "40".
                String[] parts = s.split(":");
                if (parts.length < 2)
                    continue;
                else if (parts[0].equals("numberOfButtonPressesInMeasuredEventList"))
                    this.numberOfButtonPressesInMeasuredEventList = Integer.parseInt(parts[1].trim());
                else
                    init(parts[0], parts[1].trim());
            }
        }
    }

    /** parse the return value of getsession into a TestInfo */
    private static TestInfo getSession(List<String> results) throws USBDException
    {
        int i;
        if (results.size() != 4)
            throw new USBDException("Bad getsession format, should be 4 lines, got " + results.size());

        // A non-numeric version line throws NumberFormatException instead of USBDException.
        i = Integer.parseInt(results.get(0));

        if (i != 3 && i != 4)
            throw new USBDException("Bad getsession version " + results.get(0));

        return fromSubjectInfoString(results.get(1));
    }

    /**
     * Parses the key:value header written by newSession into a new TestInfo and SubjectInfo. Some
     * PTE keys also write to SystemPrefs and flush it, so parsing a session changes stored
     * preferences.
     */
    private static TestInfo fromSubjectInfoString(String subjectinfo) throws USBDException
    {
        SubjectInfo subject = new SubjectInfo();
        TestInfo test = new TestInfo();
        SystemPrefs prefs = SystemPrefs.get();
        test.setSubject(subject);
        for (String prop : subjectinfo.split(";"))
        {
            // The header is split only at the first colon, because the time value itself contains
            // colons. Entries with no colon and unknown keys are ignored.
            int colon = prop.indexOf(':');
            if (colon >= 0)
            {
                String key = prop.substring(0, colon);
                String value = prop.substring(colon + 1);
                if (value == null)
                    continue;
                if (key.equals("time"))
                {
                    Calendar testtime = new GregorianCalendar();
                    try
                    {
                        // This shares fmtTime with newSession, so a session header is read back
                        // with the same pattern it was written with. A bad value becomes a
                        // USBDException.
                        testtime.setTime(fmtTime.parse(value));
                    }
                    catch (ParseException e)
                    {
                        throw new USBDException("Invalid session time", e);
                    }
                    test.setDate(testtime);
                }
                else if (key.equals("name"))
                    subject.setName(value);
                else if (key.equals("dob"))
                {
                    Calendar dob = new GregorianCalendar();
                    try
                    {
                        dob.setTime(fmtDate.parse(value));
                    }
                    catch (ParseException e)
                    {
                        throw new USBDException("Invalid subject date-of-birth", e);
                    }
                    subject.setBirthDate(dob);
                }
                else if (key.equals("gender"))
                    subject.setMale(!value.equals("f"));
                else if (key.equals("subjectid"))
                    subject.setSubjectNumber(new Integer(value));
                else if (key.equals("session"))
                    test.setVisual(value.startsWith("Visual"));
                else if (key.equals("guid"))
                    test.setGuid(value);
                else if (key.equals("format"))
                    test.setFormat(new Integer(value));
                else if (key.equals("version"))
                    test.setVersion(value);
                else if (key.equals("env"))
                    test.setSessionEnvironment(value);
                else if (key.equals("pteversion")) {
                    // The PTE version is always stored and flushed, and it is also recorded on the
                    // test as its device versions.
                    prefs.setPTEVersion(value);
                    prefs.flush();
                    test.setDeviceVersions(value);
                }
                else if (key.equals("ptevolume"))
                {
                    int volume = Integer.parseInt(value);
                    // Volume and quiet are flushed only when they differ from the stored value,
                    // which avoids a write on every parse. A non-numeric value throws
                    // NumberFormatException.
                    if (volume != prefs.getPTEVolume())
                    {
                        prefs.setPTEVolume(volume);
                        prefs.flush();
                    }
                }
                else if (key.equals("ptequiet"))
                {
                    boolean quiet = Integer.parseInt(value) != 0;
                    if (quiet != prefs.getQuiet())
                    {
                        prefs.setQuiet(quiet);
                        prefs.flush();
                    }
                }
                else if (key.equals("pteaudio")) {
                    // The audio device is stored and flushed every time, even when it is
                    // unchanged.
                    prefs.setPTEAudioDevice(value);
                    prefs.flush();
                }
                    
            }
        }
        return test;
    }

    /** parse the return value of getsessiondata into a new TestInfo */
    static TestInfo getSessionEvents(List<String> results) throws USBDException
    {
        final int i = Integer.parseInt(results.get(0));
        int expected;

        if (i == 3)
            expected = 6;
        else if (i == 4)
            expected = 7;
        else
            throw new USBDException("Bad getsessiondata version " + results.get(0));

        if (results.size() != expected)
            throw new USBDException("Bad getsessiondata format, should be " + expected + " lines, got " + results.size());
        TestInfo test = fromSubjectInfoString(results.get(1));
        String[] fields = results.get(2).split(",");
        List<EventType> eventTypes = new ArrayList<EventType>();
        // Any ":flags" suffix is removed before the lookup. Unknown codes are still added as null,
        // so each list position matches the index the device uses in the schedule.
        for (String code : fields)
        {
            int flags = code.indexOf(':');
            if (flags >= 0)
                code = code.substring(0, flags);
            EventType et = TestInfo.findEvent(code);
            if (et == null)
            {
                logger.debug("Unknown event: " + code + " with index " + eventTypes.size());
            }
            eventTypes.add(et);
        }

        List<TestEvent> events = new ArrayList<TestEvent>();
        fields = results.get(4).split(";");
        // Each delay is in seconds and is scaled by 1,000,000 and added to a running total, so
        // "0.5,3;1.2,4" puts event 3 at 500000 and event 4 at 1700000.
        long time = 0;
        for (String strEvent : fields)
        {
            String pair[] = strEvent.split(",");
            long delta = (long) (Float.parseFloat(pair[0]) * 1000000);
            // The delay is added before the index is checked, so a dropped event still moves the
            // time of every later event.
            time += delta;
            try
            {
                // An index that is out of range, not a number, or points to an unknown code lands
                // in the catch, and that event is skipped.
                EventType et = eventTypes.get(Integer.parseInt(pair[1]));
                if (et == null)
                {
                    throw new Exception();
                }
                events.add(new TestEvent(time, et));
            }
            catch (Exception e)
            {
                logger.debug("Unknown event ignored: " + pair[1] + "@" + time);
            }
        }
        test.setEvents(events);

        // An empty calibration line leaves the test's calibration times unset. Otherwise each
        // value is scaled like the event delays, e.g. "1.5" becomes 1500000.
        if (results.get(5).length() > 0)
        {
            List<Integer> calibrationTimes = new ArrayList<Integer>();
            for (String s : results.get(5).split(","))
            {
                int t = (int) (Float.parseFloat(s) * 1000000);
                calibrationTimes.add(t);
            }
            test.setCalibrationTimes(calibrationTimes);
        }

        // Only version 4 has an error line. Pairs such as "E1,2" become "E1: 2", and the errors
        // are set only when at least one full pair was found.
        if ( i == 4 && results.get(6).length() > 0)
        {
            List<String> errors = new ArrayList<String>();
            String[] usbdErrs = results.get(6).split(",");

            for (int j=0; j + 1<usbdErrs.length; j = j+2)
            {
                errors.add(usbdErrs[j]+": "+usbdErrs[j+1]);
            }
            if ( errors.size() > 0)
                test.setErrors(errors);
        }

        return test;
    }

    /** set audio volume to given value */
    public static USBDCommand setAudioVolume(int newVolume)
    {
        // Clamped to 0..10 before sending, so 15 sends "10" and -3 sends "0".
        newVolume = Math.min(10, Math.max(newVolume, 0));
        return new USBDVoidCommand("setvolume", newVolume + "\r\n");
    }

    public static USBDCommand setScalingFactors(int horizontal, int vertical)
    {
        // clamp each factor to 0..300
        horizontal = Math.min(300, Math.max(horizontal, 0));
        vertical = Math.min(300, Math.max(vertical, 0));
        // Both factors go out as two lines, horizontal first, e.g. 350 and 120 send
        // "300\r\n120\r\n".
        return new USBDVoidCommand("setscalingfactors", horizontal + "\r\n" + vertical + "\r\n");
    }

    public static void addCreditListener(CreditListener cl)
    {
        // Listeners are kept in order of addition. Adding the same listener twice gets it two
        // notifications per event.
        creditListeners.add(cl);
    }
    
    public static void removeCreditListener(CreditListener cl)
    {
        // Removes only the first matching entry, by equals.
        creditListeners.remove(cl);
    }

    /** send a normal order for the given count */
    public static USBDCommand normalOrder(int count)
    {
        // The count goes out as a single decimal line, with no range check.
        return new USBDVoidCommand("normalorder", count + "\r\n");
    }

    public static USBDCommand spendCredit(int count)
    {
        // The command name contains a space and is sent as written, followed by the count line.
        return new USBDVoidCommand("spend credit", count + "\r\n");
    }

    public static USBDRequest<List<OrderingProtocolMessage>> getMessages(final int skip)
    {
        return new USBDRequest<List<OrderingProtocolMessage>>()
        {
            @Override
            public List<OrderingProtocolMessage> run(USBD device) throws USBDException, IOException
            {
                // skip is sent as the only argument line. Each reply line becomes one message, in
                // order.
                List<String> lines = device.request("getmessages", skip + "\r\n");
                List<OrderingProtocolMessage> messages = new ArrayList<OrderingProtocolMessage>(lines.size());
                for (String line : lines)
                    messages.add(new OrderingProtocolMessage(line));
                return messages;
            }
        };
    }

    public static USBDCommand acceptMessage(OrderingProtocolMessage message)
    {
        // Sends the tag and the message text as two lines, in that order.
        return new USBDVoidCommand("acceptmessage", message.tag + "\r\n" + message.message + "\r\n");
    }

    public static final USBDCommand setupSync(boolean isAnalog, int dac)
    {
        // The DAC value is clamped to 0..250, so 300 becomes 250. The analog flag goes first as
        // "1" or "0", e.g. "1\r\n120\r\n".
        if (dac < 0)
            dac = 0;
        if (dac > 250)
            dac = 250;
        final StringBuilder params = new StringBuilder();
        params.append(isAnalog ? "1" : "0").append("\r\n");
        params.append(dac).append("\r\n");

        return new USBDVoidCommand("setupsync", params.toString());
    } 

    /**
     * Only the low five bits are kept, and the hex is lower case, so 0x3F sends "0x1f" and 32
     * sends "0x0".
     */
    public static final USBDCommand setSyncOutput(int output)
    {
        // the output bits are sent as a hex value
        return new USBDVoidCommand("setsyncoutput", "0x" + Integer.toHexString(output & 0x1F) + "\r\n");
    }
}
