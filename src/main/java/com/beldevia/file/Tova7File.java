/*
 * Converts one test session between an in-memory TestInfo with its Response list and a line-based
 * text file that is enciphered and checksummed. Reading wraps the stream in line-ending, decipher,
 * checksum and SHA-1 digest layers, parses the header with readTestInfo, finds the first trial row
 * by pattern, and parses one row per TestPattern trial into raw Tova7Response entries.
 * sanitizeTova7Responses turns those rows into Responses. validateTova7Responses then converts the
 * Responses back with toTova7Responses and compares them row by row: structural mismatches throw,
 * and the rest are recorded as problems on the TestInfo. dump reverses the stream layers and
 * writes the fields in the order readTestInfo reads them, while the interpretation flag gates
 * getTestInfo and is raised by creditTest.
 */
package com.beldevia.file;

import com.beldevia.data.FieldDef;
import com.beldevia.data.Medication;
import com.beldevia.data.PostCommissionIterator;
import com.beldevia.data.Response;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.ui.ErrorDialog;
import com.beldevia.usbd.USBD;
import com.beldevia.usbd.USBDCommand;
import com.beldevia.usbd.USBDCommands;
import com.beldevia.usbd.USBDDeviceMissingException;
import com.beldevia.usbd.USBDException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates a TOVA 7.0 File.
 */
public class Tova7File {

	/**
	 * One trial row has five fields: a target flag (N, T or 0), a one-digit type (0 to 6 or 9), a
	 * signed time in milliseconds, then two T/F flags for multiple and interrupt. This pattern
	 * also finds where the header ends, because no header or padding line has this shape.
	 */
	private static final Pattern isiPattern = Pattern.compile("([NT0]) ([0-69]) (-?[0-9]+) ([TF]) ([TF])");

	/**
	 * The custom field used to store weight
	 */
	private static FieldDef weightField = null;

	/**
	 * Tells the file format that the passed customfield should be used to store weight
	 * of the subject.
	 *
	 * @param field the field to store weight information
	 */
	public static void useWeightField(FieldDef field) {
		// Static, so it affects every instance parsed afterwards; it must be set before the
		// InputStream constructor runs. While it stays null, weight read from a file is dropped.
		weightField = field;
	}

	/**
	 * The custom field used to store height
	 */
	private static FieldDef heightField = null;

	/**
	 * Tells the file format that the passed customfield should be used to store height
	 * of the subject.
	 *
	 * @param field the field to store height information
	 */
	public static void useHeightField(FieldDef field) {
		// Static and shared like the weight field; when null, height read from a file is not
		// stored.
		heightField = field;
	}

	/** tolerance in milliseconds allowed around the valid response time range */
	private static final int VSYNC_MARGIN_VALUE = 9;

    /** Anticipatory time in milliseconds */
    private static final int anticipatoryTime=SessionSettings.DEFAULT_ANTICIPATORY_TIME;

    /** The complete info for this test. This can be the data in the file */
	private final TestInfo test;

    /** the anticipatory time in the file */
    private int readAnticipatoryTime = anticipatoryTime;

    /**
     * Add a human-readable message about this file
     * @param msg the message to add
     */
    public void addProblem(String msg) {
    	// Problems do not stop parsing; they are appended to the test's error list, so a file can
    	// load with warnings attached.
    	test.getErrors().add(msg);
    }

	/** Interpretation flag: clinical */
	private static final int CLINICAL_FLAG = 0x80;

	/** Interpretation flag: screening */
	private static final int SCREENING_FLAG = 0x40;

    /** Interpretation flag: no interpretation performed */
    private static final int NONE_TYPE = 0;

    /** Interpretation flag: self-interpreted */
    private static final int SELF_TYPE = 1;

    /** Interpretation flag: full interpretation */
    private static final int FULL_TYPE = 2;

    /** The interpretation flag */
    private int interpflag = CLINICAL_FLAG | FULL_TYPE;

    /** The data directly from the file */
	private final List<Tova7Response> raw;

	/** The data as responses */
	private final List<Response> responses;

	/**
	 * Counts the parsed rows whose target flag is not '0', meaning trials that were part of the
	 * session rather than padding.
	 */
	private int completedTrials = 0;

    /** The source id of the file */
	private final String source;

	/** Create a Tova7File from an existing test */
	public Tova7File(TestInfo test, String source) {
		this.source = source;
		this.test = test;
		this.responses=test.getResponses();
		// Builds raw rows from the responses using the default anticipatory time, so a later dump
		// writes rows computed from the current data rather than rows read from a file.
		this.raw = toTova7Responses(responses, TestPattern.getForTest(test), anticipatoryTime);
	}

	/**
	 * Reads and parses the whole stream, throwing InvalidTovaFileException on structural errors
	 * and collecting lesser ones through addProblem.
	 */
	public Tova7File(InputStream in, String source) throws IOException, InvalidTovaFileException {
		this.source = source;
		test = new TestInfo();

		in = new LineEndingInputStream(in);

		in = Cipher.decipher(in);

		in = new ChecksumInputStream(in);
		// The digest wraps the innermost layer, so the SHA-1 covers the deciphered text. If the
		// algorithm is missing, the hash stays null and no import hash is set.
		MessageDigest hash = null;
		try {
			hash = MessageDigest.getInstance("SHA-1");
			in = new DigestInputStream(in, hash);
		} catch (NoSuchAlgorithmException ex) {
			new ErrorDialog(ex, "There is no 'SHA-1' algorithm");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			// Consumes exactly the header lines in fixed order; a non-numeric field there surfaces
			// as InvalidTovaFileException.
			readTestInfo(reader);
		} catch (NumberFormatException ex) {
			throw new InvalidTovaFileException(ex);
		}

		// Everything after the header is buffered, because the comment line and the flag line are
		// located relative to the first trial row, which is only known after scanning.
		ArrayList<String> lines = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}

		// determine the index where we meet the first line of data
		int index = -1;
		for (int i = 0; i < lines.size(); ++i) {
			line = lines.get(i);
			if (isiPattern.matcher(line).matches()) {
				index = i;
				break;
			}
		}
		// The two lines before the first row must be the comment line and the flag line. Index 0
		// or 1 leaves no room for them, and -1 means no row was found.
		if (index < 2) {
			throw new InvalidTovaFileException("Could not find the start of the data.");
		}
		interpflag = Integer.parseInt(lines.get(index - 1));
		// The first test rejects bits outside 0x80, 0x40, 1 and 2. The second catches clinical and
		// screening set together: shifting 0x40 left gives 0x80. For example, 194 (0xC2) leaves
		// 0x80 after the masks and is reported.
		if ((~(CLINICAL_FLAG | SCREENING_FLAG | SELF_TYPE | FULL_TYPE) & interpflag) != 0
				|| (interpflag & (interpflag << 1) & CLINICAL_FLAG) != 0) {
			addProblem("Bad interpretation flags: " + interpflag);
		}
		if (isClinical()) {
			test.setUserType("CLINICAL");
		} else if (isScreening()) {
			test.setUserType("SCREENING");
		} else {
			test.setUserType("RESEARCH");
		}

		line = lines.get(index - 2);
		// The comment field is written padded to 480 characters; another length means padding was
		// lost or added.
		if (line.length() != 240*2) {
			addProblem("Bad comments length. Comments field may have been corrupted.");
		}
        // Form feeds stand in for line breaks, so multi-line comments fit on one file line.
        test.setComments(clean(line).replace('\f','\n'));

		TestPattern pattern = TestPattern.getForTest(test);
		final int patternSize = pattern.size();
		raw = new ArrayList<Tova7Response>(patternSize);
		// The number of rows must equal the pattern size. Extra lines are only a warning, but too
		// few are fatal, because every pattern slot is read below.
		if(lines.size() > index+patternSize) {
			addProblem("Data looks valid but may be corrupt; treat with caution (extra data at end of file, probable bad checksum)");
		} else if (lines.size() < index+patternSize) {
            throw new InvalidTovaFileException("Could not find all the data for the given test format.");
		}

        for(int i = 0; i < patternSize; i++) {
            line = lines.get(i + index);
            final Matcher m = isiPattern.matcher(line);
            if (!m.matches()) {
                throw new InvalidTovaFileException("invalid format for ISI "+(i+1)+": \""+line+"\"");
            }

            Tova7Response r = new Tova7Response();

            try {
                r.target = m.group(1).charAt(0);
                r.type	 = Integer.parseInt(m.group(2));
                r.time	 = Integer.parseInt(m.group(3));
                r.multiple  = parseBoolean(m.group(4), "T", "F");
                r.interrupt = parseBoolean(m.group(5), "T", "F");
				// Parsing errors fall into the catch below. Any exception from these conversions
				// is rethrown as an AssertionError that wraps the cause, not as
				// InvalidTovaFileException.
				if(r.target != '0') completedTrials++;
            } catch (Exception ex) {
                Error err = new AssertionError("impossible exception occurred");
                err.initCause(ex);
                throw err;
            }

            raw.add(r);
        }

		if (hash != null) {
			// Reading until readLine returned null drained the stream, so the digest now covers
			// the whole deciphered content. Each byte becomes two lowercase hex digits.
			byte[] digest = hash.digest();
			Formatter formatter = new Formatter();
			for (byte b : digest) {
				formatter.format("%02x", b);
			}
			test.setImportHash(formatter.toString());
		}

		// sanitize the responses and ensure that the file has a supported format
		responses = sanitizeTova7Responses();
		validateTova7Responses(pattern);
	}

    /**
	 * Returns the source for the file, e.g. "test.txt" or "test.txt.gz"
	 *
	 * @return the identifying string for this file
	 */
	public String getSource() { return source; }

	/** Get the subject info */
	public SubjectInfo getSubjectInfo() {
		return test.getSubject();
	}

	public int getCompletedTrialCount() {
		// Counted while parsing; an instance built from a TestInfo reports 0.
		return completedTrials;
	}

	public int getTotalTrialCount() {
		// Always the full pattern length, padding rows included, because both construction paths
		// fill every pattern slot.
		return raw.size();
	}

	/**
	 * Returns the date of the test.
	 *
	 * @return the date of the test
	 */
	public Calendar getTestDate() { return test.getDate(); }

	public String ageString() {
		return test.ageString();
	}

	public String getHash() {
		return test.getImportHash();
	}

	/** Interpretation */

	public boolean isClinical() {
		// The clinical flag is checked first, so isClinical wins over isScreening wherever both
		// flags are set.
		return (interpflag & CLINICAL_FLAG) != 0;
	}

	public boolean isScreening() {
		return (interpflag & SCREENING_FLAG) != 0;
	}

	public boolean isInterpreted() {
		return (interpflag & (SELF_TYPE | FULL_TYPE)) != 0;
	}

	/**
	 * Spends one credit on the attached device, then marks the file as fully interpreted. If
	 * spending throws, the flags are left unchanged.
	 */
	public void creditTest() throws IOException, USBDDeviceMissingException, USBDException{
		USBD.run(new USBDCommand() {
			@Override
			public void run(USBD usbd) throws USBDException, IOException {
				USBDCommands.spendCredit(1).run(usbd);
                USBDCommands.UserType usertype = USBDCommands.user.run(usbd);
                // Setting FULL_TYPE and clearing SELF_TYPE makes isInterpreted true, so
                // getTestInfo stops returning null. A later dump writes the raised flag.
                interpflag |= FULL_TYPE;
                interpflag &= ~SELF_TYPE;
				if (isScreening() && usertype == USBDCommands.UserType.CLINICAL) {
					// the ClinicAlert (Clinical) key can be used to credit
					// a screening test for interpretation
					test.setUserType("CLINICAL");
				}
			}
		});
	}

	public TestInfo getTestInfo() throws InvalidTovaFileException {
		// Uninterpreted files give null, not an exception; callers must credit the test first.
		if (!isInterpreted())
			return null;

		// Attaches the sanitized responses each time, replacing any list already on the test.
		test.setResponses(responses);
		
		return test;
	}

	/**
	 * Convert the raw responses to responses, restoring erased errors
	 * and moving a trailing interrupt onto the last response.
	 */
	private List<Response> sanitizeTova7Responses() throws InvalidTovaFileException {

		// A type-2 ("none") row normally means a non-target with no response. When it appears on a
		// target, or on a non-target with a time, it hides an omission or commission error.
		int erasedOmissions = 0, erasedCommissions = 0;

		List<Response> responses = new ArrayList<Response>(raw.size());
		for (Tova7Response r: raw) {
			
			// Correct for modified responses (which are flagged as "NONE" type)
			if (r.type == 2) {
				if (r.target == 'T') {
					// omission
					erasedOmissions++;
					// Example: "T 2 0 F F" becomes an omission (3); "N 2 412 F F" becomes a
					// commission (4). This changes the raw row itself, so dump later writes the
					// corrected type.
					r.type = 3;
				} else if (r.target == 'N' && r.time != 0) {
					// commission
					erasedCommissions++;
					r.type = 4;
				}
			}

			// Type 0 marks the first unused slot. Conversion stops there, so the remaining padding
			// rows give no Responses.
			if (r.type != 0) {
				responses.add(r.toResponse());
			} else {
				// By empty, we mean we are at the end
				if (r.interrupt && !responses.isEmpty()) {
					// The interrupt was recorded after the last trial;
					// tag the last legal response as having an interrupt.
					responses.get(responses.size() - 1).setInterrupt(true);
					// Handles a trailing interrupt written into the first empty slot; it is moved
					// onto the last real response.
					addProblem(test.getVersion() + " recorded an interrupt after the end of the test; fixed");
				}
				break;
			}
		}

		// Sanity check: sanitizing never yields more responses than raw entries.
		if (raw.size() < responses.size())
			throw new InvalidTovaFileException("There are more sanitized responses than raw.");
		
		// Check for too many erasures
		if (erasedOmissions == 1) {
			// Exactly one erased error of each kind is accepted with a warning; two or more make
			// the file invalid.
			addProblem(test.getVersion() + " erased an omission error; fixed");
		} else if (erasedOmissions > 1) {
			throw new InvalidTovaFileException(test.getVersion() + " erased "
					+ erasedOmissions
					+ " omission errors, but only one is normal");
		}
		if (erasedCommissions == 1) {
			addProblem(test.getVersion() + " erased a commission error; fixed");
		} else if (erasedCommissions > 1) {
			throw new InvalidTovaFileException(test.getVersion() + " erased "
					+ erasedCommissions
					+ " commission errors, but only one is normal");
		}
		
		return responses;
	}

	/** Check that the TOVA version is probably one of ours and supported. */
	private void validateTova7Responses(TestPattern pattern) throws InvalidTovaFileException {
		// validation with round trip conversion
		// first convert to responses, then convert back to TOVA 7 responses.
		List<Tova7Response> roundTrip = toTova7Responses(responses, pattern, readAnticipatoryTime);
		// toTova7Responses always pads to the pattern size, so a count mismatch here means the
		// responses produced more rows than the pattern holds.
		if (raw.size() != roundTrip.size())
			throw new InvalidTovaFileException("Roundtrip data response count ("
					+ roundTrip.size()
					+ ") doesn't match raw count ("
					+ raw.size()
					+ ").");
		// Valid times run from minus the on time to the ISI minus the on time, widened by the 9 ms
		// margin. For example, ISI 2000 and on time 100 give [-109, 1909].
		int minResponseTime = 0;
		minResponseTime -= test.getOnTime();
		minResponseTime -= VSYNC_MARGIN_VALUE;
		int maxResponseTime = test.getIsi();
		maxResponseTime -= test.getOnTime();
		maxResponseTime += VSYNC_MARGIN_VALUE;
		for (int i = 0; i < pattern.size(); ++i) {
			String isiError = "Bad ISI #" + (i + 1) + ": ";

			Tova7Response r = raw.get(i);
			Tova7Response back = roundTrip.get(i);

			// These checks are fatal. The checks from the time comparison onward only record
			// problems, because they reflect classification differences rather than a damaged
			// file.
			if (r.type != 0 && back.target != r.target) {
				throw new InvalidTovaFileException(isiError + "round-trip must preserve the target flag, unless type is None.");
			}
			if (r.target != '0' && r.type != 0 && back.time != r.time) {
				throw new InvalidTovaFileException(isiError + "round-trip must preserve response time, except for Unknown/None ISIs");
			}
			if (back.multiple && !r.multiple) {
				throw new InvalidTovaFileException(isiError + "round-trip might turn multiple off, but must never turn it on");
			}
			// On the last real response, an interrupt present in the file must survive conversion.
			// On padding rows, conversion may drop an interrupt but must not add one. Elsewhere
			// the flag must match exactly.
			if (i == responses.size() - 1) {
				if (r.interrupt && !back.interrupt)
					throw new InvalidTovaFileException(isiError + "round-trip must preserve the interrupt flag");
			} else if (r.type == 0) {
				if (back.interrupt && !r.interrupt)
					throw new InvalidTovaFileException(isiError + "round-trip must preserve the interrupt flag");
			} else {
				if (back.interrupt != r.interrupt)
					throw new InvalidTovaFileException(isiError + "round-trip must preserve the interrupt flag");
			}

			if (r.time != back.time) {
				problem(i, "response time should be " + back.time + ", not " + r.time);
			}
			
			if (r.time > maxResponseTime || r.time < minResponseTime) {
				problem(i, "time " + r.time + " not in [" + minResponseTime + ", " + maxResponseTime + "]");
			}
			
			// Raw type 6 against rebuilt type 1 is accepted silently.
			if (r.type == 6 && back.type == 1) {
				// Post-commission correct reclassified as correct -- false positive.
			} else if (r.type != back.type) {
				String why = "";
				if (r.target == '0')
					why = " (trial type 0)";
				
				// 5 = anticipatory
				if ((r.type == 5 && r.time == readAnticipatoryTime)
					|| (back.type == 5 && r.time == readAnticipatoryTime - 1)) {
					why = " (possible rounding error)";
				}
				
				problem(i, Tova7Response.responseString(r.type) + " reclassified as " + Tova7Response.responseString(back.type) + why);
			}
            
			if (r.multiple != back.multiple) {
				problem(i, "should not have multiple responses for type " + Tova7Response.responseString(back.type));
			}
		}
	}

	/**
	 * The index in the message is zero-based, while the fatal messages above number ISIs from one.
	 */
	private void problem(int i, String what) {
		addProblem("Response " + i + ": " + what);
	}

	/** Convert response data to TOVA responses */
	private static List<Tova7Response> toTova7Responses(List<Response> responses, TestPattern pattern, int anticipatoryTime) {
		List<Tova7Response> ret = new ArrayList<Tova7Response>(pattern.size());

		int i = 0;
		// The iterator supplies each response along with whether it follows a commission; i tracks
		// the pattern position, so the target flag comes from the pattern, not from the response.
		for (PostCommissionIterator it = new PostCommissionIterator(responses.iterator(), pattern, anticipatoryTime); it.hasNext(); ) {
			final Response cur = it.next();
			
			Tova7Response r = new Tova7Response();
			r.target = pattern.isTarget(i) ? 'T' : 'N';
			// Whole milliseconds by integer division, so 452999 us is written as 452.
			if (cur.hasTimes()) r.time = cur.getTimeUs() / 1000;
			else r.time = 0;
			// The order of the checks sets the priority: error, then anticipatory, then target or
			// non-target. An anticipatory response on a target never counts as correct.
			if (cur.isError()) {
				r.type = 9; // error
			} else if (cur.isAnticipatory(anticipatoryTime)) {
				r.type = 5; // anticipatory
			} else if (pattern.isTarget(i)) {
				if (!cur.hasTimes())
					r.type = 3; // omission
				else if (it.isPostCommission())
					r.type = 6; // post-commission correct
				else
					r.type = 1; // correct
			} else {
				if (!cur.hasTimes())
					r.type = 2; // no response
				else
					r.type = 4; // commission
			}

			r.multiple = cur.getTimes().size() > 1;
			r.interrupt = cur.isInterrupt();

			ret.add(r);
			++i;
		}

		// Put in an interrupt at the end of the test if it
		// ended before the entire test pattern had been seen.
		if (i > 0 && i < pattern.size() &&
                !responses.get(i - 1).isError() &&
                !responses.get(i - 1).isInterrupt()) {
			Tova7Response r = new Tova7Response();
			r.target = pattern.isTarget(i) ? 'T' : 'N';
			r.interrupt = true;
			ret.add(r);
			++i;
		}

		// Fill in the rest of the pattern with empty data.
		for (; i < pattern.size(); ++i) {
			Tova7Response r = new Tova7Response();
			r.target = '0';
			ret.add(r);
		}

		return ret;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// I/O utilities
	//////////////////////////////////////////////////////////////////////////////////////////

	private static String clean(String s) {
		// "[]" is the file's marker for an empty text field, written by writeString.
		s = s.trim();
		if (s.equals("[]"))
			return "";
		else
			return s;
	}

	private static void writePad(Writer writer, char ch, int len) throws IOException {
		// A zero or negative length writes nothing, so callers can pass width minus length without
		// checking.
		for (int i = 0; i < len; ++i) {
			writer.write(ch);
		}
	}

	private static void writeString(Writer writer, String s, int width) throws IOException {
		// Blank or null values are written as "[]" so the field is never empty. Text longer than
		// the width is written whole, with no padding.
		if (s == null || s.trim().length() == 0)
			s = "[]";
		writer.write(s);
		writePad(writer, ' ', width - s.length());
	}

	/**
	 * Writes a TOVA 7 data file for a test. The target and non-target flags
	 * for each response will be selected automatically.
	 *
	 * @param out where the test data will be written
	 * @throws IOException when there is an error writing to {@code out}
	 */
	public void dump(OutputStream out) throws IOException {

		// The layers mirror the reading chain in reverse. Closing the writer at the end flushes
		// every layer and closes the caller's stream.
		out = new BufferedOutputStream(out);
		out = new LineEndingOutputStream(out);
		out = Cipher.encipher(out);
		out = new ChecksumOutputStream(out);
		Writer writer = new OutputStreamWriter(out);

		writeSubjectInfo(writer);
        // This single '0' fills the slot readTestInfo skips as the deprecated group line, between
        // the subject fields and the tester.
        writer.write('0');
        writer.write('\n');
		writeTestInfo(writer);
		writeMedications(test.getMedications(), writer);

		// write 122 zeros
		for(int i = 0; i < 122; i++) writer.write("0\n");

		String comments = test.getComments();
		if (comments != null)
			comments = comments.replace("\r\n", "\n").replace('\r', '\n').replace('\n', '\f');
		writeString(writer, comments, 240*2);
	    writer.write('\n');
		// write interpflag
		writer.write(String.valueOf(interpflag));
		writer.write('\n');

		// Rows are written in the same layout the row pattern expects, so a dumped file parses
		// back row for row.
		for(Tova7Response cur: raw) {
			writer.write(cur.target);
			writer.write(' ');
			writer.write(String.valueOf(cur.type));
			writer.write(' ');
			writer.write(String.valueOf(cur.time));
			writer.write(' ');
			writer.write(cur.multiple ? 'T' : 'F');
			writer.write(' ');
			writer.write(cur.interrupt ? 'T' : 'F');
			writer.write('\n');
		}

		writer.close();
	}

	/**
	 * Throws instead of defaulting, so callers choose between failing and recovering; readTestInfo
	 * recovers only for the visual flag.
	 */
	private static boolean parseBoolean(String s, String t, String f) throws InvalidTovaFileException {
		if (s.equals(t))
			return true;
		if (s.equals(f))
			return false;
		throw new InvalidTovaFileException("Expected either \"" + t + "\" or \"" + f + "\", but got \"" + s + "\"");
	}

	private static Calendar readDate(BufferedReader reader, boolean isTestDate) throws IOException {
		int h, m, s;
		// Birth dates omit the time fields; only the test date has hour, minute and second lines
		// first.
		if (isTestDate) {
			h = Integer.parseInt(reader.readLine());
			m = Integer.parseInt(reader.readLine());
			s = Integer.parseInt(reader.readLine());
		} else {
			h = m = s = 0;
		}
		// The file stores months from 1, while Calendar counts from 0.
		int mo = Integer.parseInt(reader.readLine()) - 1;
		int d = Integer.parseInt(reader.readLine());
		int y = Integer.parseInt(reader.readLine());

		// Expand short years: test dates below 90 and birth dates below 100
		// are moved forward a century before adding 1900.
		if (isTestDate) {
			if (y < 90) y += 100;
		} else {
			if (y < 100) y += 100;
		}

		if (y < 1900)
			y += 1900;

		return new GregorianCalendar(y, mo, d, h, m, s);
	}

	private static void writeDate(Writer writer, Calendar date, boolean includeTime) throws IOException {
		if (includeTime) {
			writer.write(String.valueOf(date.get(Calendar.HOUR_OF_DAY)));
			writer.write('\n');
			writer.write(String.valueOf(date.get(Calendar.MINUTE)));
			writer.write('\n');
			writer.write(String.valueOf(date.get(Calendar.SECOND)));
			writer.write('\n');
		}
		// Writes the full four-digit year, which readDate keeps as it is.
		writer.write(String.valueOf(date.get(Calendar.MONTH) + 1));
		writer.write('\n');
		writer.write(String.valueOf(date.get(Calendar.DATE)));
		writer.write('\n');

		int year = date.get(Calendar.YEAR);
		writer.write(String.valueOf(year));
		writer.write('\n');
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// TOVA 7 formatting
	//////////////////////////////////////////////////////////////////////////////////////////

	private void writeSubjectInfo(Writer writer) throws IOException {
		SubjectInfo subject = test.getSubject();
        Integer subjNum = subject.getSubjectNumber();
		String subjectNumber;
        // A null subject number is written as "0000|00". Otherwise the number splits at 10000:
        // 50123 is written as "0123|05".
        if (subjNum == null)
            subjectNumber = "";
        else
            subjectNumber = String.valueOf(subjNum % 10000);
		writePad(writer, '0', 4 - subjectNumber.length());
		writer.write(subjectNumber);
		writer.write('|');
		int group = subjNum == null ? 0 : subjNum / 10000;
		String groupNumber = String.valueOf(group);
		writePad(writer, '0', 2 - groupNumber.length());
		writer.write(groupNumber);
		writer.write('\n');

		writer.write(String.valueOf(test.getSession()));
		writer.write('\n');

		String fullName = subject.getName();
		final int nameLength = 30;
		writeString(writer, fullName, nameLength);

		writer.write('\n');

		writeDate(writer, subject.getBirthDate(), false);

        // The age line holds the elapsed milliseconds divided by a fixed constant. readTestInfo
        // ignores this line, so it does not affect a read back.
        long age = test.getDate().getTimeInMillis();
        age -= subject.getBirthDate().getTimeInMillis();
        age /= 147122892;

		writer.write(String.valueOf(age));
		writer.write('\n');
		writer.write(subject.isMale() ? 'M' : 'F');
		writer.write('\n');

		// todo: interpret weight and height fields
		writer.write('0'); writer.write('\n'); // units
        
		writer.write('0'); writer.write('\n'); // weight (scaled * 10)
		writer.write('0'); writer.write('\n'); // height
	}

	/**
	 * Reverses writeSubjectInfo: "0123|05" gives 123 + 5 × 10000 = 50123. A bad group length is
	 * reported and treated as group 0, and an unparseable value gives subject number 0.
	 */
	private void readSubjectNumber(SubjectInfo info, String subjectgroup) throws InvalidTovaFileException {
			int pipe = subjectgroup.indexOf('|');
			String group = "";
			if (pipe > -1) {
				group = subjectgroup.substring(pipe + 1);
				if (group.length() != 2) {
					addProblem("Bad subject number");
					group = "";
				}
				subjectgroup = subjectgroup.substring(0, pipe);
			}
            Integer subjectNumber = 0;
            try {
                // "[]" means no subject number was recorded, which leaves it at 0.
                if (!subjectgroup.equals("[]")) {
                    if (subjectgroup.length() != 4) {
                        addProblem("Bad group number");
                    }
                    subjectNumber = Integer.parseInt(subjectgroup);
                    int groupInt;
                    if (group.length() == 0)
                        groupInt = 0;
                    else
                        groupInt = Integer.parseInt(group);
                    if (groupInt > 0)
                        subjectNumber += groupInt * 10000;
                }
            } catch(NumberFormatException ex) {
                addProblem("Bad group/subject number.");
                subjectNumber = 0;
            }
			info.setSubjectNumber(subjectNumber);
	}

	/**
	 * Each readLine matches one line written by writeSubjectInfo, dump and writeTestInfo, in that
	 * order; changing either side shifts every field after it.
	 */
	private void readTestInfo(BufferedReader reader) throws IOException, InvalidTovaFileException {
		final SubjectInfo subject = new SubjectInfo();
		test.setSubject(subject);

		readSubjectNumber(subject, reader.readLine());
		test.setSession(Integer.parseInt(reader.readLine()));
		subject.setName(clean(reader.readLine()));
		Calendar dob = readDate(reader, false);
        reader.readLine(); // age -- untrustworthy
		subject.setMale(parseBoolean(reader.readLine(), "M", "F"));
        int unitsFlag = Integer.parseInt(reader.readLine());
        if (unitsFlag < 0 || unitsFlag > 1)
            addProblem("Bad units flag: " + unitsFlag);
        // Flag 0 means metric. Any other value, including out-of-range ones already reported, is
        // treated as imperial.
        boolean metric = (unitsFlag == 0);

		// Weight is stored in tenths, so 725 reads as 72.5.
		double weight = (double)Integer.parseInt(reader.readLine()) / 10.0;
        int height = Integer.parseInt(reader.readLine());
        
        Map<FieldDef, String> custom = test.getCustomFields();
        if (weight != 0 && weightField != null)
        	custom.put(weightField, weight + (metric ? " kg" : " lb"));
        if (height != 0 && heightField != null)
        	custom.put(heightField, height + (metric ? " cm" : " in"));
        test.setCustomFields(custom);

        reader.readLine(); // "group": deprecated
        test.setTester(clean(reader.readLine()));
		Calendar testDate = readDate(reader, true);
		// The birth date is read before the test date but can only be checked against it
		// afterwards, so the century correction happens here.
		if (dob.compareTo(testDate) > 0) {
			dob.add(Calendar.YEAR, -100); // It was born on 19XX
		}
		subject.setBirthDate(dob);
		test.setDate(testDate);
		test.setSerial(reader.readLine().trim());
		test.setVersion(reader.readLine().trim());
        test.setFormat(Integer.parseInt(reader.readLine()));
		test.setIsi(Integer.parseInt(reader.readLine()));
		test.setOnTime(Integer.parseInt(reader.readLine()));
		test.setOffTime(Integer.parseInt(reader.readLine()));
        // The file's own threshold is kept for the round-trip check, while writing always uses the
        // default.
        readAnticipatoryTime=Integer.parseInt(reader.readLine());
        if(readAnticipatoryTime!=anticipatoryTime) {
        	addProblem("Anticipatory time mismatch, file used "+readAnticipatoryTime+" ms, using "+anticipatoryTime+" ms");
        }
		try {
			// "0" means visual and "1" auditory. Any other value is reported, and visual is
			// assumed.
			test.setVisual(parseBoolean(reader.readLine(), "0", "1"));
		} catch (InvalidTovaFileException ex) {
			addProblem("Test type is neither visual nor auditory. Assuming visual.");
			test.setVisual(true);
		}

		test.setMedications(readMedications(reader));
	}

	private void writeTestInfo(Writer writer) throws IOException {
		writeString(writer, test.getTester(), 30);
		writer.write('\n');
		writeDate(writer, test.getDate(), true);
		writer.write(test.getSerial());
		writer.write('\n');
		writer.write(test.getVersion());
		writer.write('\n');
		writer.write(String.valueOf(test.getFormat()));
		writer.write('\n');
		writer.write(String.valueOf(test.getIsi()));
		writer.write('\n');
		writer.write(String.valueOf(test.getOnTime()));
		writer.write('\n');
		writer.write(String.valueOf(test.getOffTime()));
        writer.write('\n');
        writer.write(String.valueOf(anticipatoryTime));
        writer.write('\n');
		writer.write(test.isVisual() ? '0' : '1');
		writer.write('\n');
	}

	private static List<Medication> readMedications(BufferedReader reader) throws IOException {

		ArrayList<Medication> meds = new ArrayList<Medication>(3);
		// Always reads three lines, each a padded name followed by dosage and interval. The
		// numbers are split from the right, so names containing spaces survive. For example, "...
		// 1000 40" gives dosage 10.0 and interval 4.0.
		for (int i = 0; i < 3; i++) {
            String line = reader.readLine();
            int index = line.lastIndexOf(' ');
            double interval = (double)Integer.parseInt(line.substring(index + 1)) / 10;
            line = line.substring(0, index);
            index = line.lastIndexOf(' ');
            double dosage = (double)Integer.parseInt(line.substring(index + 1)) / 100;
            line = clean(line.substring(0, index));
            // A cleaned empty name skips that slot. The first slot is always the challenge
            // medication, so a blank first slot means none was given.
            if (!line.equals(""))
                meds.add(new Medication(line, dosage, interval, i == 0 ? Medication.CHALLENGE_MED : Medication.NON_CHALLENGE_MED));
		}
		meds.trimToSize();
		return Collections.unmodifiableList(meds);
	}

	private static void writeMedications(List<Medication> medications, Writer writer) throws IOException {
		// Always writes three lines. Missing slots become the empty marker with zero dosage and
		// interval, which readMedications skips.
		for (int i = 0; i < 3; i++) {
			if (i >= medications.size()) {
				writer.write("[]                             0 0\n");
			} else {
				Medication m = medications.get(i);
				writeString(writer, m.getName(), 30);
                writer.write(' ');
				// Scaled by 100 and 10 and rounded, matching the division in readMedications.
				writer.write(String.valueOf(Math.round(m.getDosage() * 100)));
				writer.write(' ');
				writer.write(String.valueOf(Math.round(m.getInterval() * 10)));
				writer.write('\n');
			}
		}
	}
}
