/*
 * Builds the text commands sent to a USB device and parses its replies. Each constant or factory
 * returns a USBDCommand or USBDRequest whose run sends a command word and CRLF-terminated argument
 * lines through a USBD, then turns the reply lines into Java values. Session setup writes subject
 * details as semicolon-separated key:value pairs plus a timed event script. Session retrieval
 * parses that same key:value format back into TestInfo, event lists, calibration times and errors,
 * and some replies also update Prefs or SystemPrefs. Shared static state includes the two date
 * formats, the credit listener list (notified on the Swing event thread) and the mutable fields of
 * the SessionProgress constants.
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
import com.beldevia.util.OldPTEAlert;
import com.beldevia.util.Version;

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
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The set of USB commands supported by the USB device.
 */
public enum USBDCommands implements USBDCommand {
	/**
	 * Each constant is a no-argument command whose wire name comes from run below, so
	 * startPractice is sent as "startpractice" and vmux_off as "vmux off".
	 */
	run,
	startPractice,
	startSession,
	stop,
	pause,
	resume,
	save,
	clearSession,
	clearErrorHistory,
	calibrate,
	clearCalibration,
	resetButtonPressCount,
	video_on,
	video_off,
	vmux_on,
	vmux_off,
	vbuf_on,
	vbuf_off,
	can_on,
	can_off,
	amux_on,
	amux_off,
	toneTarget,
	toneNonTarget,
	toneOff,
	clearISROverrunFlag;

	private static final Logger logger = Logger.getLogger(USBDCommands.class);

	/**
	 * One alert object is shared by every parse; its message is replaced before each alert.
	 */
	private static OldPTEAlert oldPTEAlert = new OldPTEAlert();
	
	/**
	 * Lowercases with Locale.ENGLISH so the wire name does not depend on the default locale, then
	 * turns underscores into spaces; no argument data is sent.
	 */
	public void run(final USBD device) throws USBDException, IOException {
		device.request(name().toLowerCase(Locale.ENGLISH).replace('_', ' '), null);
	}

	/**
	 * Both formats are used for writing and for parsing the time and dob fields, so the layout
	 * written by newSession is the one fromSubjectInfoString expects. Both use the default time
	 * zone.
	 */
	private static final DateFormat fmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Creates a USB command to send a CAN message.
	 * @param message the message to send
	 * @return the USB command
	 */
	public static USBDCommand sendcan(final CANMessage message) {
		// Builds three CRLF-terminated lines: the id in lowercase hex (0x320 becomes "320"), the
		// rtr bit in decimal, and the data bytes in hex.
		String data = "";
		
		data += Integer.toHexString(message.id) + "\r\n";
		data += message.rtr_bit + "\r\n";
		data += message.dataToHexString() + "\r\n";

		// create the command, then pause briefly before returning it
		USBDCommand ret = new USBDVoidCommand("sendcan", data);
		try {
			// The pause happens while the command object is built, before it is run. An interrupt
			// ends the pause early, and the command is still returned.
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
		return ret;
	}

	/**
	 * The possible modes of the USB device.
	 */
	public static enum DeviceMode {
		UNKNOWN, BOOTLOADER, FIRMWARE
	}

	public static final USBDRequest<DeviceMode> deviceMode = new USBDRequest<DeviceMode>() {
		// Matching is exact and case-sensitive; any other reply, including "Firmware", maps to
		// UNKNOWN.
		public DeviceMode run(final USBD device) throws USBDException, IOException {
			String s = device.commandChecked("devicemode");
			if (s.equals("bootloader")) return DeviceMode.BOOTLOADER;
			if (s.equals("firmware")) return DeviceMode.FIRMWARE;
			return DeviceMode.UNKNOWN;
		}
	};

	public static final USBDRequest<CANMessage> receivecan = new USBDRequest<CANMessage>() {
		public CANMessage run(USBD device) throws USBDException, IOException {
			
			// Reply lines are the hex id, the decimal rtr bit and the hex data bytes. A blank
			// first line means no message is waiting, and null is returned.
			List<String> string_list = device.request("receivecan", null);
			
			
			if(string_list.get(0).trim().equals(""))
			{
				return null;
			}					
			else
			{
				String id_string = string_list.get(0).trim();
				int id = Integer.parseInt(id_string, 16);
				int rtr = Integer.parseInt(string_list.get(1).trim());
				String hex_string = string_list.get(2).trim();
				// An odd-length hex string gets a leading zero so the digits pair up; "abc"
				// becomes "0abc", which gives the bytes 0x0a and 0xbc.
				if(hex_string.length() % 2 == 1)
					hex_string = "0" + hex_string;
				byte[] data = new byte[hex_string.length() / 2];
				for(int i = 0; i < hex_string.length(); i+=2)
				{
					String s = hex_string.substring(i, i + 2);
					// The cast keeps the low eight bits, so "ff" is stored as -1.
					data[i/2] = (byte) Integer.parseInt(s,16);
				}
				
				// The returned subclass is chosen only from the id; rtr and data are passed
				// through unchanged.
				if(!MicroswitchCANMessage.isMicroswitchMessage(id))
					return new CANMessage(id, rtr, data);
				else{
					return new MicroswitchCANMessage(id, rtr, data);
				}
			}
		}
	};
	
	public static final USBDCommand reset = new USBDCommand() {
		// Writes the raw line instead of using request, so no reply is read. It then waits 2000 ms
		// and flushes the FIFOs so bytes left from before the reset are not read by the next
		// command.
		public void run(final USBD device) throws USBDException, IOException {
			device.write("reset\r\n");
			USBD.delay(2000);
			device.flushFIFOs();
		}
	};

	public static enum UserType {
		CLINICAL,
		SCREENING,
		RESEARCH,
		SCHOOL
	}

	public static final USBDRequest<UserType> user = new USBDRequest<UserType>() {
		// Every successful call also records the user type's name in Prefs as the last report
		// type.
		public UserType run(final USBD device) throws USBDException, IOException {
			UserType u = USBD.enumValue(UserType.class, device.commandChecked("user"));
			Prefs.getPrefs().setLastReportType(u.name());
			return u;
		}
	};

	public static final USBDRequest<String[]> sessionTypes = new USBDRequest<String[]>() {
		public String[] run(final USBD device) throws USBDException, IOException {
			// Splits on commas without trimming, so "A, B" gives "A" and " B".
			return device.commandChecked("sessiontypes").split(",");
		}
	};

	public static class DeviceVersion {
		/**
		 * Expects "type,firmware,board[,number]" with each field trimmed. Only exactly four fields
		 * set the board number; three or five fields leave it "0". Fewer than three fields throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private DeviceVersion(final String line) {
			String[] fields = line.split(",");
			this.deviceType = fields[0].trim();
			this.deviceFirmwareVersion = fields[1].trim();
			this.deviceBoardVersion = fields[2].trim();
			if(fields.length == 4){
				this.deviceBoardNumber = fields[3].trim();
			}
			else{
				this.deviceBoardNumber = "0";
			}
		}

		public final String deviceType;
		public final String deviceFirmwareVersion;
		public final String deviceBoardVersion;
		public final String deviceBoardNumber;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("(")
				.append(deviceType).append(", ")
				.append(deviceFirmwareVersion).append(", ")
				.append(deviceBoardVersion).append(", ")
				.append(deviceBoardNumber)
				.append(")");
			return sb.toString();
		}
	}

	public static final USBDRequest<DeviceVersion> version = new USBDRequest<DeviceVersion>() {
		// Only the first reply line is used; an empty reply raises
		// USBDUnexpectedResponseException.
		public DeviceVersion run(final USBD device) throws USBDException, IOException {
			List<String> raw = device.request("version", null);
			if(raw.isEmpty()){
				throw new USBDUnexpectedResponseException("version: empty response (device reset?)");
			}			
			return new DeviceVersion(raw.get(0));
		}
	};

	public static final USBDRequest<List<DeviceVersion>> versions = new USBDRequest<List<DeviceVersion>>() {
		// Builds one DeviceVersion per reply line, keeping the device's order.
		public List<DeviceVersion> run(final USBD device) throws USBDException, IOException {
			final List<String> raw = device.request("versions", null);
			if(raw.isEmpty()){
				throw new USBDUnexpectedResponseException("versions: empty response (device reset?)");
			}
			final List<DeviceVersion> ret = new ArrayList<DeviceVersion>(raw.size());
			for (final String s: raw) {
				ret.add(new DeviceVersion(s));
			}
			return ret;
		}
	};

	/**
	 * Sends the hint as a decimal line.
	 */
	public static USBDCommand setKeyspaceOffsetHint(final int hint) {
		return new USBDVoidCommand("setkeyspaceoffsethint", hint + "\r\n");
	}

	public static final USBDRequest<Integer> getKeyspaceOffsetHint = new USBDRequest<Integer>() {
		public Integer run(final USBD device) throws USBDException, IOException {
			return USBD.requireInt(device.commandChecked("getkeyspaceoffsethint"));
		}
	};

	public static final USBDRequest<Integer> getButtonPressCount = new USBDRequest<Integer>() {
		public Integer run(final USBD device) throws USBDException, IOException {
			return USBD.requireInt(device.commandChecked("getbuttonpresscount"));
		}
	};

	public static final USBDRequest<List<Double>> getCalibration = new USBDRequest<List<Double>>() {
		// Parts that are not numbers are skipped, so "1.5, x,2" gives [1.5, 2.0] and an empty
		// reply gives an empty list.
		public List<Double> run(final USBD device) throws USBDException, IOException {
			String ret = device.commandChecked("getcalibration");
			List<Double> times = new ArrayList<Double>();
			for(String part : ret.split(",")) {
				try	{
					double time = Double.parseDouble(part.trim());
					times.add(time);
				}
				catch (NumberFormatException e) {}
			}
			return times;
		}
	};

	/**
	 * Joins the values with commas using Double.toString, so [1.0, 2.5] sends "1.0,2.5\r\n". An
	 * empty list sends just "\r\n".
	 */
	public static USBDCommand setCalibration(final List<Double> calibrationValues) {
		String data = "";
		for (int i = 0; i < calibrationValues.size(); i++) {
		    if (i > 0) {
			data += ",";
		    }
		    data += calibrationValues.get(i).toString();
		}
		data += "\r\n";
		return new USBDVoidCommand("setcalibration", data);
	}

	public static USBDCommand newPracticeSession(final TestInfo test) {
		// Practice sends the first line "2" with no subject-info line, then the event-code and
		// script lines built from the practice pattern and the test's timings.
		return newSession("newpractice", "2\r\n", TestPattern.getPractice(), test.getOnTime(), test.getOffTime(), test.getIsi(), test.isVisual());
	}

	public static USBDCommand newSession(final TestInfo test) {
		// Uses non-PTE, non-quiet defaults with no locale. The locale is still read if the test's
		// stored environment is "PTE", so such tests need the four-argument overload.
		return newSession(test, false, false, null);
	}

	/**
	 * Escapes "%" before ";" so the new escapes are not escaped again: "a;b%" becomes "a%3Bb%25".
	 */
	public static String encode(String s) {
		return s.replace("%", "%25").replace(";", "%3B");
	}

	public static String decode(String s) {
		// Reverses encode in the opposite order. "%253B" therefore decodes to "%3B", not ";",
		// which keeps round trips exact.
		return s.replace("%3B", ";").replace("%25", "%");
	}
	
	/**
	 * Builds the version-3 subject line as "key:value;" pairs. Only name and pteaudio are escaped
	 * with encode, so the other values must not contain ";".
	 */
	public static USBDCommand newSession(final TestInfo test, boolean isPTE, boolean isQuiet, Locale instructionsLocale) {
		final SubjectInfo s = test.getSubject();
		final String type = test.isVisual() ? "Visual" : "Auditory";

		StringBuffer sb = new StringBuffer("3\r\n");

		// The test date and the subject's birth date must both be set, because both are formatted
		// unconditionally.
		sb.append("time:").append(fmtTime.format(test.getDate().getTime())).append(";");
		sb.append("session:").append(type).append(" T.O.V.A. test;");
		sb.append("guid:").append(test.getGuid()).append(";");
		sb.append("format:").append(test.getFormat()).append(";");
		sb.append("version:").append(test.getVersion()).append(";");
		if (s.getName() != null)
			sb.append("name:").append(encode(s.getName())).append(";");
		sb.append("dob:").append(fmtDate.format(s.getBirthDate().getTime())).append(";");
		sb.append("gender:").append(s.isMale() ? "m" : "f").append(";");
		sb.append("subjectid:").append(s.getSubjectNumber()).append(";");
		
		// A stored session environment takes precedence; isPTE only chooses between "PTE" and
		// "EAV" when none is stored.
		String env  = test.getSessionEnvironment();
		if (env == null)
			env = isPTE ? "PTE" : "EAV";
		sb.append("env:").append(env).append(";");
		
		SystemPrefs prefs = SystemPrefs.get();
		// The PTE-only keys are added only when the chosen environment is exactly "PTE";
		// fromSubjectInfoString reads several of them back into SystemPrefs.
		if (env.equals("PTE")) {
			sb.append("pteminimum:").append("8.2-23").append(";");
			if (!prefs.getPTEAudioDevice().isEmpty())
				sb.append("pteaudio:").append(encode(prefs.getPTEAudioDevice())).append(";");

			// Sends the language tag with underscores, so "en-US" becomes "en_US".
			sb.append("locale:").append(instructionsLocale.toLanguageTag().replace('-', '_')).append(";");

			sb.append("ptequiet:").append(isQuiet ? "1" : "0").append(";");
			sb.append("ptevolume:").append(prefs.getPTEVolume()).append(";");

			// Pass overrides to PTE
			sb.append("ptehsize:").append(prefs.getPTEStimuliWidth()).append(";");
			sb.append("ptevsize:").append(prefs.getPTEStimuliHeight()).append(";");

			// pass on scanner sync options
			sb.append("syncanalog:").append(prefs.getSyncAnalog() ? "1" : "0").append(";");
			sb.append("syncvdac:").append(prefs.getSyncVdac()).append(";");
		}

		// The CRLF ends the subject line; the event-code and script lines follow from the shared
		// builder.
		return newSession("newsession", sb.append("\r\n").toString(), TestPattern.getForTest(test), test.getOnTime(), test.getOffTime(), test.getIsi(), test.isVisual());
	}

	private static String interval(final int ms) {
		// Converts milliseconds to seconds as text, so 1500 gives "1.5" and 100 gives "0.1".
		return Float.toString(ms / 1000f);
	}

	private static int indexOfEvent(final TovaEvent[] events, final TovaEvent which) {
		// Compares enum constants by identity. The index is the position in values(), which is
		// also the event's position in the code line, so the script's numbers point into that
		// line.
		for (int i = 0; i < events.length; ++i)
			if (events[i] == which)
				return i;
		throw new RuntimeException(I18N.__("Unknown event! ") + which.getCode());
	}

	/**
	 * Writes the prefix, then a comma-separated line of every event's code and flags, then a
	 * script line of "delay,index;" pairs. Each delay is in seconds since the previous pair.
	 */
	private static USBDCommand newSession(final String command, final String prefix, final TestPattern pattern, final int onTime, final int offTime, final int isiTime, final boolean visual) {
		StringBuilder sb = new StringBuilder(prefix);

		TovaEvent[] events = TovaEvent.values();
		for (TovaEvent te : events) {
			sb.append(te.getCodeAndFlags()).append(",");
		}
		// Removes the comma left after the last code.
		sb.deleteCharAt(sb.length() - 1);
		sb.append("\r\n");

		// Traced with onTime 100, offTime 300 and isi 2000: focus is 200 ms ("0.2"), the first
		// stimulus comes 0.1 s after START, and each later one comes 1.8 s after the previous off
		// event. Stimulus onsets are therefore 2.0 s apart.
		int focusTime = offTime - onTime;

		String first = interval(onTime) + ",";
		String rest = interval(isiTime - focusTime) + ",";
		String stim = first;
		String focus = interval(focusTime) + ",";

		// Countdown events are 2 s apart, and START shares the focus point's moment through its
		// 0.0 delay.
		sb.append("0.0,").append(indexOfEvent(events, TovaEvent.TOVA_COUNT_THREE)).append(";");
		sb.append("2.0,").append(indexOfEvent(events, TovaEvent.TOVA_COUNT_TWO)).append(";");
		sb.append("2.0,").append(indexOfEvent(events, TovaEvent.TOVA_COUNT_ONE)).append(";");
		sb.append("2.0,").append(indexOfEvent(events, TovaEvent.TOVA_VISUAL_FOCUS_POINT)).append(";");
		sb.append("0.0,").append(indexOfEvent(events, TovaEvent.START)).append(";");

		// The visual off event is the focus point, which is shown again between stimuli; auditory
		// sessions use a separate off event.
		String eventOff = Integer.toString(indexOfEvent(events, visual ? TovaEvent.TOVA_VISUAL_FOCUS_POINT : TovaEvent.TOVA_AUDITORY_OFF));
		String eventTarget = Integer.toString(indexOfEvent(events, visual ? TovaEvent.TOVA_VISUAL_TARGET : TovaEvent.TOVA_AUDITORY_TARGET));
		String eventNontarget = Integer.toString(indexOfEvent(events, visual ? TovaEvent.TOVA_VISUAL_NONTARGET : TovaEvent.TOVA_AUDITORY_NONTARGET));

		for (int i = 0; i < pattern.size(); ++i) {
			// Each pattern entry adds a stimulus and an off event; after the first entry, stim
			// switches from the onTime delay to the rest delay.
			sb.append(stim).append(pattern.isTarget(i) ? eventTarget : eventNontarget).append(";");
			sb.append(focus).append(eventOff).append(";");
			stim = rest;
		}

		// STOP comes isi minus offTime after the last off event, 1.7 s in the example above. It
		// has no trailing semicolon.
		sb.append(interval(isiTime - offTime)).append(",").append(indexOfEvent(events, TovaEvent.STOP));

		sb.append("\r\n");

		return new USBDVoidCommand(command, sb.toString());
	}

	public static final USBDRequest<TestInfo> getSession = new USBDRequest<TestInfo>() {
		public TestInfo run(final USBD device) throws USBDException, IOException {
			return USBDCommands.getSession(device.request("getsession", null));
		}
	};

	/**
	 * Needs exactly four lines and version 3 or 4; a non-numeric version line throws
	 * NumberFormatException. Only the subject-info line is parsed.
	 */
	private static TestInfo getSession(final List<String> results) throws USBDException {
		if (results.size() != 4)
			throw new USBDUnexpectedResponseException("Bad getsession response, should be 4 lines, got " + results.size());
		final int version = Integer.parseInt(results.get(0));
		if (version != 3 && version != 4)
			throw new USBDException("Bad getsession version " + results.get(0));

		return fromSubjectInfoString(results.get(1));
	}

	/**
	 * Splits each pair at its first colon, so times such as HH:mm:ss keep their colons. Pairs
	 * without a colon and unknown keys are skipped, and the values fill the test, the subject or
	 * SystemPrefs.
	 */
	private static TestInfo fromSubjectInfoString(String subjectinfo) throws USBDException {
		final SubjectInfo subject = new SubjectInfo();
		final TestInfo test = new TestInfo();
		SystemPrefs prefs = SystemPrefs.get();

		test.setSubject(subject);

		// Stays true unless a pteversion key appears; it is reported only for "PTE" sessions.
		boolean pteFailed = true;
		for (String prop : subjectinfo.split(";")) {
			int colon = prop.indexOf(':');
			if (colon < 0)
				continue;
			String key = prop.substring(0, colon);
			String value = prop.substring(colon + 1);

			if (value == null)
				continue;
			if (key.equals("time")) {
				final Calendar testtime = new GregorianCalendar();
				try {
					testtime.setTime(fmtTime.parse(value));
				} catch (ParseException e) {
					throw new USBDException("Invalid session time", e);
				}
				test.setDate(testtime);
			} else if (key.equals("name")) {
				subject.setName(decode(value));
			} else if (key.equals("dob")) {
				final Calendar dob = new GregorianCalendar();
				try {
					dob.setTime(fmtDate.parse(value));
				} catch (ParseException e) {
					throw new USBDException("Invalid subject date-of-birth", e);
				}
				subject.setBirthDate(dob);
			} else if (key.equals("gender")) {
				// Any value other than "f" is read as male.
				subject.setMale(!value.equals("f"));
			} else if (key.equals("subjectid")) {
				// A non-numeric subject id throws NumberFormatException and aborts the whole
				// parse.
				subject.setSubjectNumber(new Integer(value));
			} else if (key.equals("session")) {
				// Any session text starting with "Visual" means visual; everything else means
				// auditory.
				test.setVisual(value.startsWith("Visual"));
			} else if (key.equals("guid")) {
				test.setGuid(value);
			} else if (key.equals("format")) {
				test.setFormat(new Integer(value));
			} else if (key.equals("version")) {
				test.setVersion(value);
			} else if (key.equals("env")) {
				test.setSessionEnvironment(value);
			} else if (key.equals("pteversion")) {
				pteFailed = false;
				// The version is saved to SystemPrefs and flushed before it is compared, so it is
				// stored even when the user is warned.
				prefs.setPTEVersion(value);
				prefs.flush();
				test.setDeviceVersions(value);
				Version expected = new Version("8.2-23");
				Version got      = new Version(value);
				// A reported version below the minimum that newSession sends triggers the alert.
				// The last sentence depends on the configured boot method.
				if (got.compareTo(expected) < 0) {
					StringBuilder sb = new StringBuilder();
					
					sb.append("The Precision Test Environment (PTE) used to administer this test is older than is supported by this version of the T.O.V.A. The interpretation may be adversely affected. ");
					sb.append("Before administering further tests, you must "); 
					switch(SystemPrefs.get().getBootMethod()) {
					case CD: sb.append("update your T.O.V.A. boot CD."); break;
					case AUTOMATIC: sb.append("reinstall your T.O.V.A. application."); break;
					case FLASH_DRIVE: sb.append("update your T.O.V.A. boot CD or flash drive."); break;
					default: break;
					}
					oldPTEAlert.setMessage(sb.toString());
					oldPTEAlert.alertUser();
				}
			} else if (key.equals("ptevolume")) {
				int volume = Integer.parseInt(value);
				// Prefs are written and flushed only when the value changes; ptequiet does the
				// same below.
				if (volume != prefs.getPTEVolume()) {
					prefs.setPTEVolume(volume);
					prefs.flush();
				}
			} else if (key.equals("ptequiet")) {
				boolean quiet = (Integer.parseInt(value) != 0);
				if (quiet != prefs.getQuiet()) {
					prefs.setQuiet(quiet);
					prefs.flush();
				}
			} else if (key.equals("pteaudio")) {
				// Unlike volume and quiet, the audio device is written and flushed every time the
				// key appears.
				prefs.setPTEAudioDevice(decode(value));
				prefs.flush();
			}
		}
		if ("PTE".equals(test.getSessionEnvironment()) && pteFailed) {
			logger.warn("PTE was not booted successfully (no 'pteversion' parameter returned.");
		}
		return test;
	}

	public static final USBDRequest<TestInfo> getSessionData = new USBDRequest<TestInfo>() {
		// Credit listeners are told that one credit was spent only after the reply parses; a parse
		// exception skips the notice. The notice runs later on the Swing event thread.
		public TestInfo run(final USBD device) throws USBDException, IOException {
			final List<String> results = device.request("getsessiondata", null);
			if(results.isEmpty()){
				throw new USBDUnexpectedResponseException("getsessiondata: empty response (device reset?)");
			}
			final TestInfo test = getSessionEvents(results);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (CreditListener cl : creditListeners)
						cl.spend(1);
				}
			});

			return test;
		}
	};

	/**
	 * Version 3 needs six lines and version 4 needs seven. The lines are: version, subject info,
	 * event codes, an unread line, the event script, calibration times, and (version 4 only)
	 * errors.
	 */
	static TestInfo getSessionEvents(final List<String> results) throws USBDException {
		int version = Integer.parseInt(results.get(0));
		int expected;
		if (version == 3) expected = 6;
		else if (version == 4) expected = 7;
		else throw new USBDException("Bad getsessiondata version " + results.get(0));

		if (results.size() != expected)
			throw new USBDException("Bad getsessiondata format, should be " + expected + " lines, got " + results.size());

		final TestInfo test = fromSubjectInfoString(results.get(1));
		List<EventType> eventTypes = new ArrayList<EventType>();
		String[] fields = results.get(2).split(",");
		for (String code : fields) {
			// Removes any ":flags" suffix, so "X:3" is looked up as "X".
			int flags = code.indexOf(':');
			if (flags >= 0)
				code = code.substring(0, flags);
			EventType et = TestInfo.findEvent(code);
			if (et == null)
			{
				logger.debug("Unknown event: " + code + " with index " + eventTypes.size());
			}
			// Unknown codes are kept as null so list positions stay aligned with the device's
			// indices.
			eventTypes.add(et);
		}

		List<TestEvent> events = new ArrayList<TestEvent>();
		fields = results.get(4).split(";");
		long time = 0;
		for (String strEvent : fields) {
			String[] pair = strEvent.split(",");
			// Delays are seconds, and times are stored as cumulative microseconds: "0.5,3;1.25,4"
			// gives events at 500000 and 1750000.
			long delta = (long) (Float.parseFloat(pair[0]) * 1e6);
			// Time advances before the index is checked, so a skipped unknown event still moves
			// later events by its delay.
			time += delta;
			try	{
				EventType et = eventTypes.get(Integer.parseInt(pair[1]));
				if (et == null)
					throw new Exception();
				events.add(new TestEvent(time, et));
			} catch (Exception e) {
				logger.debug("Unknown event ignored: " + pair[1] + "@" + time);
			}
		}

		test.setEvents(events);

		// Device calibration values are seconds converted to int microseconds, so "0.012" gives
		// 12000. Without them, a "PTE" session falls back to the stored audio calibration in ms,
		// and 12.5 gives 12500.
		if (results.get(5).length() > 0) {
			List<Integer> calibrationTimes = new ArrayList<Integer>();
			fields = results.get(5).split(",");
			for (String s : fields) {
				int t = (int) (Float.parseFloat(s) * 1e6);
				calibrationTimes.add(t);
			}
			test.setCalibrationTimes(calibrationTimes);
		} else if (test.getSessionEnvironment().equals("PTE")) {
			double ms = SystemPrefs.get().getPTEAudioCalibration();
			if (ms != 0)
				test.setCalibrationTimes(Collections.singletonList(new Integer((int)(ms * 1000.0))));
		}

		// Errors come as "code,count" pairs and are stored as "code: count"; an unpaired last item
		// is dropped.
		if (results.size() == 7 && results.get(6).length() > 0) {
			List<String> errors = new ArrayList<String>();
			String[] usbdErrs = results.get(6).split(",");
			for (int i = 0; i + 1 < usbdErrs.length; i += 2) {
				errors.add(usbdErrs[i] + ": " + usbdErrs[i + 1]);
			}
			if (errors.size() > 0)
				test.setErrors(errors);
		}

		return test;
	}

	public static USBDCommand setAudioVolume(int newVolume) {
		// Clamps the volume to 0..10, so 15 sends 10 and -2 sends 0.
		newVolume = Math.min(10, Math.max(newVolume, 0));
		return new USBDVoidCommand("setvolume", newVolume + "\r\n");
	}

	/*
	 * Set stimuli image scaling factors.
	 */
	public static USBDCommand setScalingFactors(int horizontal, int vertical) {
		// Clamps both factors to 0..300 and sends each on its own line.
		horizontal = Math.min(300, Math.max(horizontal, 0));
		vertical = Math.min(300, Math.max(vertical, 0));

		return new USBDVoidCommand("setscalingfactors", horizontal + "\r\n" + vertical + "\r\n");
	}

	public static final USBDRequest<String> serial = new USBDRequest<String>() {
		public String run(final USBD device) throws USBDException, IOException {
			
			// In screenshot mode a fixed value is returned without contacting the device or
			// updating Prefs.
			if (UI.isScreenshotMode())
				return "20000";
			
			String serial = device.commandChecked("serial");
			// The serial from the device is recorded as the last serial number.
			Prefs.getPrefs().setLastSerialNumber(serial);
			return serial;
			
		}
	};

	public static final USBDRequest<String> isFirmwareValid = new USBDRequest<String>() {
		public String run(final USBD device) throws USBDException, IOException {
			return device.commandChecked("isfirmwarevalid");
		}
	};

	/**
	 * Static and shared by every request; both requests that notify it do so on the Swing event
	 * thread through invokeLater.
	 */
	static List<CreditListener> creditListeners = new ArrayList<CreditListener>();

	public static void addCreditListener(CreditListener cl) {
		creditListeners.add(cl);
	}

	public static void removeCreditListener(CreditListener cl) {
		creditListeners.remove(cl);
	}

	public static final USBDRequest<Integer> credit = new USBDRequest<Integer>() {
		public Integer run(final USBD device) throws USBDException, IOException {
			// The count is returned right away, while listeners receive it later on the Swing
			// event thread.
			final int credits = USBD.requireInt(device.commandChecked("credit"));

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (CreditListener cl : creditListeners)
						cl.credits(credits);
				};
			});

			return credits;
		}
	};

	public static USBDCommand normalOrder(int count) {
		return new USBDVoidCommand("normalorder", count + "\r\n");
	}

	/**
	 * Parses "label: value" lines, splitting on ": ". Known labels fill fields, other labels go to
	 * Summary.init, and lines without ": " are skipped.
	 */
	public static class PracticeSummary extends Summary {
		public double meanResponseTime = 0d;
		public double variability = 0d;
		public int numberOfTargets = 0;
		public int correctResponses = 0;
		public int omissionErrors = 0;
		public int commissionErrors = 0;
		public int multiples = 0;
		
		private int sessionInterrupts = 0;
		private int hardwareErrors = 0;

		public int targets() {
			return numberOfTargets;
		}

		public int nontargets() {
			// Counts the given stimuli that were not targets: 10 given with 3 targets gives 7.
			return givenStimuli() - numberOfTargets;
		}

		private PracticeSummary(final List<String> result) {
			for (String line : result) {
				String part[] = line.split(": ");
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

		/**
		 * Any nonzero interrupt count, positive or negative, counts as interrupted.
		 */
		public boolean wasInterrupted() {
			if(sessionInterrupts != 0)
				return true;
			return false;
		}
		
		public boolean hadError() {
			if(hardwareErrors != 0)
				return true;
			return false;
		}
	}

	public static final USBDRequest<PracticeSummary> getPracticeSummary = new USBDRequest<PracticeSummary>() {
		public PracticeSummary run(final USBD device) throws USBDException, IOException {
			return new PracticeSummary(device.request("getpracticesummary", null));
		}
	};

	/**
	 * Holds the fields common to both summaries; errors is a TreeMap, so codes iterate in sorted
	 * order.
	 */
	protected static class Summary {
		public int totalNumberOfResumeableEvents = 0;
		public int numberOfResumeableEventsInMeasuredEventList = 0;
		public Map<String, Integer> errors = new TreeMap<String, Integer>();

		/**
		 * Unknown tags are ignored. The error list "A,2,B,1" becomes {A=2, B=1}, and an unpaired
		 * last item is dropped.
		 */
		protected void init(final String tag, final String value) {
			if (tag.equals("totalNumberOfResumeableEvents"))
				totalNumberOfResumeableEvents = Integer.parseInt(value);
			else if (tag.equals("numberOfResumeableEventsInMeasuredEventList"))
				numberOfResumeableEventsInMeasuredEventList = Integer.parseInt(value);
			else if (tag.equals("usbdErrorList")) {
				String[] errorList = value.split(",");
				for (int i = 0; i + 1 < errorList.length; i += 2) {
					errors.put(errorList[i], Integer.parseInt(errorList[i + 1]));
				}
			}
		}

		/**
		 * The counts of resumable events in the measured list are reported as the stimuli that
		 * were given.
		 */
		public int givenStimuli() {
			return numberOfResumeableEventsInMeasuredEventList;
		}

		public int totalStimuli() {
			return totalNumberOfResumeableEvents;
		}

		public boolean hasErrors() {
			return !errors.isEmpty();
		}

		public Set<USBDStatus.Error> getErrorSet() {
			// Error codes that are not USBDStatus.Error constant names are left out of the set,
			// although they remain in errors.
			EnumSet<USBDStatus.Error> errs = EnumSet.noneOf(USBDStatus.Error.class);
			for (String s : errors.keySet()) {
				try	{
					errs.add(USBDStatus.Error.valueOf(s));
				} catch (Exception e) {}
			}
			return errs;
		}
	}

	public static class SessionSummary extends Summary {
		public int numberOfButtonPressesInMeasuredEventList = 0;
		public int numberOfSessionPauses = 0;

		/**
		 * Splits on ":" rather than ": " and trims only the value, so any text after a second
		 * colon is lost.
		 */
		private SessionSummary(final List<String> res) {
			for (String s : res) {
				String[] parts = s.split(":");
				if (parts.length < 2)
					continue;

				if (parts[0].equals("numberOfButtonPressesInMeasuredEventList"))
					numberOfButtonPressesInMeasuredEventList = Integer.parseInt(parts[1].trim());
				else
					init(parts[0], parts[1].trim());
			}
		}
	}

	public static final USBDRequest<SessionSummary> getSessionSummary = new USBDRequest<SessionSummary>() {
		public SessionSummary run(final USBD device) throws USBDException, IOException {
			return new SessionSummary(device.request("getsessionsummary", null));
		}
	};

	/**
	 * Each constant is a single shared instance, so every getSessionProgress call overwrites its
	 * errors, current and total. A caller must read those fields before the next request.
	 */
	public static enum SessionProgress {
		NONE,
		PAUSED,
		PROGRESS;

		public Map<String, Integer> errors;
		public int current;
		public int total;

		public double ratio() {
			// Returns 0 when total is 0 instead of dividing; 3 of 12 gives 0.25.
			if (total == 0)
				return 0d;
			return (double)current / (double)total;
		}
	}

	public static final USBDRequest<SessionProgress> getSessionProgress = new USBDRequest<SessionProgress>() {
		public SessionProgress run(final USBD device) throws USBDException, IOException {
			SessionProgress ret;
			final List<String> result = device.request("getsessionprogress", null);
			if(result.isEmpty()){
				throw new USBDUnexpectedResponseException("getsessionprogress: empty response (device reset?)");
			}
			// The first line is split on spaces. "PROGRESS 3/12" gives PROGRESS with 3 of 12,
			// "ERROR X" gives NONE with errors {X=1}, and an unknown word makes valueOf throw
			// IllegalArgumentException.
			String[] part = result.get(0).split(" ");
			if (part[0].toUpperCase(Locale.ENGLISH).startsWith("ERROR")) {
				ret = SessionProgress.NONE;
				ret.errors = new TreeMap<String, Integer>();
				ret.errors.put(part[1], 1);
			} else {
				ret = SessionProgress.valueOf(part[0].toUpperCase(Locale.ENGLISH));
				ret.errors = null;
			}
			
			// current and total are set only when the first line has a second word and is not an
			// error reply. Otherwise they keep the values from the previous call.
			if (part.length > 1 && ret.errors == null)
			{
				part = part[1].split("/");
				ret.current = Integer.parseInt(part[0]);
				ret.total = Integer.parseInt(part[1]);
			}

			// A non-empty second line of "code,count" pairs replaces the errors map, even after an
			// error reply.
			if (result.size() > 1 && result.get(1).length() > 0)
			{
				part = result.get(1).split(",");
				ret.errors = new TreeMap<String, Integer>();
				for (int i = 0; i + 1 < part.length; i += 2)
					ret.errors.put(part[i], Integer.parseInt(part[i + 1]));
			}

			return ret;
		}
	};

	public static final USBDRequest<KeyspaceOffsets> getKeyspaceOffsets = new USBDRequest<KeyspaceOffsets>() {
		public KeyspaceOffsets run(final USBD device) throws USBDException, IOException {
			return new KeyspaceOffsets(device.request("getkeyspaceoffsets", null));
		}
	};

	public static class KeyspaceOffsets {
		public final int device;
		public final int server;

		private KeyspaceOffsets(final List<String> offsets) throws USBDException {
			// The first reply line is the device offset and the second is the server offset.
			device = USBD.requireInt(offsets.get(0));
			server = USBD.requireInt(offsets.get(1));
		}
	}

	public static USBDCommand spendCredit(final int n) {
		// The command word contains a space. Credit listeners are not notified here.
		return new USBDVoidCommand("spend credit", n + "\r\n");
	}

	public static final USBDRequest<String> readlog = new USBDRequest<String>() {
		public String run(final USBD device) throws USBDException, IOException {
			InputStream zip;
			BufferedReader reader;
			
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();

			// Each reply line is checked for an error before the "OK" test. Other lines are hex
			// text whose digit pairs become bytes, so "1f8b" adds 0x1f and 0x8b.
			device.write("readlog\r\n");
			for (;;) {
				String s = device.readLine(10000);
				USBD.checkError(s);
				if (s.equals("OK"))
					break;

				for (int i = 0; i < s.length(); i += 2)
					zipped.write((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
			}

			// Returns an empty string when the device sends no data.
			if (zipped.size() == 0)
				return "";

			try {
				zip = new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray()));
			} catch (IOException io) {
				logger.debug("readlog: corrupt or not gzipped! " + io.getMessage());
				return zipped.toString("UTF-8");
			}
			reader = new BufferedReader(new InputStreamReader(zip, "UTF-8"));

			StringBuffer out = new StringBuffer();
			for (;;) {
				String line;
				try {
					line = reader.readLine();
				} catch (IOException io) {
					logger.debug("readlog: I/O exception. " + io.getMessage());
					out.append("\n[TOVA USB device readlog data was truncated: " + io.getMessage() + "]\n");
					line = null;
				}
				if (line == null) break;

				out.append(line).append('\n');
			}

			return out.toString();
		}
	};

	/**
	 * The skip count is sent as the argument, and each reply line becomes one message, in order.
	 */
	public static USBDRequest<List<OrderingProtocolMessage>> getMessages(final int skip) {
		return new USBDRequest<List<OrderingProtocolMessage>>() {
			public List<OrderingProtocolMessage> run(final USBD device) throws USBDException, IOException {
				final List<String> lines = device.request("getmessages", skip + "\r\n");
				List<OrderingProtocolMessage> messages = new ArrayList<OrderingProtocolMessage>(lines.size());
				for (String line : lines)
					messages.add(new OrderingProtocolMessage(line));
				return messages;
			}
		};
	}

	/**
	 * Sends the tag and the message on separate lines; the int overload wraps its values the same
	 * way.
	 */
	public static USBDCommand acceptMessage(final OrderingProtocolMessage message) {
		return new USBDVoidCommand("acceptmessage",
				message.tag + "\r\n" +
				message.message + "\r\n");
	}

	public static USBDCommand acceptMessage(final int tag, final int message) {
		return acceptMessage(new OrderingProtocolMessage(tag, message));
	}
	
	//sync command
	public static final USBDCommand setupSync( boolean isAnalog, int dac) {
		
		//make sure dac thresh is between nominal boundries
		if(dac < 0) dac = 0;
		if (dac > 250) dac = 250;
		
		StringBuilder params = new StringBuilder();
		
		// each parameter is terminated by \r\n
		params.append (isAnalog? "1" : "0").append ("\r\n");
		// For example, (true, 300) sends "1\r\n250\r\n".
		params.append (dac).append("\r\n");
		
		String inputBytes = params.toString();
		
		return new USBDVoidCommand("setupsync", inputBytes);	
		
	}

	//sync command
	public static final USBDCommand setSyncOutput (int output) {
		// Keeps only the low five bits, so 37 (0b100101) sends 5. The message is built through
		// sendcan, so creating it also pauses for 10 ms.
		return USBDCommands.sendcan(new CANMessage(800, 0, (byte) (output & 0b00011111)));
	}
	
	
}
